package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PrereqSession;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictMap;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * napply step: conflict analysis of the incoming patches against the patches installed in the
 * home.
 */
public class CheckInterConflict {

    private final NApplyData data;

    public CheckInterConflict(NApplyData data) {
        this.data = data;
    }

    /**
     * Builds the conflict matrix against the home and stores it and the resulting lists and flags
     * (can-go, rollback, merged, not-needed) in data.
     */
    public void getAllRes(String oracleHomePath, NApplyData data) {
        check(oracleHomePath, data);
    }

    /** Runs the check again with the current force-conflict setting; true when it passes. */
    public boolean doInterCheck(String oracleHomePath, NApplyData data) {
        return check(oracleHomePath, data);
    }

    /**
     * Rows of the matrix are the incoming patches, columns the installed (active) ones. An incoming
     * patch can go unless it is a subset of another incoming patch, or -skip_subset or
     * -skip_duplicate leaves it out; an installed patch given again is rolled back and applied again. The installed patches it supersedes are not needed: they are
     * rolled back, or made inactive on a model 1 home. A conflict, or an incoming patch that an
     * installed one supersedes, fails the check; with -force_conflict those installed patches are
     * rolled back.
     */
    private boolean check(String oracleHomePath, NApplyData data) {
        boolean force = OPatchEnv.isForceConflict();
        IIPMReadServices rs;
        try {
            rs = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            throw new RuntimeException("Cannot read the inventory of " + oracleHomePath + ": " + t.getMessage(), t);
        }
        // the session's home map: the builder links the inactive patches through it
        Map<String, String> toInactive = OracleHomeConflictMap.getInstance(rs.getInstalledPatchesIncludeInactive(),
                oracleHomePath).getToInActivePatchMap();

        List<IPatch> pis = new ArrayList<IPatch>();
        for (OneOffEntry entry : data.getPatchesToApply()) {
            pis.add(new Patch(entry, false));
        }
        List<IPatch> active = new ArrayList<IPatch>();
        for (OneOffEntry entry : rs.getInstalledPatches()) {
            active.add(new Patch(entry, true));
        }
        // the builder adds the home's inactive patches to this collection
        Collection<IPatch> pohs = new ArrayList<IPatch>(active);
        IConflictMap map = ConflictMapBuilder.getInstance().build(pis, pohs);

        ConflictMatrixOutput output = new ConflictMatrixOutput(pis.size(), active.size());
        PrereqSet canGo = new PrereqSet();
        PrereqSet rollback = new PrereqSet();
        PrereqSet merged = new PrereqSet();
        PrereqSet notNeeded = new PrereqSet();
        List<String> worse = new ArrayList<String>();
        boolean failed = false;
        for (int i = 0; i < pis.size(); i++) {
            IPatch pi = pis.get(i);
            List<IPatch> conflicts = new ArrayList<IPatch>();
            List<IPatch> subsets = new ArrayList<IPatch>();
            List<IPatch> supersets = new ArrayList<IPatch>();
            boolean skip = false;
            for (int j = 0; j < active.size(); j++) {
                IPatch poh = active.get(j);
                ConflictType type = typeOf(map, pi, poh);
                output.setCell(i, j, pi.getPatchId(), poh.getPatchId(), type);
                if (type == ConflictType.BUG_CONFLICT || type == ConflictType.FILE_CONFLICT) {
                    conflicts.add(poh);
                } else if (type == ConflictType.BUG_SUPERSET) {
                    subsets.add(poh);
                } else if (type == ConflictType.BUG_SUBSET) {
                    supersets.add(poh);
                }
                // An installed patch given again is skipped with -skip_duplicate, else rolled
                // back and applied again; a composite's constituent only gets the new composite
                // added to its active field.
                if (poh.getPatchId().equals(pi.getPatchId())) {
                    if (OPatchEnv.isSkipDuplicate() || pi.isComposite()) {
                        OLogger.println("Patch " + pi.getPatchId() + " is already installed: not needed, skipped.");
                        skip = true;
                    } else {
                        rollback.add(poh.getOneOffEntry());
                    }
                }
            }
            for (NPatchRelation r : map.getRelations(pi).getSubsets()) {
                if (pis.contains(r.to())) {
                    OLogger.println("Patch " + pi.getPatchId() + " is a subset of patch " + r.to().getPatchId()
                            + ", which is also given: skipped.");
                    skip = true;
                }
            }
            if (!supersets.isEmpty()) {
                worse.add(pi.getPatchId());
                if (OPatchEnv.isSkipSubset()) {
                    OLogger.println("Patch " + pi.getPatchId() + " is a subset of an installed patch: skipped.");
                    skip = true;
                }
            }
            if (skip) {
                continue;
            }
            canGo.add(pi.getOneOffEntry());
            if (force) {
                conflicts.addAll(supersets);
                for (IPatch poh : conflicts) {
                    rollback.add(poh.getOneOffEntry());
                }
            } else if (!conflicts.isEmpty() || !supersets.isEmpty()) {
                failed = true;
                if (!conflicts.isEmpty()) {
                    merged.add(pi.getOneOffEntry());
                }
                for (IPatch poh : conflicts) {
                    merged.add(poh.getOneOffEntry());
                }
            }
            for (IPatch poh : subsets) {
                notNeeded.add(poh.getOneOffEntry());
                if (data.getModelCode() == 1) {
                    toInactive.put(poh.getPatchId(), pi.getPatchId());
                } else {
                    rollback.add(poh.getOneOffEntry());
                }
            }
        }

        output.setListOfPatchesThatCanGoNow(canGo.getAllElements());
        output.setListOfPatchesThatNeedToBeRollback(rollback.getAllElements());
        output.setListOfPatchesToBeMerged(merged.getAllElements());
        output.setListOfPatchesNotNeeded(notNeeded.getAllElements());
        output.setListOfWorsePatches(worse);
        output.setResult(failed ? PrereqResult.ExecuteStatus.FAILED : PrereqResult.ExecuteStatus.PASSED);
        data.setInterOutput(output);
        data.setCanGoPatches(canGo);
        data.setCanGoFlag(canGo.size() != 0);
        data.setRollbackPatches(rollback);
        data.setRollbackFlag(rollback.size() != 0);
        data.setMergedFlag(merged.size() != 0);
        data.setNotNeedFlag(notNeeded.size() != 0);
        return !failed;
    }

    /** How pi relates to poh; a conflict outweighs a superset or subset relation. */
    private static ConflictType typeOf(IConflictMap map, IPatch pi, IPatch poh) {
        ConflictType type = ConflictType.NONE;
        for (NPatchRelation r : map.getRelations(pi).getRelations()) {
            if (r.to() != poh) {
                continue;
            }
            switch (r.getDefinition()) {
                case BUG_CONFLICT:
                    return ConflictType.BUG_CONFLICT;
                case FILE_CONFLICT:
                    type = ConflictType.FILE_CONFLICT;
                    break;
                case SUPERSET:
                    type = (type == ConflictType.NONE) ? ConflictType.BUG_SUPERSET : type;
                    break;
                default:
                    type = (type == ConflictType.NONE) ? ConflictType.BUG_SUBSET : type;
                    break;
            }
        }
        return type;
    }
}
