package oracle.opatch.opatchsdk;

import java.io.File;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.cleanuphome.InactivePatchesUtil;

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
        String oh = OPatchEnv.getOracleHome();
        String scratch = context.getCustomScratchWorkingdirectory();
        if (scratch != null && scratch.length() > 0) {
            new File(scratch).mkdirs();
            OLogger.setLogDirectory(scratch);
        }
        OLogger.justlog(OLogger.INFO, "Deleting inactive patches of the Oracle home " + oh);

        int status;
        try {
            status = new InactivePatchesUtil().deletePatches(false, false);
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
            return new ResultObject(ResultObject.RETURN_CODE.ERROR,
                "Failed to delete the inactive patches of the Oracle home " + oh + ": " + e.getMessage(),
                OLogger.getLogFileName());
        }
        ResultObject result;
        if (status == 0) {
            result = new ResultObject(ResultObject.RETURN_CODE.OK,
                "The inactive patches of the Oracle home " + oh + " were deleted successfully.", null);
        } else if (status == 1) {
            result = new ResultObject(ResultObject.RETURN_CODE.NOOP,
                "No inactive patch of the Oracle home " + oh + " is eligible for deletion.", null);
        } else {
            result = new ResultObject(ResultObject.RETURN_CODE.ERROR,
                "Failed to delete the inactive patches of the Oracle home " + oh
                + ". See the log file for details.", null);
        }
        OLogger.justlog(OLogger.INFO, result.getMesg());
        result.setLogLocation(OLogger.getLogFileName());
        return result;
    }
}
