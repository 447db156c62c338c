package oracle.opatch;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for an OPatch session: overlay lookups in the inventory, the history log, the
 * checksum XML file, base/translation pairing and the list of files named by delete actions.
 */
public class OPatchSessionHelper {
    protected static URLClassLoader loader = null;
    /**
     * Returns the IDs of composite installed patches that overlay constituentID, directly or
     * through other composites. Example: A overlays X and B overlays A, so X gives {A, B}. The set
     * is empty when no composite overlays it. Any inventory load failure is rethrown unchecked.
     */
    public static HashSet getHigherConstituents(final String constituentID,
            final String oracleHomePath) {
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable e) {
            RuntimeException rt = new RuntimeException("Problem loading inventory in "
                    + "getHigherConstituents() function.", e);
            // Copying the cause's frames makes the wrapper report where loading failed rather than
            // this line.
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
        OneOffEntry[] installedPatches = readServices.getInstalledPatches();
        HashSet higherConstituents = new HashSet();
        // The same patch can be added more than once, for example when it overlays two IDs already
        // found; the set below drops the repeats.
        ArrayList nonUniqueHigherConstituents = new ArrayList();
        for (int i = 0; i < installedPatches.length; i++) {
            String[] overlays = installedPatches[i].getOverLayPatchIDs();
            for (int j = 0; j < overlays.length; j++) {
                if (installedPatches[i].getIsComposite()
                        && overlays[j].equals(constituentID)) {
                    nonUniqueHigherConstituents.add(installedPatches[i]);
                }
            }
        }
        // Breadth-first walk over composite patches that overlay already found ones
        int currentIndex = 0;
        // The list grows while it is walked, so its size is read again on every pass.
        while (currentIndex < nonUniqueHigherConstituents.size()) {
            // Each ID is expanded only once, so overlay cycles still end the loop.
            if (!higherConstituents.contains(((OneOffEntry) nonUniqueHigherConstituents.get(
                    currentIndex)).getID())) {
                higherConstituents.add(((OneOffEntry) nonUniqueHigherConstituents.get(
                        currentIndex)).getID());
                for (int i = 0; i < installedPatches.length; i++) {
                    String[] overlays = installedPatches[i].getOverLayPatchIDs();
                    for (int j = 0; j < overlays.length; j++) {
                        if (installedPatches[i].getIsComposite()
                                && overlays[j].equals(((OneOffEntry) nonUniqueHigherConstituents.get(
                                currentIndex)).getID())) {
                            nonUniqueHigherConstituents.add(installedPatches[i]);
                        }
                    }
                }
            }
            currentIndex++;
        }
        return higherConstituents;
    }

