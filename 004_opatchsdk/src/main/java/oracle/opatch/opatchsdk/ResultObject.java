/*
 * Carries the outcome of an operation: a three-way return code, a message and a log location.
 * These are set through the constructor or setters and read back through getters.
 */
package oracle.opatch.opatchsdk;

public class ResultObject {

    public enum RETURN_CODE {
        OK,
        NOOP,
        ERROR
    };

    private RETURN_CODE returnCode = null;

    private String mesg = null;

    private String logLocation = null;
    
    /**
     * Leaves all three fields null until the setters are called, so each getter can return null.
     */
    public ResultObject() {}

    public ResultObject(RETURN_CODE rcode, 
                        String rMesg,
                        String logLoc) {
        this.returnCode = rcode;
        this.mesg = rMesg;
        this.logLocation = logLoc;
    }

    public void setReturnCode(RETURN_CODE code) {
        this.returnCode = code;
    }

    public void setMesg(String msg) {
        this.mesg = msg;
    }

    public void setLogLocation(String log) {
        this.logLocation = log;
    }

    public RETURN_CODE getReturnCode() {
        return returnCode;
    }

    public String getMesg() {
        return mesg;
    }

    public String getLogLocation() {
        return logLocation;
    }
}
