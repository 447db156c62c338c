/*
 * Holds the mutable state of one napply run as plain fields with getters and setters, with no
 * logic besides the null guard on patchesMerged. The steps read and overwrite it in turn:
 * CheckMissingComps narrows patchesToApply, CheckInterConflict fills the matrix, sets and flags,
 * GetFinalList reorders patchesToApply and fills the apply and rollback objects, CreateMergedPatch
 * sets mpo and patchesMerged, and ConflictReporter prints from it. Only prereqPatchObject is
 * static, so every instance shares it.
 */
package oracle.opatch.napplyhelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.opatch.MergedPatchObject;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqSet;

/**
 * State of one napply session, passed from step to step (validation, conflict checks, final
 * list, merge, report). Arrays and lists start empty, never null.
 */
public class NApplyData {

    /** Patches collected by the SDK prereq step; read by NApply.legacy_process in SDK mode. */
    private static List<PatchObject> prereqPatchObject = null;

    /**
     * CheckInterConflict compares this with 1: at 1 a superseded installed patch is marked
     * inactive in the home map, at any other value it is rolled back.
     */
    private int modelCode = 0;
    /**
     * Overwritten by several steps: CheckMissingComps drops unneeded patches and GetFinalList
     * replaces it with apOneOffs in apply order, so readers see whichever step ran last.
     */
    private OneOffEntry[] patchesToApply = new OneOffEntry[0];
    private boolean composite = false;
    /**
     * Holds the composite entries themselves, in input order, as BuildComposite collects them.
     */
    private OneOffEntry[] compositeSubArray = new OneOffEntry[0];
    private OneOffEntry[] compositeIdenticalPatches = new OneOffEntry[0];
    /**
     * The first non-empty constituent active field found among the composite patches in input
     * order; stays empty when no composite is given.
     */
    private String activePatch = "";
    private HashSet[] patchActions = new HashSet[0];
    /**
     * Null until the inter-home conflict check runs; ConflictReporter reads it without a null
     * check.
     */
    private ConflictMatrixOutput interOutput = null;
    /**
     * Each run of the conflict check replaces these two sets with fresh ones rather than adding to
     * them, so a second run with -force_conflict discards the first result.
     */
    private PrereqSet canGoPatches = new PrereqSet();
    private PrereqSet rollbackPatches = new PrereqSet();
    /**
     * The four flags record whether the can-go, rollback, merged and not-needed sets were
     * non-empty when the check last ran; the merged and not-needed sets themselves live only in
     * interOutput.
     */
    private boolean canGoFlag = false;
    private boolean rollbackFlag = false;
    private boolean mergedFlag = false;
    private boolean notNeedFlag = false;
    private String proceedList = "";
    private String hasAutoRollbackMsg = "";
    /**
     * Space-separated IDs in apply order, e.g. base 100 with overlay 200 gives "100 200".
     */
    private String finalList = "";
    /**
     * apPatchObjects and apOneOffs are index-aligned: GetFinalList maps each sorted patch object
     * back to its entry, so element i of each describes the same patch.
     */
    private PatchObject[] apPatchObjects = new PatchObject[0];
    private OneOffEntry[] apOneOffs = new OneOffEntry[0];
    /**
     * Empty when nothing is rolled back; otherwise loaded from the rollback set's IDs in the order
     * getAllElements returns them.
     */
    private PatchObject[] arbPatchObjects = new PatchObject[0];
    private MergedPatchObject mpo = null;
    /**
     * Filled by CreateMergedPatch with apply patches first, then auto-rollback patches, matching
     * the merge order.
     */
    private ArrayList<PatchObject> patchesMerged = new ArrayList<PatchObject>();
    private OneOffEntry[] beforePohs = new OneOffEntry[0];
    private OneOffEntry[] afterPohs = new OneOffEntry[0];

    public NApplyData() {
    }

    public static List<PatchObject> getPrereqPatchObject() {
        return prereqPatchObject;
    }

