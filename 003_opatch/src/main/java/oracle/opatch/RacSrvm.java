package oracle.opatch;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File access on the nodes of a RAC home. A file on the local node is read directly; a remote
 * node is reached with the remote shell (ssh), and a text file is copied from it with "cat".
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
        if (isLocal(nodeName)) {
            return new File(filePath).exists();
        }
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(new String[] {"ssh", nodeName, "test", "-e", filePath}, null);
        if (ret.getExitCode() != 0 && ret.getExitCode() != 1) {
            throw new Exception("Unable to reach the node \"" + nodeName + "\": " + ret.getErrorMessage());
        }
        return ret.isOK();
    }

    /**
     * Copies the file from the node to a local path.
     */
    public void transferFileFromNode(String nodeName, String srcFilePath, String destFilePath)
        throws Exception {
        if (isLocal(nodeName)) {
            Files.copy(Paths.get(srcFilePath), Paths.get(destFilePath), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(
            new String[] {"ssh", nodeName, "cat", srcFilePath}, null);
        if (!ret.isOK()) {
            throw new Exception("Unable to copy \"" + srcFilePath + "\" from the node \"" + nodeName
                + "\" of the home \"" + oracleHomePath + "\": " + ret.getErrorMessage());
        }
        Files.write(Paths.get(destFilePath), ret.getNormalMessage().getBytes(Charset.defaultCharset()));
    }

    private static boolean isLocal(String nodeName) {
        return nodeName == null || nodeName.length() == 0 || nodeName.equals(OPatchEnv.getLocalNode());
    }
}
