/*
 * Wraps one inventory one-off entry as a patch for conflict analysis, passing most queries
 * straight through to the entry. Bugs, files and overlay ids are built on the first call into
 * collections held by the instance, so every later caller, and any code that extends them, works
 * on that one collection. The PSU flag and the sub-patch list are plain state set from outside.
 * compareTo orders patches by applied date, then by patch id, with null dates and null ids ranked
 * lowest.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.opatchactions.DeleteAction;

/**
 * IPatch over an inventory one-off entry. Equality is identity, so a candidate and a home copy of
 * the same patch are kept apart. Bugs and files are read once and then kept, because the builder
 * extends them in place.
 */
public class Patch implements IPatch {

    /** Suffix that marks a directory in the file list. */
    private static final String DIR_SUFFIX = "!@!";

    /**
     * Every getter reads from this entry, so it must be non-null; the constructor does not check
     * it.
     */
    private final OneOffEntry entry;
    private final boolean inOh;

    /**
     * These stay null until their getter first runs; after that the getter returns the same object
     * each time.
     */
    private Collection<String> bugs = null;
    private Set<String> files = null;
    private Collection<String> overlaysID = null;
    private final List<IPatch> overlayList = new ArrayList<IPatch>();

    private boolean topLevelPSU = false;
    private final List<IPatch> subPatches = new ArrayList<IPatch>();

    public Patch(OneOffEntry entry, boolean inOh) {
        this.entry = entry;
        this.inOh = inOh;
    }

    @Override
    public String getPatchId() {
        return entry.getPatchID();
    }

    @Override
    public String getTripletId() {
        return entry.getTripletID();
    }

    @Override
    public Collection<String> getBugs() {
        if (bugs == null) {
            // A LinkedHashSet drops repeated bug ids but keeps the entry's order, and a null bug
            // array yields an empty set rather than null.
            bugs = new LinkedHashSet<String>();
            String[] ids = entry.getBugIDsFixed();
            if (ids != null) {
                bugs.addAll(Arrays.asList(ids));
            }
        }
        return bugs;
    }

    @Override
    public Set<String> getFiles() {
        if (files == null) {
            files = collectFiles();
        }
        return files;
    }

    /**
     * Reads the file list of the one-off's actions: "<OH>/<path>/<name>" for copied and deleted
     * files, a deleted directory suffixed "!@!", an archive or jar member as "archive:member".
     */
    private Set<String> collectFiles() {
        Set<String> result = new LinkedHashSet<String>();
        // Each path is prefixed with the Oracle home read at this call. Because the result is
        // cached, a later change of home leaves the set unchanged.
        String oh = OPatchEnv.getOracleHome();
        String sep = File.separator;
        for (PatchAction pa : entry.getPatchActions()) {
            if (pa instanceof CopyAction) {
                // the same form ConflictMapBuilder.getCopyAction compares against
                CopyAction ca = (CopyAction) pa;
                result.add(oh + sep + ca.getPath() + sep + ca.getCopyName());
            } else if (pa instanceof DeleteAction) {
                DeleteAction da = (DeleteAction) pa;
                // The suffix keeps a deleted directory distinct from a file at the same path:
                // directory lib/x becomes <OH>/lib/x!@!, while file lib/x stays <OH>/lib/x.
                result.add(oh + sep + da.getFileName() + (da.getIsDir() ? DIR_SUFFIX : ""));
            } else if (pa instanceof ArchiveAction) {
                ArchiveAction aa = (ArchiveAction) pa;
                // Each archive member becomes its own entry, so an archive action with three
                // objects adds three paths.
                for (String object : aa.getObjects()) {
                    result.add(oh + sep + aa.getRelativeArchivePath() + ":" + object);
                }
            } else if (pa instanceof JarAction) {
                JarAction ja = (JarAction) pa;
                // An empty jar path means the jar sits directly under the home, so no second
                // separator is inserted.
                String jar = ja.getJarPath().isEmpty() ? ja.getJarName() : ja.getJarPath() + sep + ja.getJarName();
                result.add(oh + sep + jar + ":" + ja.getChildPath());
            }
        }
        return result;
    }

    @Override
    public boolean isComposite() {
        return entry.getIsComposite();
    }

    @Override
    public boolean isInOh() {
        return inOh;
    }

    @Override
    public boolean isPoh() {
        return inOh;
    }

    @Override
    public Collection<String> getOverlaysID() {
        if (overlaysID == null) {
            String[] ids = entry.getOverLayPatchIDs();
            overlaysID = (ids == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids));
        }
        return overlaysID;
    }

    @Override
    public void addOverlay(IPatch overlay) {
        // contains relies on equals, which is identity here, so two distinct objects with the same
        // patch id can both be added.
        if (!overlayList.contains(overlay)) {
            overlayList.add(overlay);
        }
    }

    @Override
    public List<IPatch> getOverlayList() {
        return overlayList;
    }

    @Override
    public String getDescription() {
        return entry.getDescription();
    }

    @Override
    public Date getAppliedDate() {
        return entry.getAppliedDate();
    }

    @Override
    public OneOffEntry getOneOffEntry() {
        return entry;
    }

    @Override
    public boolean isTopLevelPSU() {
        return topLevelPSU;
    }

    public void setTopLevelPSU(boolean topLevelPSU) {
        this.topLevelPSU = topLevelPSU;
    }

    @Override
    public List<IPatch> getSubPatches() {
        return subPatches;
    }

    public void addSubPatch(IPatch subPatch) {
        if (!subPatches.contains(subPatch)) {
            subPatches.add(subPatch);
        }
    }

    /** Oldest applied date first (a missing date sorts first), then patch id. */
    @Override
    public int compareTo(IPatch other) {
        Date d1 = getAppliedDate();
        Date d2 = other.getAppliedDate();
        if (d1 != null && d2 != null) {
            int c = d1.compareTo(d2);
            if (c != 0) {
                return c;
            }
        } else if (d1 != null) {
            return 1;
        } else if (d2 != null) {
            return -1;
        }
        String id1 = getPatchId();
        String id2 = other.getPatchId();
        if (id1 == null || id2 == null) {
            // Null ids rank first: null against "123" gives -1, and two nulls give 0.
            return (id1 == null) ? ((id2 == null) ? 0 : -1) : 1;
        }
        // Ids compare as strings, not numbers, so "9" sorts after "10".
        return id1.compareTo(id2);
    }
}