    public int getModelCode() {
        return modelCode;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public OneOffEntry[] getPatchesToApply() {
        return patchesToApply;
    }

    public void setPatchesToApply(OneOffEntry[] patchesToApply) {
        this.patchesToApply = patchesToApply;
    }

    public boolean isComposite() {
        return composite;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public OneOffEntry[] getCompositeSubArray() {
        return compositeSubArray;
    }

    public void setCompositeSubArray(OneOffEntry[] compositeSubArray) {
        this.compositeSubArray = compositeSubArray;
    }

    public OneOffEntry[] getCompositeIdenticalPatches() {
        return compositeIdenticalPatches;
    }

    public void setCompositeIdenticalPatches(OneOffEntry[] compositeIdenticalPatches) {
        this.compositeIdenticalPatches = compositeIdenticalPatches;
    }

    public String getActivePatch() {
        return activePatch;
    }

    public void setActivePatch(String activePatch) {
        this.activePatch = activePatch;
    }

    public HashSet[] getPatchActions() {
        return patchActions;
    }

    public void setPatchActions(HashSet[] patchActions) {
        this.patchActions = patchActions;
    }

    public ConflictMatrixOutput getInterOutput() {
        return interOutput;
    }

    public void setInterOutput(ConflictMatrixOutput interOutput) {
        this.interOutput = interOutput;
    }

    public PrereqSet getCanGoPatches() {
        return canGoPatches;
    }

    public void setCanGoPatches(PrereqSet canGoPatches) {
        this.canGoPatches = canGoPatches;
    }

    public PrereqSet getRollbackPatches() {
        return rollbackPatches;
    }

    public void setRollbackPatches(PrereqSet rollbackPatches) {
        this.rollbackPatches = rollbackPatches;
    }

    public boolean getCanGoFlag() {
        return canGoFlag;
    }

    public void setCanGoFlag(boolean canGoFlag) {
        this.canGoFlag = canGoFlag;
    }

    public boolean getRollbackFlag() {
        return rollbackFlag;
    }

    public void setRollbackFlag(boolean rollbackFlag) {
        this.rollbackFlag = rollbackFlag;
    }

    public boolean getMergedFlag() {
        return mergedFlag;
    }

    public void setMergedFlag(boolean mergedFlag) {
        this.mergedFlag = mergedFlag;
    }

    public boolean getNotNeedFlag() {
        return notNeedFlag;
    }

    public void setNotNeedFlag(boolean notNeedFlag) {
        this.notNeedFlag = notNeedFlag;
    }

    public String getProceedList() {
        return proceedList;
    }

    public void setProceedList(String proceedList) {
        this.proceedList = proceedList;
    }

    public String getHasAutoRollbackMsg() {
        return hasAutoRollbackMsg;
    }

    public void setHasAutoRollbackMsg(String hasAutoRollbackMsg) {
        this.hasAutoRollbackMsg = hasAutoRollbackMsg;
    }

    public String getFinalList() {
        return finalList;
    }

    public void setFinalList(String finalList) {
        this.finalList = finalList;
    }

    public PatchObject[] getApPatchObjects() {
        return apPatchObjects;
    }

    public void setApPatchObjects(PatchObject[] apPatchObjects) {
        this.apPatchObjects = apPatchObjects;
    }

    public OneOffEntry[] getApOneOffs() {
        return apOneOffs;
    }

    public void setApOneOffs(OneOffEntry[] apOneOffs) {
        this.apOneOffs = apOneOffs;
    }

    public PatchObject[] getArbPatchObjects() {
        return arbPatchObjects;
    }

    public void setArbPatchObjects(PatchObject[] arbPatchObjects) {
        this.arbPatchObjects = arbPatchObjects;
    }

    public MergedPatchObject getMpo() {
        return mpo;
    }

    public void setMpo(MergedPatchObject mpo) {
        this.mpo = mpo;
    }

    /** Never null: NApply copies this list into an array after a successful apply. */
    public ArrayList<PatchObject> getPatchesMerged() {
        return patchesMerged;
    }

    public void setPatchesMerged(ArrayList<PatchObject> patchesMerged) {
        // Only this setter turns null into an empty list; the other setters store their argument
        // as is.
        this.patchesMerged = (patchesMerged == null) ? new ArrayList<PatchObject>() : patchesMerged;
    }

    public OneOffEntry[] getBeforePohs() {
        return beforePohs;
    }

    public void setBeforePohs(OneOffEntry[] beforePohs) {
        this.beforePohs = beforePohs;
    }

    public OneOffEntry[] getAfterPohs() {
        return afterPohs;
    }

    public void setAfterPohs(OneOffEntry[] afterPohs) {
        this.afterPohs = afterPohs;
    }
}
