package oracle.opatch;

/**
 * A bug a patch fixes: its number and description, from the patch's inventory.xml
 * ({@code <bug id="1234567" description="..."/>}).
 */
public class Bug {

    private final String bugID;
    private final String desc;

    public Bug(String bugID, String desc) {
        this.bugID = bugID;
        this.desc = desc;
    }

    public String getBugID() {
        return bugID;
    }

    public String getDesc() {
        return desc;
    }
}
