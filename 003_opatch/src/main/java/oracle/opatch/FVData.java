package oracle.opatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File versions of incoming patches: copied file to version, and deleted file to its versions.
 */
public class FVData {

    private Map<String, String> copyMap = new HashMap<String, String>();
    private Map<String, List<String>> deleteMap = new HashMap<String, List<String>>();

    public FVData() {
    }

    public void setCopyMap(Map<String, String> copyMap) {
        this.copyMap = copyMap;
    }

    public void setDeleteMap(Map<String, List<String>> deleteMap) {
        this.deleteMap = deleteMap;
    }
}
