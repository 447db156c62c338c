package oracle.opatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The patch metadata XML ("patchmd") of a patch, read for the SQL script to run after apply or
 * rollback: &lt;patch&gt;/etc/config/patchmd.xml holding
 * {@code <patchmd><sql apply="sqlpatch/1001/apply.sql" rollback="sqlpatch/1001/rollback.sql"/></patchmd>},
 * the paths relative to the home.
 */
public class PatchmdXml {

    private final String oracleHomePath;
    private final String patchLoc;
    private final boolean apply;
    private final CopyAction[] copyActions;
    private final String patchID;

    /**
     * patchLoc is the patch directory (apply) or the patch backup directory (rollback).
     */
    public PatchmdXml(String oracleHomePath, String patchLoc, boolean apply,
                      CopyAction[] copyActions, String patchID) {
        this.oracleHomePath = oracleHomePath;
        this.patchLoc = patchLoc;
        this.apply = apply;
        this.copyActions = copyActions;
        this.patchID = patchID;
    }

    /** Path of the SQL script to run for this operation; null or "" when there is none. */
    public String getSqlPath() {
        Path md = Paths.get(patchLoc, "etc", "config", "patchmd.xml");
        if (!Files.isRegularFile(md)) {
            return null;
        }
        String rel;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            NodeList sql = f.newDocumentBuilder().parse(md.toFile()).getElementsByTagName("sql");
            if (sql.getLength() == 0) {
                return null;
            }
            rel = ((Element) sql.item(0)).getAttribute(apply ? "apply" : "rollback").trim();
        } catch (Exception e) {
            throw new RuntimeException("Cannot read \"" + md + "\" of patch " + patchID + ": "
                + e.getMessage(), e);
        }
        if (rel.isEmpty()) {
            return null;
        }
        rel = rel.replace('/', File.separatorChar);
        Path inPatch = Paths.get(patchLoc, "files", rel);
        // Rollback: the copy RollbackSession kept in the patch storage comes first (the home's
        // file is already removed or restored when the SQL runs).
        if (!apply && Files.isRegularFile(inPatch)) {
            return inPatch.toString();
        }
        // The script is one of the files the patch copies into the home; otherwise it is taken
        // from the patch folder (files/<path>).
        for (CopyAction ca : copyActions == null ? new CopyAction[0] : copyActions) {
            if (ca.getFilename().equals(rel)) {
                return Paths.get(oracleHomePath, rel).toString();
            }
        }
        return Files.isRegularFile(inPatch) ? inPatch.toString() : null;
    }
}
