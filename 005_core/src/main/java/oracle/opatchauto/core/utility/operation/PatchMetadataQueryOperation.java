package oracle.opatchauto.core.utility.operation;

import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

/**
 * Query "patchmetadata": the type, ids and feature flags of each given patch location.
 */
public class PatchMetadataQueryOperation implements OPatchAutoCoreUtilOperation
{
    public OPatchBinarySessionResult execute(OPatchCoreUtilParam param) throws OPatchAutoException
    {
        throw new UnsupportedOperationException("SKEL");
    }
}
