package oracle.opatchauto.core.utility.operation;

import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

/**
 * Query "patchlevel": the patches installed and active in the given Oracle home.
 */
public class HomePatchLevelQueryOperation implements OPatchAutoCoreUtilOperation
{
    public OPatchBinarySessionResult execute(OPatchCoreUtilParam param) throws OPatchAutoException
    {
        throw new UnsupportedOperationException("SKEL");
    }
}
