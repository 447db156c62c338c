/*
 * One core utility operation: it takes the parsed parameters and returns a session result.
 */
package oracle.opatchauto.core.utility.operation;

import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;

/**
 * One operation of the core utility.
 */
public interface OPatchAutoCoreUtilOperation
{
    /**
     * Bad parameters throw; other failures go into the result.
     */
    OPatchBinarySessionResult execute(OPatchCoreUtilParam param) throws OPatchAutoException;
}