    /**
     * Appends one block to the history file: time, home, version, working directory and the
     * command line. Writing problems never reach the caller.
     */
    public static void updateHistoryFile(final String oracleHomePath,
            final String[] args) {
        final String historyFilename = OPatchEnv.getHistoryFile(oracleHomePath);
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("\n");
        buff.append("Date & Time : " + (new Date()).toString());
        buff.append("\nOracle Home : " + oracleHomePath);
        buff.append("\nOPatch Ver. : " + OPatchSession.getVersion());
        buff.append("\nCurrent Dir : " + System.getProperty("user.dir"));
        buff.append("\nCommand     : ");
        boolean ignoreFlag = false;
        // Matching is case-insensitive, and the marker args themselves are never written. Example:
        // apply -pre x -opatch_pre_end -silent is written as "apply -silent ".
        for (int i = 0; i < args.length; i++) {
            if (!args[i].equalsIgnoreCase("-pre") && !ignoreFlag) {
                if (!args[i].equalsIgnoreCase("-post") && !ignoreFlag) {
                    if (!args[i].equalsIgnoreCase("-init") && !ignoreFlag) {
                        buff.append(args[i]);
                        buff.append(" ");
                    } else {
                        // Ignore arg "-init" till "-opatch_init_end" is
                        // given and ignoreFlag is therefore reset.
                        if (!args[i].equalsIgnoreCase("-opatch_init_end")) {
                            ignoreFlag = true;
                        } else {
                            ignoreFlag = false;
                        }
                    }
                } else {
                    // Ignore every arg once "-post" is given till
                    // "-opatch_post_end" is given and ignoreFlag is
                    // therefore reset.
                    if (!args[i].equalsIgnoreCase("-opatch_post_end")) {
                        ignoreFlag = true;
                    } else {
                        ignoreFlag = false;
                    }
                }
            } else {
                // Ignore every arg once "-pre" is given till
                // "-opatch_pre_end" is given and ignoreFlag is therefore
                // reset.
                if (!args[i].equalsIgnoreCase("-opatch_pre_end")) {
                    ignoreFlag = true;
                } else {
                    ignoreFlag = false;
                }
            }
        }
        // The leading newline and this one keep blocks from successive runs apart.
        buff.append("\n");

        try {
            // When the home is not writable or logging is off, only a debug line is written and
            // the file is left untouched.
            if (OPatchEnv.canOhWriteLog() && !OPatchEnv.isLogDisabled()) {
                Path file = WrapperFactory.getNioServiceWrapper().getPath(historyFilename);
                // Existence must be checked before opening, because CREATE makes the file exist
                // afterwards; only a newly created file gets its permission changed.
                boolean isFileExist = Files.exists(file);

                // APPEND keeps earlier entries and CREATE covers the first run. UTF-8 is named
                // explicitly so the bytes do not depend on the platform default charset.
                BufferedWriter historyFile =
                    Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(historyFilename),
                                            Charset.forName("UTF-8"),
                                            StandardOpenOption.CREATE,
                                            StandardOpenOption.APPEND);

                historyFile.write(buff.toString());
                historyFile.close();

                //set file permission if new file was created
                    if (!isFileExist){
                        OUIReplacer.changePermission(historyFilename,
                                                416);
                    }

            } else {
                OLogger.debug("OPatch could not create/open history file " + "for writing.\n");
            }
        } catch (Exception e) {
            if (OPatchEnv.isOPatchDebug()) {
                OLogger.debug("OPatch could not create/open history " + "file for writing: " +
                        historyFilename);
            }
        }
    }

    /**
     * Making the path absolute and normalized gives the same input for the same file, whatever the
     * working directory or "." and ".." segments.
     */
    public static String computeChecksum(final String filePath) throws IOException {
        Path f = WrapperFactory.getNioServiceWrapper().getPath(filePath);
        f = f.toAbsolutePath().normalize();
        String checksum = LsInventorySession.getCheckSum(f);
        return checksum;
    }

    /**
     * Computes checksums still stored as "-1" for files that exist, then writes checksum_info with
     * one file element per entry. Entries whose file is missing are only reported and keep their
     * stored value. On any failure the checksum file is deleted and the error is not rethrown.
     */
    public static void commitChecksumXML(final String checksumLoc,
            final PatchObject pObject,
            final String oracleHomePath) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::commitChecksumXML()");
        OLogger.debug(buff);
        OutputStream fout = null;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(checksumLoc);
        try {
            ChecksumEntity[] cse = pObject.getChecksumList();
            // Nothing to do without checksum entries
            if (cse == null || cse.length == 0) {
                // Without entries, no checksum file is created.
                return;
            }
            OLogger.printlnOnLogAndVerbose("Trying to compute checksum as specified in the patch");
            for (int i = 0; i < cse.length; i++) {
                String comPath = cse[i].getComputeFilePath(oracleHomePath, pObject);
                Path computeObj = WrapperFactory.getNioServiceWrapper().getPath(comPath);

                boolean isExist = Files.exists(computeObj);

                if (isExist) {
                    // only in case the checksum array
                    // has stored
                    // -1, we just again calculate the
                    // checksum
                    if (!cse[i].getChecksum().equals("-1")) {
                        // An existing file whose checksum is not "-1" ends the method here, before
                        // the checksum file is created.
                        return;
                    }
                    cse[i].setChecksum(oracleHomePath, pObject);
                } else {
                    if (OPatchEnv.isCASFlow()) {
                        OLogger.printlnOnLogAndVerbose("\nFile \"" + comPath +
                                "\" does not exist. So, checksum computation for this file is skipped.");
                    } else {
                        OLogger.warn("OUI-67124",
                                new Object[]{"\nFile \"" + comPath +
                                "\" does not exist. So, checksum computation for this file is skipped."});
                    }
                }

                OLogger.printlnOnLogAndVerbose(cse[i].toString());
            }


            // Files.createFile throws FileAlreadyExistsException when checksumLoc already exists;
            // the catch below then deletes that file.
            Files.createFile(f);

            DocumentBuilderFactory factoryObj = DocumentBuilderFactory.newInstance();
            DocumentBuilder builderObj = null;
            builderObj = factoryObj.newDocumentBuilder();
            Document docObj = builderObj.newDocument();
            Element myElement = docObj.createElement("checksum_info");
            docObj.appendChild(myElement);
            Node root = docObj.getDocumentElement();
            // The source wraps the live root, so children appended below are part of the output.
            DOMSource source = new DOMSource(root);
            if (root == null) {
                throw new RuntimeException("<root node> is null " + "for checksum computation. Failed "
                                           + "to compute checksum");
            }
            String next = "\n";
            Node txt = null;
            for (int i = 0; i < cse.length; i++) {
                String path1 = cse[i].getComputeFilePath(oracleHomePath, pObject);
                WrapperFactory.getNioServiceWrapper().getPath(path1);
                String checkSumObj = cse[i].getChecksum();
                String appDir = cse[i].getAppDir();
                Element child = docObj.createElement("file");
                child.setAttribute("path",
                        path1);
                child.setAttribute("checksum",
                        checkSumObj);
                // app_dir is written only when it is non-empty.
                if (!"".equals(appDir)) {
                    child.setAttribute("app_dir",
                            appDir);
                }
                // A newline text node before each entry and one before the closing tag put every
                // file element on its own line.
                txt = docObj.createTextNode(next);
                root.appendChild(txt);

                root.appendChild(child);
            }
            txt = docObj.createTextNode(next);
            root.appendChild(txt);

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            transformer = tFactory.newTransformer();
            // The stream writes over the empty file created above.
            fout = Files.newOutputStream(f);
            StreamResult output = new StreamResult(fout);
            transformer.transform(source, output);

        } catch (Exception e) {
            OLogger.printStackTrace(e);
            OLogger.warn("OUI-67648");
            try {
                /* If the computation failed, the checksum file
                   should not be there, so delete it from the file system. */
                Files.deleteIfExists(f);
                OLogger.printlnOnLogAndVerbose("Deleted the checksum file due to failure : " +
                            checksumLoc);
            } catch (IOException ioe) {
                OLogger.printlnOnLogAndVerbose("Not able to remove the checksum file : " + checksumLoc +
                            ". This file could be corrupted.");
            }

        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                OLogger.printStackTrace(e);
            }
        }
    }

    /**
     * For each patch that could be a translation, pairs it with every other entry that has the
     * same patch ID and is translatable. Null or empty input gives an empty array.
     */
    public static BaseTransReln[] getBaseTransRelationship(final String oracleHomePath,
            final OneOffEntry[] oneoffs) {
        StringBuffer buff;
        buff = new StringBuffer("OPatchSessionHelper::getBaseTransRelationship()");
        OLogger.debug(buff);
        BaseTransReln[] btreln = new BaseTransReln[0];
        if (oneoffs == null) {
            return btreln;
        }
        if (oneoffs.length == 0) {
            return btreln;
        }
        ArrayList relation = new ArrayList();
        /* For each patch check if it was a Translation patch */
        for (int i = 0; i < oneoffs.length; i++) {
            if (!oneoffs[i].couldBeTranslation()) {
                continue;
            }

            StringBuffer sb = new StringBuffer(OPatchEnv.getBufferSize());
            if (OPatchEnv.isOPatchDebug()) {
                sb.append("Checking if the patch \"");
                sb.append(oneoffs[i].getPatchID());
                sb.append("\" is really a translation patch?");
                OLogger.debug(sb);
            }

            boolean anyBase = false; // Any base relationship?

            /* Create relation with almost all the patches */
            for (int j = 0; j < oneoffs.length; j++) {
                // An equal triplet ID means the same entry, so it is never paired with itself.
                if (oneoffs[j].getTripletID().equals(oneoffs[i].getTripletID())) {
                    // Trying to compare the same translation patches.
                } else {

                    if (OPatchEnv.isOPatchDebug()) {
                        sb.setLength(0);
                        sb.append("Check for the patch \"");
                        sb.append(oneoffs[j]);
                        sb.append("\"");
                        OLogger.debug(sb);
                    }
                    // Even if inventory has two patches have same patch_ID
                    // and different patch uid then the translation
                    // information for both patches will be put in
                    // translation inventory as both of these patches will
                    // processed here as current one and incoming one.
                    OneOffEntry baseOneOff = null;
                    // A base is matched by patch ID alone. Two entries with the same ID but
                    // different UIDs each produce a relation.
                    if (oneoffs[j].getPatchID().equals(oneoffs[i].getPatchID())) {
                        baseOneOff = oneoffs[j];
                    }

                    if ((baseOneOff != null) && baseOneOff.isTranslatable()) {
                        if (OPatchEnv.isOPatchDebug()) {
                            sb.setLength(0);
                            sb.append("Patch ID \"");
                            sb.append(baseOneOff.getPatchID());
                            sb.append("\" is translatable...");
                            OLogger.debug(sb);
                        }
                        BaseTransReln btr = new BaseTransReln(oneoffs[j].
                                getPatchID(),
                                oneoffs[i].getPatchID(), oneoffs[i].getID(),
                                oneoffs[i].getPatchLanguage(),
                                oneoffs[i].getAppliedDate(),
                                oneoffs[i].getPSENumber());
                        if (OPatchEnv.isOPatchDebug()) {
                            sb.setLength(0);
                            sb.append("Added trans-base relation --> ");
                            sb.append(btr.toString());
                            OLogger.debug(sb);
                        }
                        relation.add(btr);
                        anyBase = true;
                    }

                }
            }

            // A candidate with no base in the array still yields one relation, with base "n/a".
            if (!anyBase) {
                BaseTransReln btr = new BaseTransReln("n/a",
                        oneoffs[i].getPatchID(), oneoffs[i].getID(),
                        oneoffs[i].getPatchLanguage(), oneoffs[i].getAppliedDate(),
                        oneoffs[i].getPSENumber());
                relation.add(btr);
            }
        }
        btreln = new BaseTransReln[relation.size()];
        relation.toArray(btreln);
        return btreln;
    }

    /**
     * Prints one line per patch that may be a translation. A null array throws, and the trailing
     * blank line appears only if something was printed.
     */
    public static void printTranslationPatches(final PatchObject[] patchObjects) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::printTranslationPatches()");
            OLogger.debug(buff);
        }

        boolean entered = false;
        if (patchObjects == null) {
            throw new RuntimeException("Input Patch Object array is null");
        }
        for (int i = 0; i < patchObjects.length; i++) {
            if (patchObjects[i].getPatchInventory().mayBeTranslation()) {
                entered = true;
                buff.setLength(0);
                buff.append("Patch \"");
                buff.append(patchObjects[i].getOriginalPatchID());
                buff.append("\" supports \"language \"");
                buff.append(patchObjects[i].getPatchInventory().
                        getPatchLanguage());
                buff.append("\" and will be referred as \"");
                buff.append(patchObjects[i].getPatchID());
                buff.append("\".\n");
                OLogger.print(buff.toString());
            }
        }
        if (entered) {
            OLogger.println("");
        }
    }

    /**
     * Returns the distinct file names of delete actions across installed and inactive patches, in
     * first-seen order. Null arrays count as empty.
     */
    public static List<String> getDeleteFileVer(IIPMReadServices readServices) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::getCopyFileVer given " +
                    "Inventory");
            OLogger.debug(buff);
        }
        OneOffEntry[] installedOneOffs = readServices.
                getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.
                getInactivePatches();
        // The size is the sum of both lengths, with a null array counting as 0.
        OneOffEntry[] totalOneOffs = new OneOffEntry[(installedOneOffs != null ?
                installedOneOffs.length : 0) +
                (inactiveOneOffs != null ? inactiveOneOffs.length : 0)];
        int interimLength = 0;
        // interimLength ends equal to the installed count, which is the offset for the inactive
        // entries.
        for (int i = 0; (installedOneOffs != null) &&
                (i < installedOneOffs.length); i++) {
            totalOneOffs[i] = installedOneOffs[i]; // assign the one
            // offs over here
            interimLength++;
        }
        for (int i = 0; (inactiveOneOffs != null) &&
                (i < inactiveOneOffs.length); i++) {
            totalOneOffs[interimLength + i] = inactiveOneOffs[i]; // assign
            // the inactive one offs over here
        }

        if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Constructing HashTable of all installed " +
                    "Snowball Copy Actions filenames with their " +
                    "versions...");
            OLogger.debug(buff);
        }
        // Collect the distinct file names of the delete actions
        // of each oneoff.
        List<String> deleteFileList = new ArrayList<>();
        for (int i = 0; (totalOneOffs != null) && (i < totalOneOffs.length); i++) {
            OneOffEntry myOneOff = totalOneOffs[i];
            PatchAction[] pa = myOneOff.getPatchActions();
            for (int j = 0; (pa != null) && (j < pa.length); j++) {
                PatchAction paIndiv = pa[j];
                if (paIndiv instanceof DeleteAction) {
                    DeleteAction da = (DeleteAction) paIndiv;
                    // contains() is a linear scan, so building the list is quadratic in the number
                    // of delete actions.
                    if (!deleteFileList.contains(da.getFileName())) {
                        deleteFileList.add(da.getFileName());
                    }
                }
            }
        }
        return deleteFileList;
    }

}
