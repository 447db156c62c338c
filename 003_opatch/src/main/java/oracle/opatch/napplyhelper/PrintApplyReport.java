/*
 * Builds the closing text of an napply run from the NApplyData passed to each method, and changes
 * its wording in report mode. printAppliedPatches lists the applied IDs, any auto-rolled-back IDs
 * and the session backup path. printBugsReport compares the bug IDs fixed before and after the run
 * as ordered sets. Both write through OLogger.println, so the text goes to the console (unless
 * disabled) and to the log.
 */
package oracle.opatch.napplyhelper;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Prints the napply result.
 */
public class PrintApplyReport {

    private final NApplyData data;

    public PrintApplyReport(NApplyData data) {
        this.data = data;
    }

    /** Prints the applied (and auto-rolled-back) patch IDs and the outcome. */
    public void printAppliedPatches(NApplyData data) {
        StringBuilder sb = new StringBuilder("\n");
        boolean report = OPatchEnv.isReport();
        sb.append(report ? "Patches that would be applied: " : "Patches successfully applied: ");
        sb.append(ids(data.getApOneOffs()));
        // The rolled-back line appears only when there are rollback patch objects. IDs are joined
        // with single spaces and no leading space, so IDs 111 and 222 give "111 222".
        if (data.getArbPatchObjects().length > 0) {
            StringBuilder rb = new StringBuilder();
            for (PatchObject po : data.getArbPatchObjects()) {
                rb.append(rb.length() == 0 ? "" : " ").append(po.getPatchID());
            }
            sb.append(report ? "\nPatches that would be rolled back: "
                : "\nPatches rolled back: ").append(rb);
        }
        // The backup path is left out in report mode, because nothing was changed. It is also left
        // out when there is no session patch object to name the storage directory.
        if (data.getMpo() != null && !report) {
            sb.append("\nThe backup of this session is under \"")
                .append(OPatchEnv.getPatchStorageDirectoryPath(OPatchEnv.getOracleHome(),
                    data.getMpo().getCookedPatchID())).append("\".");
        }
        OLogger.println(sb.toString());
        OLogger.println(report ? "NApply report done: nothing was changed."
            : "NApply was successful.");
    }

    /** Force-conflict only: prints the bugs fixed before and after (beforePohs / afterPohs). */
    public void printBugsReport(NApplyData data) {
        Set<String> before = bugs(data.getBeforePohs());
        Set<String> after = bugs(data.getAfterPohs());
        // The set differences keep first-seen order: before {1,2,3} and after {2,3,4} give lost
        // {1} and gained {4}.
        Set<String> lost = new LinkedHashSet<String>(before);
        lost.removeAll(after);
        Set<String> gained = new LinkedHashSet<String>(after);
        gained.removeAll(before);
        StringBuilder sb = new StringBuilder("\nBugs fixed in the Oracle home before: ")
            .append(String.join(" ", before))
            .append("\nBugs fixed in the Oracle home now: ").append(String.join(" ", after))
            .append("\nBugs no longer fixed: ").append(String.join(" ", lost))
            .append("\nBugs newly fixed: ").append(String.join(" ", gained));
        OLogger.println(sb.toString());
    }

    private static String ids(OneOffEntry[] entries) {
        StringBuilder sb = new StringBuilder();
        for (OneOffEntry e : entries) {
            sb.append(sb.length() == 0 ? "" : " ").append(e.getID());
        }
        return sb.toString();
    }

    /**
     * Collects bug IDs across all entries in a LinkedHashSet, so a bug fixed by several patches is
     * listed once, at the place it was first seen.
     */
    private static Set<String> bugs(OneOffEntry[] entries) {
        Set<String> bugs = new LinkedHashSet<String>();
        for (OneOffEntry e : entries) {
            for (String b : e.getBugIDsFixed()) {
                bugs.add(b);
            }
        }
        return bugs;
    }
}
