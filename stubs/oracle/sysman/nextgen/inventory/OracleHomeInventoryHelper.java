package oracle.sysman.nextgen.inventory;

import java.util.HashMap;
import java.util.Map;

/**
 * Small stand-in for the outside NextGen inventory library's OracleHomeInventoryHelper, which is
 * only used on homes of that kind. It takes no OS-level lock: it only keeps, in this process, the
 * lock state it is given per Oracle home (number of readers, whether a writer holds it) and refuses
 * a grab that clashes with it.
 */
public final class OracleHomeInventoryHelper {

    private static final Map<String, Integer> readers = new HashMap<String, Integer>();
    private static final Map<String, Boolean> writers = new HashMap<String, Boolean>();

    private OracleHomeInventoryHelper() {
    }

    public static synchronized void grabReaderLock(String oracleHomePath) {
        if (Boolean.TRUE.equals(writers.get(oracleHomePath))) {
            throw new IllegalStateException("The Oracle Home \"" + oracleHomePath + "\" is locked by a writer.");
        }
        Integer n = readers.get(oracleHomePath);
        readers.put(oracleHomePath, (n == null) ? 1 : n + 1);
    }

    public static synchronized void grabWriterLock(String oracleHomePath) {
        Integer n = readers.get(oracleHomePath);
        if (Boolean.TRUE.equals(writers.get(oracleHomePath)) || (n != null && n > 0)) {
            throw new IllegalStateException("The Oracle Home \"" + oracleHomePath + "\" is already locked.");
        }
        writers.put(oracleHomePath, Boolean.TRUE);
    }

    public static synchronized void releaseReaderLock(String oracleHomePath) {
        Integer n = readers.get(oracleHomePath);
        if (n == null || n <= 1) {
            readers.remove(oracleHomePath);
        } else {
            readers.put(oracleHomePath, n - 1);
        }
    }

    public static synchronized void releaseWriterLock(String oracleHomePath) {
        writers.remove(oracleHomePath);
    }
}
