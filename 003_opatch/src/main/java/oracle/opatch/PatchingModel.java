package oracle.opatch;

/**
 * The patching model of an Oracle home.
 */
public class PatchingModel {

    private PatchingModel() {
    }

    /**
     * The model code of the home: 1 for the overlay model, 2 for the snowball model, 0 for the
     * plain one-off model.
     */
    public static int returnModelCode(String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }
}
