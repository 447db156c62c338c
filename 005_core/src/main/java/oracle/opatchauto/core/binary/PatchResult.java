/*
 * Holds the outcome of one patch operation: where the patch is, its ID, its log file, a status
 * string and a reason, and it is serializable. The status starts as an empty string and is set
 * through the three setResultAs methods or derived from an SDK return code. Two results are equal,
 * and hash alike, when they have the same patch ID and patch location, whatever their status,
 * reason or log. toString prefixes the status line to the summary that toStringShort builds.
 */
package oracle.opatchauto.core.binary;

import java.io.Serializable;

import oracle.opatch.opatchsdk.ResultObject;

/**
 * A data structure to capture the result of a particular patch.
 */
public class PatchResult implements Serializable
{
    /**
     * The three values getResult can return once a status is set; before that it returns an empty
     * string.
     */
    public static final String SUCCESSFUL = "SUCCESSFUL";
    public static final String SKIPPED = "SKIPPED";
    public static final String FAILED = "FAILED";

    private static final long serialVersionUID = 1L;

    /**
     * All fields default to empty strings rather than null, which isPatchIDbased relies on because
     * it calls length() on two of them.
     */
    private String patchLocation = "";
    private String patchID = "";
    private String logFileLocn = "";
    private String result = "";
    private String reason = "";

    public PatchResult(String patchLocation)
    {
        this.patchLocation= patchLocation;
    }

    public PatchResult(String patchLocation, String patchID)
    {
        this.patchID = patchID;
        this.patchLocation = patchLocation;
    }
    
    /**
     * OK maps to SUCCESSFUL, NOOP to SKIPPED and ERROR to FAILED; any other code leaves the status
     * empty. Location and ID stay empty, so isPatchIDbased is false and the summary prints an
     * empty "Patch ID:" line.
     */
    public PatchResult(ResultObject.RETURN_CODE returnCode, String msg, String logFileLocn)
    {
        if(returnCode == ResultObject.RETURN_CODE.OK)
        	this.setResultAsSuc();
        else if(returnCode == ResultObject.RETURN_CODE.NOOP)
        	this.setResultAsSkip();
        else if(returnCode == ResultObject.RETURN_CODE.ERROR)
        	this.setResultAsFail();
        this.reason = msg;
        this.logFileLocn = logFileLocn;
    }

    public String getPatchLocn()
    {
        return patchLocation;
    }

    public void setPatchID(String pid)
    {
        this.patchID = pid;
    }

    public String getPatchID()
    {
        return patchID;
    }


    /**
     * True only for a result that has an ID and no location, for example location "" and ID
     * "12345".
     */
    public boolean isPatchIDbased()
    {
        return (patchLocation.length() < 1 && patchID.length() > 0);
    }

    public String getResult()
    {
        return result;
    }

    public void setResultAsSuc()
    {
        result = SUCCESSFUL;
    }

    public void setResultAsFail()
    {
        result = FAILED;
    }

    public void setResultAsSkip()
    {
        result = SKIPPED;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public String getLogLocn()
    {
        return logFileLocn;
    }

    protected void setLogLocn(String log)
    {
        this.logFileLocn = log;
    }

    /**
     * Short summary of the patch, its log and, unless successful, the reason.
     */
    public String toStringShort()
    {
        StringBuffer result_info = new StringBuffer();

        // A null or empty location falls back to printing the patch ID instead.
        if (patchLocation != null && patchLocation.length() > 0)
        {
            result_info.append("Patch: ").append(patchLocation).append("\n");
        }
        else
        {
            result_info.append("Patch ID: ").append(patchID).append("\n");
        }

        // The log line is left out only for a SKIPPED result with a null or empty log path;
        // FAILED, SUCCESSFUL and an unset status always print it.
        if( !result.equals(SKIPPED) || null != logFileLocn && !logFileLocn.equals(""))
        {
            result_info.append("Log: ").append(this.getLogLocn()).append("\n");
        }
        // The reason is printed for FAILED, SKIPPED and an empty status alike.
        if( !result.equals(SUCCESSFUL) )
        {
            result_info.append("Reason: ").append(this.getReason()).append("\n");
        }

        return  result_info.toString();
    }

    @Override
    public String toString()
    {
        StringBuffer result_info = new StringBuffer();
        result_info.append("Result: ").append(result).append("\n");
        result_info.append(toStringShort());
        return  result_info.toString();
    }


    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal results land in the same hash bucket.
        result = prime * result + ((patchID == null) ? 0 : patchID.hashCode());
        result = prime * result
                + ((patchLocation == null) ? 0 : patchLocation.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // The exact class check means an instance of a subclass never equals a PatchResult, even
        // if both fields match.
        PatchResult other = (PatchResult) obj;
        if (patchID == null)
        {
            if (other.patchID != null)
                return false;
        }
        else if (!patchID.equals(other.patchID))
            return false;
        if (patchLocation == null)
        {
            if (other.patchLocation != null)
                return false;
        }
        else if (!patchLocation.equals(other.patchLocation))
            return false;
        return true;
    }
}
