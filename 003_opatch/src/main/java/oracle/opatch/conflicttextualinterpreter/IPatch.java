package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.opatch.OneOffEntry;

/**
 * A patch as seen by the conflict analysis: an incoming patch or one already in the Oracle home.
 * Implementations keep identity equality (a candidate and a home copy with the same id are
 * different patches). The natural order is by applied date, oldest first, then by patch id.
 */
public interface IPatch extends Comparable<IPatch> {

    String getPatchId();

    /** Unique key of the inventory entry (the one-off's triplet id). */
    String getTripletId();

    /** Bug numbers fixed by the patch. Mutable: a PSU's collection is extended in place. */
    Collection<String> getBugs();

    /**
     * Absolute paths the patch touches. A directory ends with "!@!", an archive member is written
     * "archive:member". Mutable: a PSU's set is extended in place.
     */
    Set<String> getFiles();

    boolean isComposite();

    /** True for a patch already installed in the Oracle home. */
    boolean isInOh();

    /** Same flag as isInOh(). */
    boolean isPoh();

    /** Ids of the patches this patch overlays. Never null. */
    Collection<String> getOverlaysID();

    /** Registers a patch that overlays this one. */
    void addOverlay(IPatch overlay);

    /** Patches that overlay this one. Mutable, never null. */
    List<IPatch> getOverlayList();

    String getDescription();

    Date getAppliedDate();

    OneOffEntry getOneOffEntry();

    boolean isTopLevelPSU();

    /** Sub-patches of a top-level PSU. Never null. */
    List<IPatch> getSubPatches();
}
