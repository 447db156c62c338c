package oracle.opatch.opatchactions;

import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;

/**
 * A file action whose place in the component's action list matters (copy and delete): a copy and
 * a delete of the same file give different results in different orders.
 */
public abstract class OrderedPatchAction extends PatchAction {

    protected OrderedPatchAction(PatchComponent owningComponent, String rawActionEntry) {
        super(owningComponent, rawActionEntry);
    }
}
