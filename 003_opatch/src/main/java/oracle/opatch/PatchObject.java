package oracle.opatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import oracle.opatch.ipm.HomeInventory;
import oracle.opatch.opatchactions.DeleteAction;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A patch as read from its directory: the metadata of etc/config/inventory.xml (see
 * PatchInventory), the components and their actions from etc/config/actions.xml, and the payload
 * under files/. It also carries the per-run switches a session turns off before applying it.
 */
public class PatchObject {

    /** The patch's inventory file, relative to the patch directory. */
    public static final String INVENTORY_XML = "etc" + File.separator + "config" + File.separator
            + "inventory.xml";
    /** The patch's actions file, relative to the patch directory. */
    static final String ACTIONS_XML = "etc" + File.separator + "config" + File.separator
            + "actions.xml";
    /** The composite marker of a constituent of a composite patch, relative to its directory. */
    public static final String COMPOSITE_XML = "etc" + File.separator + "config" + File.separator
            + "composite.xml";

    /**
     * One-level jar actions grouped by target jar: key &lt;home&gt;/&lt;jar path&gt;/&lt;jar name&gt;,
     * value the list of JarAction for that jar. Filled by the session's jar clubbing.
     */
    public HashMap<String, ArrayList<JarAction>> clubbedJars = new HashMap<String, ArrayList<JarAction>>();

    private final String patchLocation;
    private final PatchInventory inventory;
    private String[] rawActionEntry = new String[2];
    // Date the patch was applied, for a patch loaded from a home; null for a patch directory.
    private Date appliedDate = null;
    private OneOffEntry oneOffEntryObj = null;

    private boolean fuserCheckDisabled = false;
    private boolean makeActionDisabled = false;
    private boolean prePostInitDisabled = false;
    private boolean promptForShutdownDisabled = false;
    private boolean promptForStartupDisabled = false;
    private boolean regenerateLibraryDisabled = false;
    private boolean restoreFileCreationDisabled = false;
    private boolean systemCommandCheckDisabled = false;

    PatchObject(String patchLocation, PatchInventory inventory) {
        this.patchLocation = patchLocation;
        this.inventory = inventory;
    }

    /**
     * Reads the patch in directory patchLocation: etc/config/inventory.xml (required),
     * etc/config/actions.xml (optional; no actions without it) and etc/config/composite.xml (only
     * for a constituent of a composite patch). Throws RuntimeException when the directory is not
     * a patch or a file cannot be read.
     */
    public static PatchObject getInstance(String patchLocation) {
        Path loc = Paths.get(patchLocation);
        Path invFile = loc.resolve(INVENTORY_XML);
        if (!Files.isRegularFile(invFile)) {
            throw new RuntimeException("\"" + patchLocation + "\" is not a patch: " + INVENTORY_XML
                    + " is missing.");
        }
        Path compositeFile = loc.resolve(COMPOSITE_XML);
        Element compositeRoot = Files.isRegularFile(compositeFile)
                ? PatchInventory.readXml(compositeFile) : null;
        PatchInventory inv = new PatchInventory(PatchInventory.readXml(invFile), compositeRoot);
        PatchObject po = new PatchObject(patchLocation, inv);
        Path actionsFile = loc.resolve(ACTIONS_XML);
        if (Files.isRegularFile(actionsFile)) {
            po.readActions(PatchInventory.readXml(actionsFile));
        }
        return po;
    }

