package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.OneOffEntry;

/**
 * Result of the conflict check of incoming patches against the Oracle home: the patch lists that
 * decide what happens next, and a matrix whose cell (row, column) names two patches and how they
 * relate.
 */
public class ConflictMatrixOutput {

    /** Relation of the row patch to the column patch. */
    public enum ConflictType {
        NONE,
        BUG_SUPERSET,
        BUG_SUBSET,
        BUG_CONFLICT,
        FILE_CONFLICT
    }

    private final String[][] rowPatchIDs;
    private final String[][] columnPatchIDs;
    private final ConflictType[][] conflictTypes;

    private OneOffEntry[] patchesNotNeeded = new OneOffEntry[0];
    private OneOffEntry[] patchesThatCanGoNow = new OneOffEntry[0];
    private OneOffEntry[] patchesThatNeedToBeRollback = new OneOffEntry[0];
    private OneOffEntry[] patchesToBeMerged = new OneOffEntry[0];
    private List<String> worsePatches = new ArrayList<String>();
    private PrereqResult.ExecuteStatus result = null;

    public ConflictMatrixOutput(int rowLength, int columnLength) {
        rowPatchIDs = new String[rowLength][columnLength];
        columnPatchIDs = new String[rowLength][columnLength];
        conflictTypes = new ConflictType[rowLength][columnLength];
    }

    public int getRowLength() {
        return rowPatchIDs.length;
    }

    public int getColumnLength() {
        return (rowPatchIDs.length == 0) ? 0 : rowPatchIDs[0].length;
    }

    public void setCell(int row, int column, String rowPatchID, String columnPatchID, ConflictType type) {
        rowPatchIDs[row][column] = rowPatchID;
        columnPatchIDs[row][column] = columnPatchID;
        conflictTypes[row][column] = type;
    }

    public String getRowPatchID(int row, int column) {
        return rowPatchIDs[row][column];
    }

    public String getColumnPatchID(int row, int column) {
        return columnPatchIDs[row][column];
    }

    public ConflictType getConflictType(int row, int column) {
        return conflictTypes[row][column];
    }

    /** Home patches made unnecessary by the incoming ones. */
    public OneOffEntry[] getListOfPatchesNotNeeded() {
        return patchesNotNeeded;
    }

    public void setListOfPatchesNotNeeded(OneOffEntry[] patches) {
        patchesNotNeeded = patches;
    }

    public OneOffEntry[] getListOfPatchesThatCanGoNow() {
        return patchesThatCanGoNow;
    }

    public void setListOfPatchesThatCanGoNow(OneOffEntry[] patches) {
        patchesThatCanGoNow = patches;
    }

    /** Home patches to roll back before applying. */
    public OneOffEntry[] getListOfPatchesThatNeedToBeRollback() {
        return patchesThatNeedToBeRollback;
    }

    public void setListOfPatchesThatNeedToBeRollback(OneOffEntry[] patches) {
        patchesThatNeedToBeRollback = patches;
    }

    /** Conflicting patches that need a merge patch. */
    public OneOffEntry[] getListOfPatchesToBeMerged() {
        return patchesToBeMerged;
    }

    public void setListOfPatchesToBeMerged(OneOffEntry[] patches) {
        patchesToBeMerged = patches;
    }

    /** Ids of incoming patches that a home patch already supersedes. */
    public List<String> getListOfWorsePatches() {
        return worsePatches;
    }

    public void setListOfWorsePatches(List<String> patchIds) {
        worsePatches = patchIds;
    }

    public PrereqResult.ExecuteStatus getResult() {
        return result;
    }

    public void setResult(PrereqResult.ExecuteStatus result) {
        this.result = result;
    }
}
