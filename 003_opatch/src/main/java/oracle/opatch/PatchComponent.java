package oracle.opatch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;

/**
 * A product component a patch changes (name and version), with its actions in the order of the
 * patch's actions.xml ({@code <component name="oracle.rdbms" version="19.0.0.0.0"> ...
 * </component>}).
 */
public class PatchComponent {

    private final String name;
    private final String version;
    private final List<PatchAction> actions = new ArrayList<PatchAction>();
    private String[] rawActionEntry = new String[2];

    public PatchComponent(String name, String version) {
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The component's actions in file order. */
    PatchAction[] getActions() {
        return actions.toArray(new PatchAction[0]);
    }

    void addAction(PatchAction action) {
        actions.add(action);
    }

    void setRawActionEntry(String begin, String end) {
        rawActionEntry = new String[] {begin, end};
    }

    /**
     * [0] the component's begin line ({@code <component ...>}), [1] its end line; both null when
     * actions.xml does not list the component.
     */
    public String[] getRawActionEntry() {
        return rawActionEntry.clone();
    }

    /** The copy actions, in file order. */
    public List<CopyAction> getCopyList() {
        List<CopyAction> result = new ArrayList<CopyAction>();
        for (PatchAction a : actions) {
            if (a instanceof CopyAction) {
                result.add((CopyAction) a);
            }
        }
        return result;
    }

    /** The delete actions, in file order. */
    public LinkedList<DeleteAction> getDeleteList() {
        LinkedList<DeleteAction> result = new LinkedList<DeleteAction>();
        for (PatchAction a : actions) {
            if (a instanceof DeleteAction) {
                result.add((DeleteAction) a);
            }
        }
        return result;
    }

    /** The snowball copy and delete actions, in file order. */
    public List<OrderedPatchAction> getSnowballOrderedActions() {
        List<OrderedPatchAction> result = new ArrayList<OrderedPatchAction>();
        for (PatchAction a : actions) {
            if ((a instanceof CopyAction && ((CopyAction) a).isSnowBallCopyAction())
                    || (a instanceof DeleteAction && ((DeleteAction) a).isSnowBallDeleteAction())) {
                result.add((OrderedPatchAction) a);
            }
        }
        return result;
    }
}
