package oracle.opatch;

/**
 * Holds the state of the OPatch run that outlives a failure, such as the error code the process
 * exits with.
 */
public class OPatchStateManager {

    private int errorCode = 0;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