    /**
     * The patch patchID as installed in the home at oracleHomePath (with its applied date), read
     * from the copy of its metadata the home keeps (inventory/oneoffs/<id>). Throws
     * RuntimeException when the home does not record the patch.
     */
    public static PatchObject getInstance(String oracleHomePath, String patchID) {
        Date applied = HomeInventory.getAppliedDate(oracleHomePath, patchID);
        PatchObject po = getInstance(OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID));
        po.appliedDate = applied;
        return po;
    }

    /** Attaches the components and actions of actions.xml, whose root element is root. */
    private void readActions(Element root) {
        rawActionEntry = new String[] {startTag(root, false), "</" + root.getTagName() + ">"};
        boolean snowballPatch = isSnowballPatch();
        for (Element ce : PatchInventory.children(root, "component")) {
            String name = ce.getAttribute("name").trim();
            String version = ce.getAttribute("version").trim();
            PatchComponent pc = null;
            for (PatchComponent c : inventory.components) {
                if (c.getName().equals(name)) {
                    pc = c;
                    break;
                }
            }
            if (pc == null) {
                pc = new PatchComponent(name, version);
                inventory.components.add(pc);
            }
            pc.setRawActionEntry(startTag(ce, false), "</" + ce.getTagName() + ">");
            for (Element ae : PatchInventory.children(ce, null)) {
                pc.addAction(toAction(pc, ae, snowballPatch, inventory.patchSubType));
            }
        }
    }

    /** The action for one action element of a component. */
    private static PatchAction toAction(PatchComponent pc, Element ae, boolean snowballPatch,
            String patchSubType) {
        String tag = ae.getTagName();
        String raw = startTag(ae, true);
        String path = ae.getAttribute("path").trim();
        String name = ae.getAttribute("name").trim();
        String snowballAttr = ae.getAttribute("snowball").trim();
        boolean snowball = snowballAttr.isEmpty() ? snowballPatch
                : Boolean.parseBoolean(snowballAttr);
        if (tag.equals("copy")) {
            return new CopyAction(pc, raw, path, name, ae.getAttribute("version").trim(), snowball,
                    patchSubType);
        } else if (tag.equals("delete")) {
            return new DeleteAction(pc, raw, path, name, ae.getAttribute("version").trim(),
                    Boolean.parseBoolean(ae.getAttribute("dir").trim()), snowball);
        } else if (tag.equals("archive")) {
            return new ArchiveAction(pc, raw, path, name, ae.getAttribute("object").trim());
        } else if (tag.equals("jar")) {
            return new JarAction(pc, raw, path, name, ae.getAttribute("class").trim(),
                    ae.getAttribute("child_path").trim());
        } else if (tag.equals("delete_jar")) {
            return new DeleteJarAction(pc, raw, path, name, ae.getAttribute("class").trim());
        } else if (tag.equals("make")) {
            return new MakeAction(pc, raw, path, ae.getAttribute("file").trim(),
                    ae.getAttribute("target").trim());
        }
        throw new RuntimeException("Unknown action <" + tag + "> in component " + pc.getName()
                + ".");
    }

    /** The element's start tag on one line, e.g. {@code <copy name="a.so" path="lib"/>}. */
    private static String startTag(Element e, boolean selfClose) {
        StringBuilder sb = new StringBuilder("<").append(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            sb.append(' ').append(a.getName()).append("=\"")
                    .append(XMLConverter.getXMLString(a.getValue())).append('"');
        }
        return sb.append(selfClose ? "/>" : ">").toString();
    }

    // ---- metadata ----

    public PatchInventory getPatchInventory() {
        return inventory;
    }

    /** The patch ID. */
    public String getPatchID() {
        return inventory.patchID;
    }

    /** The ID as the patch gives it; the same as getPatchID(), a translation shares its base's ID. */
    public String getOriginalPatchID() {
        return inventory.patchID;
    }

    /** &lt;patch ID&gt;_&lt;unique patch ID&gt;: the name of the patch's backup directory. */
    public String getCookedPatchID() {
        return inventory.patchID + "_" + inventory.uniquePatchID;
    }

    /** The patch directory as given to getInstance. */
    public String getPatchLocation() {
        return patchLocation;
    }

    /** "singleton" or "snowball". */
    public String getPatchType() {
        return inventory.patchType;
    }

    /** "update" or "upgrade" (never null). */
    public String getPatchSubType() {
        return inventory.patchSubType;
    }

    public boolean isSnowballPatch() {
        return "snowball".equalsIgnoreCase(inventory.patchType);
    }

    public boolean isOnlinePatch() {
        return inventory.online;
    }

    /** True when the patch has SQL to run after apply or rollback. */
    public boolean isSqlRelatedActions() {
        return inventory.sqlRelatedActions;
    }

    public boolean isSkipActiveFilesCheck() {
        return inventory.skipActiveFilesCheck;
    }

    /** True when the patch names WLS patches it needs. */
    public boolean hasWlsPrereqOneOffs() {
        return !inventory.wlsPrereqs.isEmpty();
    }

    /** The bugs the patch fixes. */
    public Bug[] getBugsToFix() {
        return inventory.bugs.toArray(new Bug[0]);
    }

    /** Files whose checksums the patch records. */
    public ChecksumEntity[] getChecksumList() {
        return inventory.checksums.toArray(new ChecksumEntity[0]);
    }

    /** True for a constituent of a composite patch. */
    public boolean getIsComposite() {
        return inventory.composite;
    }

    /** True for a constituent of a composite patch that names its active constituent(s). */
    public boolean isActiveCompositeSubPatch() {
        return inventory.composite && !inventory.constituentActiveField.isEmpty();
    }

    /** IDs of the patches this patch overlays (is applied on top of). */
    public String[] getOverLayOneOffs() {
        return inventory.overlays.toArray(new String[0]);
    }

    /** True when this patch overlays the patch patchID. */
    public boolean isOverlay(String patchID) {
        return inventory.overlays.contains(patchID);
    }

    /**
     * True when this patch is a superset of other: other's inventory.xml names this patch among
     * its supersets.
     */
    public boolean isSuperset(PatchObject other) {
        return other.inventory.supersets.contains(inventory.patchID);
    }

    /** The host programs the patch's actions run: "make" when it has make actions. */
    public String[] getExecutables(String oracleHomePath) {
        // Archive and jar actions are done in process; only make actions run a host program.
        for (PatchComponent pc : getIncludedPatchComponents()) {
            for (PatchAction pa : pc.getActions()) {
                if (pa instanceof MakeAction) {
                    return new String[] {"make"};
                }
            }
        }
        return new String[0];
    }

    /** [0] the begin line of actions.xml's root element, [1] its end line; null without actions.xml. */
    public String[] getRawActionEntry() {
        return rawActionEntry.clone();
    }

    // ---- components and actions ----

    /** The components the patch changes, in inventory.xml order (then actions.xml order). */
    public PatchComponent[] getIncludedPatchComponents() {
        return inventory.components.toArray(new PatchComponent[0]);
    }

    /** The actions of component pc, in actions.xml order. */
    public PatchAction[] getPatchActionsForComponent(PatchComponent pc) {
        return pc.getActions();
    }

    /** The actions of component pc that run when the patch is applied, in actions.xml order. */
    public PatchAction[] getImmediatePatchActionsToExecuteForComponent(PatchComponent pc) {
        return pc.getActions();
    }

    /** The copy actions of all included components. */
    public CopyAction[] getAllIncludedCopyActions() {
        List<CopyAction> result = new ArrayList<CopyAction>();
        for (PatchComponent pc : getIncludedPatchComponents()) {
            result.addAll(pc.getCopyList());
        }
        return result.toArray(new CopyAction[0]);
    }

    /** The inventory entry of this patch (applied now, or when it was applied for a home patch). */
    public OneOffEntry toOneOffEntry(String oracleHomePath) {
        return new OneOffEntry(this, appliedDate != null ? appliedDate : new Date());
    }

    public void setOneOffEntryObj(OneOffEntry oneOffEntryObj) {
        this.oneOffEntryObj = oneOffEntryObj;
    }

    // ---- per-run switches ----

    /** True unless the library regeneration of this patch was turned off for the run. */
    public boolean shouldInvokeRegenerateLibrary() {
        return !regenerateLibraryDisabled;
    }

    public void disableFuserCheck() {
        fuserCheckDisabled = true;
    }

    public void disableMakeAction() {
        makeActionDisabled = true;
    }

    public boolean isMakeActionDisabled() {
        return makeActionDisabled;
    }

    public void disablePrePostInit() {
        prePostInitDisabled = true;
    }

    public boolean isPrePostInitDisabled() {
        return prePostInitDisabled;
    }

    public void disablePromptForShutdown() {
        promptForShutdownDisabled = true;
    }

    public void disablePromptForStartup() {
        promptForStartupDisabled = true;
    }

    public void disableRegenerateLibrary() {
        regenerateLibraryDisabled = true;
    }

    public void disableRestoreFileCreation() {
        restoreFileCreationDisabled = true;
    }

    public void disableSystemCommandCheck() {
        systemCommandCheckDisabled = true;
    }

    /** Same patch ID, unique patch ID and language. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatchObject)) {
            return false;
        }
        PatchObject other = (PatchObject) o;
        return inventory.patchID.equals(other.inventory.patchID)
                && inventory.uniquePatchID.equals(other.inventory.uniquePatchID)
                && inventory.language.equalsIgnoreCase(other.inventory.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inventory.patchID, inventory.uniquePatchID,
                inventory.language.toLowerCase());
    }
}
