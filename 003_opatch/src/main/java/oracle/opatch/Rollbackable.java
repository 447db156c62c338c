package oracle.opatch;

/**
 * An action that describes itself when it cannot be rolled back, for the prompt shown before
 * such actions run.
 */
public interface Rollbackable {

    /** One-line description of what cannot be rolled back, naming the owning component. */
    String getRollbackableDesc(String oracleHomePath, String owningComponentDesc);
}
