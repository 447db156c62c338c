package oracle.opatch;

/**
 * File access on the other nodes of a RAC home, through the cluster (SRVM) services.
 */
public class RacSrvm {

    private String oracleHomePath;

    public RacSrvm(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    /**
     * True when the file exists on the node.
     */
    public boolean isFileExistsOnNode(String nodeName, String filePath) throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }

    /**
     * Copies the file from the node to a local path.
     */
    public void transferFileFromNode(String nodeName, String srcFilePath, String destFilePath)
        throws Exception {
        throw new UnsupportedOperationException("SKEL");
    }
}
