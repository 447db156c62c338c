package oracle.opatch.opatchprereq;

import java.util.Vector;

/**
 * Outcome of one prerequisite check: an execution status plus detail lines that explain it.
 */
public class PrereqResult {

    /**
     * Status of a prerequisite check. NOT_EXECUTED means the check could not run; SKIP means it
     * did not apply and counts as a pass.
     */
    public enum ExecuteStatus {
        PASSED,
        FAILED,
        NOT_EXECUTED,
        SKIP
    }

    private ExecuteStatus result;
    private Vector resultDetails;

    public PrereqResult(ExecuteStatus result, Vector resultDetails) {
        this.result = result;
        this.resultDetails = (resultDetails == null) ? new Vector() : resultDetails;
    }

    /**
     * Builds a result with one detail line; a null detail gives no detail lines.
     */
    public static PrereqResult getPrereqResult(ExecuteStatus result, String detail) {
        Vector details = new Vector();
        if (detail != null) {
            details.add(detail);
        }
        return new PrereqResult(result, details);
    }

    public ExecuteStatus getResult() {
        return result;
    }

    public Vector getResultDetails() {
        return resultDetails;
    }

    /**
     * The detail lines, each on a line of its own, so that callers can append the text directly
     * after a "Prerequisite check ... failed." header.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < resultDetails.size(); i++) {
            buff.append("\n");
            buff.append(String.valueOf(resultDetails.get(i)));
        }
        return buff.toString();
    }
}
