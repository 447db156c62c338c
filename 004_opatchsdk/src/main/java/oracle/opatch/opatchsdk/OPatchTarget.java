package oracle.opatch.opatchsdk;

/**
 * SDK target of patching operations: the home of an OPatchContext.
 */
public class OPatchTarget {

    /**
     * Status of one prerequisite check as recorded in the report: a status code (2 = the check
     * itself failed with an error) and a message.
     */
    public static class StatusCheck {

        private final int status;

        private final String message;

        public StatusCheck(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    private final OPatchContext context;

    public OPatchTarget(OPatchContext context) {
        this.context = context;
    }

    public OPatchContext getContext() {
        return context;
    }

    /**
     * Deletes the inactive patches of the home (see InactivePatchesUtil.deletePatches):
     * OK when patches were deleted, NOOP when none was eligible, ERROR on failure, with a
     * message and the log file path.
     */
    public ResultObject deleteInactivePatches() throws OPatchException {
        throw new UnsupportedOperationException("SKEL");
    }
}
