/*
 * Turns the conflict analysis that CheckInterConflict stores in NApplyData into output: the matrix
 * from getInterOutput, the can-go and rollback sets, and the patches to apply. processFailUI and
 * processSucceedUI only print through OLogger, while processFailMessage always ends by throwing
 * PrereqFailedException. The failure methods read getInterOutput with no null check, so they
 * belong after the inter-home check has run.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;

/**
 * Prints the napply conflict analysis held in NApplyData.
 */
public class ConflictReporter {

    /** Prints the conflict summary for a failed check. */
    public static void processFailUI(NApplyData data) {
        ConflictMatrixOutput output = data.getInterOutput();
        OLogger.println("Conflicts/supersets of the given patches against the Oracle home:");
        for (int i = 0; i < output.getRowLength(); i++) {
            for (int j = 0; j < output.getColumnLength(); j++) {
                ConflictType type = output.getConflictType(i, j);
                // Only related cells are printed; an incoming patch with no relation to any
                // installed patch yields no line.
                if (type != ConflictType.NONE) {
                    // For row patch 111 whose cell against installed patch 222 holds BUG_SUBSET,
                    // this prints "Patch 111: subset of installed patch 222".
                    OLogger.println("  Patch " + output.getRowPatchID(i, j) + ": " + describe(type) + " installed patch "
                            + output.getColumnPatchID(i, j));
                }
            }
        }
        printList("Patches in conflict, which need a merged patch: ", output.getListOfPatchesToBeMerged());
        if (!output.getListOfWorsePatches().isEmpty()) {
            OLogger.println("Patches that installed patches already supersede: "
                    + String.join(" ", output.getListOfWorsePatches()));
        }
        printList("Installed patches to be rolled back: ", data.getRollbackPatches().getAllElements());
    }

    /** Fails napply with the message of which patches conflict and what to do. */
    public static void processFailMessage(NApplyData data) {
        ConflictMatrixOutput output = data.getInterOutput();
        StringBuilder msg = new StringBuilder("The conflict check against the Oracle home failed.");
        if (output.getListOfPatchesToBeMerged().length > 0) {
            msg.append(" Patches ").append(ids(output.getListOfPatchesToBeMerged()))
                    .append(" conflict: get a merged patch of them.");
        }
        if (!output.getListOfWorsePatches().isEmpty()) {
            msg.append(" Patches ").append(String.join(" ", output.getListOfWorsePatches()))
                    .append(" are subsets of installed patches: use -skip_subset to skip them.");
        }
        // This advice is appended whatever the lists hold, so the message is never just the
        // opening sentence.
        msg.append(" With -force_conflict the conflicting installed patches are rolled back.");
        throw new PrereqFailedException(msg.toString());
    }

    /** Prints the summary of a passed check: patches that can go, be merged, rolled back, etc. */
    public static void processSucceedUI(NApplyData data, boolean checkAgain) {
        OLogger.println("The conflict check against the Oracle home passed.");
        printList("Patches that can be applied now: ", data.getCanGoPatches().getAllElements());
        printList("Installed patches to be rolled back: ", data.getRollbackPatches().getAllElements());
        printList("Installed patches no longer needed: ", data.getInterOutput().getListOfPatchesNotNeeded());
        List<OneOffEntry> skipped = new ArrayList<OneOffEntry>();
        // Skipped patches are derived, not stored: any patch still in the apply list but absent
        // from the can-go set, such as a duplicate or a subset the conflict check left out.
        for (OneOffEntry entry : data.getPatchesToApply()) {
            if (!data.getCanGoPatches().contains(entry)) {
                skipped.add(entry);
            }
        }
        printList("Patches skipped: ", skipped.toArray(new OneOffEntry[0]));
    }

    private static String describe(ConflictType type) {
        switch (type) {
            case BUG_CONFLICT:
                return "bug conflict with";
            case FILE_CONFLICT:
                return "file conflict with";
            case BUG_SUPERSET:
                return "superset of";
            // BUG_SUBSET and any other type land here; NONE does not arrive, as the only caller
            // filters it out.
            default:
                return "subset of";
        }
    }

    private static void printList(String title, OneOffEntry[] entries) {
        // Empty arrays print nothing, so a heading never appears without IDs.
        if (entries.length > 0) {
            OLogger.println(title + ids(entries));
        }
    }

    private static String ids(OneOffEntry[] entries) {
        StringBuilder sb = new StringBuilder();
        for (OneOffEntry e : entries) {
            // Joins IDs with single spaces and no leading space, e.g. entries 1, 2, 3 give "1 2
            // 3".
            sb.append(sb.length() == 0 ? "" : " ").append(e.getID());
        }
        return sb.toString();
    }
}
