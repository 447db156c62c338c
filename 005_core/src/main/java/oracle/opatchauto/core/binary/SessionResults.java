package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.List;

/**
 * The PatchResults of one session step, in the order they were added.
 */
public class SessionResults
{
    private final List<PatchResult> results = new ArrayList<PatchResult>();

    public void addPatchResult(PatchResult result)
    {
        results.add(result);
    }

    public void addPatchResults(List<PatchResult> more)
    {
        results.addAll(more);
    }

    public List<PatchResult> getAllResults()
    {
        return results;
    }

    /**
     * The results whose outcome is SUCCESSFUL.
     */
    public List<PatchResult> getSuccessfulPatches()
    {
        List<PatchResult> successful = new ArrayList<PatchResult>();
        for (PatchResult result : results)
        {
            if (PatchResult.SUCCESSFUL.equals(result.getResult()))
            {
                successful.add(result);
            }
        }
        return successful;
    }
}
