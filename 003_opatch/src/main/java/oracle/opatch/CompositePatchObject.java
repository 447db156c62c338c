package oracle.opatch;

import java.nio.file.Paths;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Helpers for composite patches. A composite patch is a directory of constituent patches; each
 * constituent has an etc/config/composite.xml naming the composite's constituents and the active
 * one(s): {@code <composite id="..." active="id1"><constituent id="id1"/>...</composite>}. The
 * home keeps a copy of that file for each applied constituent.
 */
public class CompositePatchObject {

    /** Path of the composite.xml the home keeps for the applied patch patchID. */
    public static String getCompositeFilePathFromOH(String oracleHomePath, String patchID) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** IDs of the constituents listed in the composite.xml at compositeFilePath. */
    public static String[] getConstituentList(String compositeFilePath) {
        Element root = PatchInventory.readXml(Paths.get(compositeFilePath));
        List<String> ids = PatchInventory.ids(root, null, "constituent");
        return ids.toArray(new String[0]);
    }

    /**
     * The installed patches of the home identical to the incoming composite constituents
     * (same patch and build), which need only their active field updated.
     */
    public static OneOffEntry[] GetIdenticalPatch(OneOffEntry[] compositeSubArray,
            String oracleHomePath) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Sets the active field of the home's composite.xml of each identical patch to activePatch. */
    public static void updateActiveXMLField(OneOffEntry[] identicalPatches, String oracleHomePath,
            String activePatch) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** Removes the rolled-back active constituent from the active field of constituentID. */
    public static void subtractActiveXMLField(String oracleHomePath, String constituentID) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The constituents of the composite with active ID activeID that stay in the home. */
    public static String[] getConstituentsToNotRollback(String oracleHomePath, String activeID) {
        throw new UnsupportedOperationException("SKEL");
    }

    /** The constituents of the composite with active ID activeID that are rolled back. */
    public static String[] getConstituentsToRollback(String oracleHomePath, String activeID) {
        throw new UnsupportedOperationException("SKEL");
    }
}
