package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchext.SecurePrompter;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchFactory;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.opatchutil.ClassPathAdder;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.patchsdk.PatchPackageException;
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
                // Ignore every arg once "-pre" is given, and every arg of an
                // "-init" or "-post" block, till an end marker is given and
                // ignoreFlag is therefore reset.
                if (!args[i].equalsIgnoreCase("-opatch_pre_end")
                        && !args[i].equalsIgnoreCase("-opatch_init_end")
                        && !args[i].equalsIgnoreCase("-opatch_post_end")) {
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
                try (BufferedWriter historyFile =
                    Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(historyFilename),
                                            Charset.forName("UTF-8"),
                                            StandardOpenOption.CREATE,
                                            StandardOpenOption.APPEND)) {
                    historyFile.write(buff.toString());
                }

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
        return LsInventorySession.getCheckSum(f);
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
                        // A checksum already computed is kept as it is.
                        continue;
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


    /*
     * Static helpers that build maps of copy-action and copy-file versions from installed and
     * inactive one-off patches, and that check whether a file is later deleted by another patch.
     */

    // Returns the map of copyaction file to version and corresponding
    // copyaction file object.
    public static HashMap getCopyActionVer(IIPMReadServices readServices)
    {
        // One buffer is reused for all debug messages and is cleared before each new message.
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::getCopyActionVer)");
            OLogger.debug(buff);
        }

        HashMap copyActMap  = new HashMap();
        HashMap copyFileMap = new HashMap();//Oneoff map of filename-fileversion


        // Get the list of installed and inactive oneoffs (in that order)
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();

        // setup the OneOffEntry array of size(installed + inactive)
        OneOffEntry[] totalOneOffs = new OneOffEntry[(installedOneOffs != null ? installedOneOffs.length : 0) + (inactiveOneOffs != null ? inactiveOneOffs.length : 0)];
        int interimLength = 0;

        for (int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++)
        {
            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }

        for (int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++)
        {
            // Inactive patches go after the installed ones, starting at the installed count.
            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }

        // Sort by applied date, oldest first, so a delete from a later patch only affects copies
        // recorded from earlier patches. Arrays.sort on objects is stable, so entries with equal
        // dates keep the installed-before-inactive order. A null entry or a null applied date
        // throws NullPointerException here.
        Arrays.sort(totalOneOffs, new Comparator<OneOffEntry>()
              {
                  @Override
                  public int compare(OneOffEntry o1, OneOffEntry o2)
                  {
                      if (o1.getAppliedDate().after(o2.getAppliedDate()))
                      {
                          return 1;
                      }
                      else if (o1.getAppliedDate().before(o2.getAppliedDate()))
                      {
                          return -1;
                      }
                      else
                          return 0;

                  }
              }
        );


        if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Constructing HashTable of all installed Snowball Copy Actions with their versions...");
            OLogger.debug(buff);
        }

        for (int i = 0; totalOneOffs != null && i < totalOneOffs.length; i++)
        {
            OneOffEntry myOneOff = totalOneOffs[i];
            List<OrderedPatchAction> paList = myOneOff.getOrderedActions();

            for (int j = 0; paList != null && j < paList.size(); j++)
            {
                PatchAction paIndiv = paList.get(j);

                if (paIndiv instanceof CopyAction)
                {
                    // This is a Copy Action hence obtain the version from
                    // inventory and not from the patch's metadata

                    CopyAction key = (CopyAction) paIndiv;
                    String value = key.getFileVersion();


                    if (key.isSnowBallCopyAction()  && key.isHasFileVersion())
                    {

                        // Keys here are CopyAction objects, so the version check runs only when
                        // copyActMap already holds an action that CopyAction's equals/hashCode
                        // treat as the same key. A different CopyAction for the same filename
                        // skips this check and is put below, overwriting the filename entry in
                        // copyFileMap even when its version is lower.
                        if (copyActMap.containsKey(key))
                        {

                            String presentValue = (String) copyActMap.get(key);
                            int retVal = -1;
                            // The result is read as 1 when the present version is higher, 0 when
                            // equal and -1 when lower. Only -1 lets the new version replace it.
                            retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, value);

                            if (retVal == 0 || retVal == 1)
                            {
                                if (OPatchEnv.isOPatchDebug()) {
                                    buff.setLength(0);
                                    buff.append("Copy Action "); buff.append(key.toString());
                                    buff.append(" version is already greater --> ");
                                    buff.append(presentValue);  buff.append(".");
                                    buff.append("\nWe will no replace with this version ");
                                    buff.append(value);buff.append(".");
                                    OLogger.debug(buff);
                                }
                                // This skips to the next action of the same patch, not the next
                                // patch.
                                continue; //new version is same/older..so dont update
                            }
                            else
                            {
                                if (OPatchEnv.isOPatchDebug()) {
                                    buff.setLength(0);
                                    buff.append("Replace this copy action's ");  buff.append(key.toString());
                                    buff.append(" with this version");          buff.append(value);
                                    OLogger.debug(buff);
                                }
                            }

                        }
                        copyActMap.put(key, value);
                        copyFileMap.put(key.getFilename(), value);


                        if (OPatchEnv.isOPatchDebug()) {
                            buff.setLength(0);
                            buff.append("Updated KEY ");               buff.append(key.toString());
                            buff.append(" with the version "); buff.append(value);
                            buff.append("...");
                            OLogger.debug(buff);
                        }
                    }
                }

                if (paIndiv instanceof DeleteAction)
                {
                    DeleteAction key = (DeleteAction) paIndiv;
                    String value = key.getFileVersion();

                    // A Delete Action without a file version applies to any
                    // version, so treat it as less than or equal to the maximum
                    if (!key.isHasFileVersion())
                    {
                        // Sentinel that starts with "le" and is matched by equals below, so a
                        // versionless delete always removes the file's entry. It is set before the
                        // snowball check, but non-snowball deletes never reach the use of it.
                        value = "lemax.version";
                    }

                    // Non-snowball deletes leave both maps unchanged.
                    if (key.isSnowBallDeleteAction()  )
                    {

                        if (copyFileMap.containsKey(key.getFileName()))
                        {

                            String presentValue = (String) copyFileMap.get(key.getFileName());

                            if(value.startsWith("le"))
                            {
                                if(value.equals("lemax.version"))
                                {
                                    // Delete Action is enforcing version to be
                                    // less than equal to latest..so pick this
                                    // entry and remove it in the copyFile_Map
                                    if (OPatchEnv.isOPatchDebug()) {
                                        buff.setLength(0);
                                        buff.append("Replace this copy action's ");  buff.append(key.toString());
                                        buff.append(" with this version");          buff.append(value);
                                        OLogger.debug(buff);
                                    }

                                }
                                else
                                {
                                    // Strip the "le" prefix to get the limit, e.g. "le3.0" gives
                                    // "3.0".
                                    String updateValue = value.substring(2);

                                    int retVal = -1;
                                    retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, updateValue);

                                    // Only a present version strictly below the limit is removed;
                                    // a version equal to the limit is kept. With limit 3, present
                                    // 2 is removed and present 3 stays.
                                    if (retVal != -1)
                                    {
                                        // Do not remove this entry..the version in
                                        // the copy file map is not lower than the
                                        // version limit of this delete action.
                                        if (OPatchEnv.isOPatchDebug()) {
                                            buff.setLength(0);
                                            buff.append("Copy Action "); buff.append(key.toString());
                                            buff.append(" version is lower than --> ");
                                            buff.append(presentValue);  buff.append(" in the copy file map.");
                                            buff.append("\nWe will no replace with this version ");
                                            buff.append(value);buff.append(".");
                                            OLogger.debug(buff);
                                        }
                                        // This skips the removal below; the entry stays in both
                                        // maps.
                                        continue;
                                    }
                                    else
                                    {
                                        // File version in copy file map is lower
                                        // than the version limit..so time to
                                        // delete this entry
                                        if (OPatchEnv.isOPatchDebug()) {
                                            buff.setLength(0);
                                            buff.append("Replace this copy action's ");  buff.append(key.toString());
                                            buff.append(" with this version");          buff.append(value);
                                            OLogger.debug(buff);
                                        }
                                    }

                                }

                            }
                            else
                            {
                                int retVal = -1;
                                retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, value);

                                // A plain version removes the entry only when the compare reports
                                // it equal to the present version.
                                if (retVal != 0)
                                {
                                    // Do not remove the file from the copy file
                                    // map..so continue on the inventory entries
                                    if (OPatchEnv.isOPatchDebug()) {
                                        buff.setLength(0);
                                        buff.append("Copy Action "); buff.append(key.toString());
                                        buff.append(" version is not equal to --> ");
                                        buff.append(presentValue);  buff.append(" in the copy file map.");
                                        buff.append("\nWe will no replace with this version ");
                                        buff.append(value);buff.append(".");
                                        OLogger.debug(buff);
                                    }
                                    continue; //versions differ..so dont update
                                }
                                else
                                {
                                    // Versions are equal..so time to
                                    // delete this entry
                                    if (OPatchEnv.isOPatchDebug()) {
                                        buff.setLength(0);
                                        buff.append("Replace this copy action's ");  buff.append(key.toString());
                                        buff.append(" with this version");          buff.append(value);
                                        OLogger.debug(buff);
                                    }
                                }
                            }

                        }

                        // This is reached only when no version check skipped the delete. A file
                        // with no recorded copy is left alone.
                        if (copyFileMap.containsKey(key.getFileName()))
                        {
                            String ver = (String) copyFileMap.get(key.getFileName());

                            // Only the actions for this file whose version equals the one in
                            // copyFileMap are dropped. Actions for the same file that were kept at
                            // another version stay in copyActMap. For example, if f was copied at
                            // 2 and then at 3 by different actions, only the action at 3 is
                            // removed. Iterator.remove is needed because removing through the map
                            // while iterating its key set throws ConcurrentModificationException.
                            Iterator it = copyActMap.keySet().iterator();
                            CopyAction ca;

                            while(it.hasNext())
                            {
                                ca = (CopyAction) it.next();
                                if( ca.getFilename().equals(key.getFileName()) &&
                                    ca.getFileVersion().equals(ver))
                                {
                                    it.remove();
                                }
                            }

                            copyFileMap.remove(key.getFileName());

                            if (OPatchEnv.isOPatchDebug()) {
                                buff.setLength(0);
                                buff.append("Updated KEY "); buff.append(key.toString());
                                buff.append(" with the version "); buff.append(value);
                                buff.append("...");
                                OLogger.debug(buff);
                            }
                        }
                    }
                }

            }
        }

        // Publishes the filename map as static state on DeleteAction. Each call here or in
        // getCopyFileVer replaces what the previous call set; getAllCopyFileVer does not set it.
        DeleteAction.setCopyFileVer(copyFileMap);

        return copyActMap;
    }

    /**
     * Returns true when a patch after index in patches has a delete for cpFile that covers cpVer.
     * Patches at or before index are never checked, so the last index always gives false.
     */
    public static boolean isBeingIntraDeleted(PatchObject[] patches, int index, String cpFile, String cpVer)
    {

        boolean res = false;
        String file = null;
        String ver = null;

        // Rule - if there is a Delete Action for the file which is being
        // considered, and if the delete action has no file version,
        // we can explicitly
        // return true. Otherwise, we need to compare the delete action versions.
        for(int i=index + 1; i<patches.length; i++) //Iterate through all patches after this index
        {
            for (PatchComponent pc : patches[i].getIncludedPatchComponents())
            {
                for (DeleteAction ai : pc.getDeleteList())
                {
                    file = ai.getFileName();
                    ver = ai.getFileVersion();

                    if (cpFile.equals(file))
                    {
                        // A delete without a version covers every version, so cpVer is not
                        // compared.
                        if (!ai.isHasFileVersion())
                        //the delete file version is unknown...so let the new file version be self-corrected by
                        // prev delete action..so remove the entry as it is being deleted
                        {
                            return true;
                        }
                        else
                        //delete action has a version
                        {
                            if (ver.startsWith("le")) //less or equal to
                            {
                                // For example, "le5" gives a limit of 5, which covers cpVer 4 but
                                // not 5 or 6.
                                String deleteVer = ver.substring(2);
                                int retVal = -1;
                                // Check if delete version is greater than copy file version..then return true
                                // so this particular copy action wont be performed.
                                retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(deleteVer, cpVer);
                                // Only a limit strictly above cpVer counts; an equal one does not.
                                if (retVal == 1)
                                {
                                    return true;
                                }
                                else // DeleteFile < CopyFile Version..so this copy file can be overwritten by file being uninstalled..
                                //no need to do delete action..file is just self-corrected via copy action
                                {
                                    // This moves on to the next delete action and keeps searching
                                    // later patches.
                                    continue;
                                }

                            }
                            else
                            {
                                // An exact version uses plain string equality, not the decimal
                                // compare, so two strings that compare as equal decimals but
                                // differ in text do not match here.
                                if (cpVer.equals(ver))
                                {
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
        }

        // res is never changed, so this is reached with false only when no delete matched.
        return res;
    }

    // Returns the map of unique copyaction file to version with the respective
    //  corresponding file object.
    public static Map<String, String> getAllCopyFileVer(IIPMReadServices readServices)
    {
        StringBuffer buff = new StringBuffer(
                "OPatchSessionHelper::getCopyFileVerWODelete given Inventory");
        OLogger.debug(buff);

        // Get the list of installed and inactive oneoffs (in that order)
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();

        // setup the OneOffEntry array of size(installed + inactive)
        OneOffEntry[] totalOneOffs = new OneOffEntry[(installedOneOffs != null ? installedOneOffs.length : 0)
                                                     + (inactiveOneOffs != null ? inactiveOneOffs.length : 0)];
        int interimLength = 0;

        for (int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++)
        {
            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }

        for (int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++)
        {
            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }


             HashMap copyFileMap = new HashMap<String, String>();//filename-fileversion Oneoff Map
             String file = null;

             for (int i = 0; totalOneOffs != null && i < totalOneOffs.length; i++)
             {
                 OneOffEntry myOneOff = totalOneOffs[i];
                 // Unlike the other builders, this reads getPatchActions rather than the ordered
                 // actions.
                 PatchAction[] paList = myOneOff.getPatchActions();

                 for (int j = 0; paList != null && j < paList.length; j++)
                 {
                     PatchAction paIndiv = paList[j];
                     if (paIndiv instanceof CopyAction)
                     {
                         // This is a Copy Action hence obtain the version from
                         // inventory and not from the patch's metadata


                         CopyAction act = (CopyAction) paIndiv;
                         file = act.getFilename();
                         String value = act.getFileVersion();
                         int retVal = -1;

                         if (act.isSnowBallCopyAction() && act.isHasFileVersion() )
                         {

                             if (copyFileMap.containsKey(file))
                             {
                                 String presentValue = (String) copyFileMap.get(file);

                                 retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, value);
                                 if (retVal == 0 || retVal == 1)
                                     continue; //new version is same/older..so dont update
                             }

                             copyFileMap.put(file, value);
                         }
                     }
                 }
             }


             return copyFileMap;

    }

    // Returns the map of unique copyaction file to version and corresponding
    // copyaction file object.
    public static HashMap getCopyFileVer(IIPMReadServices readServices)
    {
        StringBuffer buff = new StringBuffer(
                "OPatchSessionHelper::getCopyFileVer given Inventory");
        OLogger.debug(buff);

        // Get the list of installed and inactive oneoffs (in that order)
        OneOffEntry[] installedOneOffs = readServices.getInstalledPatches();
        OneOffEntry[] inactiveOneOffs = readServices.getInactivePatches();

        // setup the OneOffEntry array of size(installed + inactive)
        OneOffEntry[] totalOneOffs = new OneOffEntry[(installedOneOffs != null ? installedOneOffs.length : 0)
                                                     + (inactiveOneOffs != null ? inactiveOneOffs.length : 0)];
        int interimLength = 0;

        for (int i = 0; installedOneOffs != null && i < installedOneOffs.length; i++)
        {
            totalOneOffs[i] = installedOneOffs[i];
            interimLength++;
        }

        for (int i = 0; inactiveOneOffs != null && i < inactiveOneOffs.length; i++)
        {
            totalOneOffs[interimLength + i] = inactiveOneOffs[i];
        }

        // Same oldest-first, stable sort as in getCopyActionVer; a null applied date throws.
        Arrays.sort(totalOneOffs, new Comparator<OneOffEntry>()
              {
                  @Override
                  public int compare(OneOffEntry o1, OneOffEntry o2)
                  {
                      if (o1.getAppliedDate().after(o2.getAppliedDate()))
                      {
                          return 1;
                      }
                      else if (o1.getAppliedDate().before(o2.getAppliedDate()))
                      {
                          return -1;
                      }
                      else
                          return 0;

                  }
              }
        );


        buff = new StringBuffer(
                "Constructing HashTable of all installed Snowball Copy Actions filenames with their versions...");
        OLogger.debug(buff);

        return getCopyFileVer(totalOneOffs);
    }

    /**
     * Walks the patches in the given order without sorting, so callers must pass them oldest first
     * for deletes to cancel earlier copies. Returns filename to version, keeping the highest
     * snowball copy version and dropping files removed by a later snowball delete. A copy after
     * such a delete adds the file back.
     */
    public static HashMap getCopyFileVer(OneOffEntry[] oneoffs)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::getCopyFileVer given oneoffs");
            OLogger.debug(buff);
        }

        HashMap copyFileMap = new HashMap();//Oneoff map of filename-fileversion

        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
            buff.append(
                "Constructing HashTable of all incoming Snowball Copy Actions Filenames with their versions...");
            OLogger.debug(buff);
        }


        for (int i = 0; oneoffs != null && i < oneoffs.length; i++)
        {
            OneOffEntry myOneOff = oneoffs[i];
            List<OrderedPatchAction> paList = myOneOff.getOrderedActions();

            for (int j = 0; paList != null && j < paList.size(); j++)
            {
                PatchAction paIndiv = paList.get(j);
                if (paIndiv instanceof CopyAction)
                {
                    // This is a Copy Action hence obtain the version from
                    // inventory and not from the patch's metadata


                    CopyAction act = (CopyAction) paIndiv;
                    String file = act.getFilename();
                    String value = act.getFileVersion();

                    if (act.isSnowBallCopyAction()  && act.isHasFileVersion())
                    {

                        if (copyFileMap.containsKey(file))
                        {

                            String presentValue = (String) copyFileMap.get(file);
                            int retVal = -1;
                            retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, value);

                            if (retVal == 0 || retVal == 1)
                            {
                                if (OPatchEnv.isOPatchDebug()) {
                                  buff.setLength(0);
                                    buff.append("Copy Action "); buff.append(act.toString());
                                    buff.append(" version is already greater --> ");
                                    buff.append(presentValue);  buff.append(".");
                                    buff.append("\nWe will no replace with this version ");
                                    buff.append(value);buff.append(".");
                                    OLogger.debug(buff);
                                }
                                continue; //new version is same/older..so dont update
                            }
                            else
                            {
                                if (OPatchEnv.isOPatchDebug()) {
                                  buff.setLength(0);
                                    buff.append("Replace this copy action's "); buff.append(act.toString());
                                    buff.append(" with this version");          buff.append(value);
                                    OLogger.debug(buff);
                                }
                            }

                        }

                        copyFileMap.put(file, value);


                        if (OPatchEnv.isOPatchDebug()) {
                          buff.setLength(0);
                            buff.append("Updated KEY(filename of this copyAction) ");
                            buff.append(file); buff.append(" with the version ");
                            buff.append(value);
                            buff.append("...");
                            OLogger.debug(buff);
                        }
                    }
                }

                if (paIndiv instanceof DeleteAction)
                {
                    DeleteAction act = (DeleteAction) paIndiv;
                    String file = act.getFileName();
                    String value = act.getFileVersion();


                    if (act.isSnowBallDeleteAction()  )
                    {

                        if (!act.isHasFileVersion())
                        {
                            // Here the sentinel is set only for snowball deletes; it always leads
                            // to removal below.
                            value = "lemax.version";
                        }

                        if (copyFileMap.containsKey(file))
                        {

                            String presentValue = (String) copyFileMap.get(file);

                            if(value.startsWith("le"))
                            {
                                if(value.equals("lemax.version"))
                                {
                                    // Delete Action is enforcing version to be
                                    // less than equal to latest..so pick this
                                    // entry and remove it in the copyFile_Map
                                }
                                else
                                {
                                    String updateValue = value.substring(2);

                                    int retVal = -1;
                                    retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, updateValue);

                                    // As in getCopyActionVer, an equal version is kept; only a
                                    // lower one is removed.
                                    if (retVal != -1)
                                    {
                                        // The copy file map's version is not lower
                                        // than the version limit of this delete
                                        // action...so no delete triggered.
                                        if (OPatchEnv.isOPatchDebug()) {
                                          buff.setLength(0);
                                            buff.append("Delete Action "); buff.append(act.toString());
                                            buff.append(" version is less than --> ");
                                            buff.append(presentValue);  buff.append(".");
                                            buff.append("\nWe will not delete this version ");
                                            buff.append(value);buff.append(".");
                                            OLogger.debug(buff);
                                        }
                                        continue; //so dont delete
                                    }
                                    else
                                    {
                                        // Delete action should be performed
                                    }

                                }

                            }
                            else
                            {
                                int retVal = -1;
                                retVal = oracle.opatch.OPatchSessionHelper.isGreaterDecimal(presentValue, value);

                                // A plain delete version removes the entry only when the compare
                                // reports it equal to the present version.
                                if (retVal != 0)
                                {
                                    if (OPatchEnv.isOPatchDebug()) {
                                        buff.setLength(0);
                                        buff.append("Delete Action "); buff.append(act.toString());
                                        buff.append(" version is not equal to --> ");
                                        buff.append(presentValue);  buff.append(".");
                                        buff.append(value);buff.append(".");
                                        OLogger.debug(buff);
                                    }
                                    continue; //versions differ..so dont update
                                }
                                else
                                {
                                    // do nothing..it will now be deleted
                                }
                            }

                        }

                        // This is reached only when no version check skipped the delete. A file
                        // not in the map is left alone.
                        if (copyFileMap.containsKey(file))
                        {
                            copyFileMap.remove(file);
                            if (OPatchEnv.isOPatchDebug()) {
                              buff.setLength(0);
                                buff.append("Remove this copy action's ");   buff.append(act.toString());
                                buff.append(" with this version");          buff.append(value);
                                OLogger.debug(buff);
                            }
                        }
                    }
                }

            }
        }

        // Replaces the static map held by DeleteAction; the last builder to run wins.
        DeleteAction.setCopyFileVer(copyFileMap);

        return copyFileMap;
    }


    /**
     * Static helpers for a patch session: merging snowball copy and delete versions across patches,
     * hashing a patch set and the home inventory, comparing dotted versions, and building the patchgen
     * command.
     */
  // Collects the file versions of the snowball copy and delete actions of the given oneoffs.
  public static FVData getCopyFileVerForPi(OneOffEntry[] oneoffs)
  {

    StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCopyFileVer given incoming oneoffs");
    if (OPatchEnv.isOPatchDebug())
    {
      OLogger.debug(buff);
    }

    if (oneoffs != null)
    {
      // Sorts the caller's array in place by relative patch location. Actions only see map entries
      // left by actions processed before them, so this fixes the outcome for a given set of
      // patches.
      Arrays.sort(oneoffs, new Comparator<OneOffEntry>() {
        @Override
        public int compare(OneOffEntry o1, OneOffEntry o2) {
          return (o1.getRelativePatchLocation().compareTo(o2.getRelativePatchLocation()));
        }
      });
    }

    FVData data = new FVData();

    // The copy map holds one version per file; the delete map holds a list of versions per file,
    // each optionally prefixed with "le".
    Map<String,String> copyFileMap = new HashMap<>();
    Map<String,List<String>> deleteFileMap =new HashMap<>();

    if (OPatchEnv.isOPatchDebug())
    {
      buff = new StringBuffer("Constructing HashTable of all incoming Snowball Copy and" +
              " Delete Actions Filenames with their versions...");
      OLogger.debug(buff);
    }

    // PI - Patch Iteration
    for(int i=0; (oneoffs != null) && (i < oneoffs.length); i++)
    {
      OneOffEntry myOneOff = oneoffs[i];

      for (PatchComponent pc: myOneOff.getIncludedPatchComponents()) {

        List<OrderedPatchAction> paList = pc.getSnowballOrderedActions();
        // AI - Actions Iteration
        for (int j=0; paList != null && j < paList.size(); j++) {
          PatchAction paIndiv = paList.get(j);
          if (paIndiv instanceof CopyAction) {
            CopyAction act = (CopyAction)paIndiv;
            String file = act.getFilename();
            String value = act.getFileVersion();

              // Only snowball copies that carry a file version take part; other copy actions are
              // ignored here.
              if(act.isSnowBallCopyAction() && act.isHasFileVersion())
              {
                if (copyFileMap.containsKey(file))
                {
                  // Already exists
                  String presentValue = copyFileMap.get(file);
                  // The higher version wins and a tie keeps the entry already stored. For example,
                  // with 12.1 stored, a copy at 12.01 or 12.1 is skipped and a copy at 12.2
                  // replaces it.
                  int retVal = isGreaterDecimal(presentValue, value);
                      if((retVal == 1) ||
                              (retVal == 0))
                      {
                        // The currently present value is higher than new value,
                        // or both have the same version, so no need to add
                        // the new value
                        if (OPatchEnv.isOPatchDebug())
                        {
                          buff = new StringBuffer("Copy Action " + act.toString() + " version is " +
                                  "already greater --> " + presentValue + ".");
                          buff.append("\n" + "We will no replace with this " +
                                  "version " + value + ".");
                          OLogger.debug(buff);
                        }

                        //Skip This Action
                        continue;
                      } else {
                        if (OPatchEnv.isOPatchDebug())
                        {
                          buff = new StringBuffer("Replace this copy action's " + act.toString() + " with this version" + value);
                          OLogger.debug(buff);
                        }

                      }
                }

                // Reached for a new file or for a strictly higher version.
                copyFileMap.put(file,value);
                if (OPatchEnv.isOPatchDebug())
                {
                  buff = new StringBuffer("Updated KEY(filename of this copyAction) " + file + " with the version " + value + "...");
                  OLogger.debug(buff);
                }

            }
          }

          if (paIndiv instanceof DeleteAction) {
            DeleteAction act = (DeleteAction)paIndiv;
            // if file is a file, then done. However, if file is a directory
            // that needs to be deleted, all copy actions with the directory
            // prefix get deleted. Hence, need to have a lemax version
            // if no version of the delete is provided.

            String file = act.getFileName();
            String value = act.getFileVersion();

            if(act.isSnowBallDeleteAction())
            {
              String presentValueInCopy = copyFileMap.get(file);
              // Matches go into a separate map so that removing them from copyFileMap later never
              // modifies the key set being iterated here.
              Map<String, String> presentValueInCopies = new HashMap<>();

              if (presentValueInCopy != null)
              {
                presentValueInCopies.put(file,presentValueInCopy);
              }

              if (act.getIsDir())
              {
                // The separator is appended so that a directory "lib" matches "lib/x" but not
                // "library/x".
                String preFix = file + File.separator;

                Set<String> allFileSet = copyFileMap.keySet();
                for(String f:allFileSet)
                {
                  if (f.startsWith(preFix))
                  {
                    presentValueInCopies.put(f,copyFileMap.get(f));
                  }
                }
              }

              List<String> presentValueInDeleteList = deleteFileMap.get(file);

              boolean isPut =true;

              if (act.isHasFileVersion())
              {
                // An "le" value is handled as a bound: the text after the prefix is compared,
                // while the stored entry keeps the prefix.
                if (value.startsWith("le"))
                {
                  String updateValue = value.substring(2);
                  if (presentValueInDeleteList != null)
                  {

                    Iterator<String> iter = presentValueInDeleteList.iterator();
                    while(iter.hasNext())
                    {
                      String presentValueInDelete = iter.next();
                      if (presentValueInDelete.startsWith("le"))
                      {
                        String updatePresentValueInDelete = presentValueInDelete.substring(2);
                        int retVal = isGreaterDecimal(updatePresentValueInDelete,updateValue);

                        // An existing "le" bound lower than the new one is dropped. An equal or
                        // higher existing bound covers the new one, so the new value is not added.
                        if (retVal == -1 )
                        {
                          if (OPatchEnv.isOPatchDebug())
                          {
                            buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                    "higher than --> " + presentValueInDelete + ".");
                            buff.append("\n" + "We will remove the version " +
                                    presentValueInDelete  + " in the delete map.");

                            OLogger.debug(buff);
                          }
                          iter.remove();
                        }
                        else {
                          isPut = false;
                          if (OPatchEnv.isOPatchDebug())
                          {
                            buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                    "lower than --> " + presentValueInDelete + ".");
                            buff.append("\n" + "We will ignore this version " +
                                    value + ".");
                            OLogger.debug(buff);
                          }
                        }
                        continue;
                      }

                      else {
                        // A plain version below the new bound is dropped from the delete list.
                        int retVal = isGreaterDecimal(presentValueInDelete,updateValue);
                        if (retVal == -1 )
                        {
                          if (OPatchEnv.isOPatchDebug())
                          {
                            buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                    "higher version than --> " + presentValueInDelete + ".");
                            buff.append("\n" + "We will remove the version " +
                                    presentValueInDelete + " in delete file map.");
                            OLogger.debug(buff);
                          }
                          iter.remove();
                        }
                      }
                    }
                  }
                  for(Map.Entry<String, String> entry:presentValueInCopies.entrySet())
                  {
                    String copyFile = entry.getKey();
                    String copyVer = entry.getValue();
                    // Only copies strictly below the bound are removed. For example, "le12.1"
                    // removes a copy at 12.0 but keeps one at 12.1.
                    int retVal = isGreaterDecimal(copyVer,updateValue);

                    if (retVal == -1)
                    {
                      if (OPatchEnv.isOPatchDebug())
                      {
                        buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                "higher than --> " + copyVer + " in the copy file map.");
                        buff.append("\n" + "We will remove the version " +
                                copyVer + " from copy file map.");
                        OLogger.debug(buff);
                      }
                      copyFileMap.remove(copyFile);
                    }
                  }
                }
                else {

                  // A plain version is compared as is against existing entries and copies.
                  if (presentValueInDeleteList != null)
                  {
                    for (String presentValueInDelete:presentValueInDeleteList)
                    {
                      if (presentValueInDelete.startsWith("le"))
                      {
                        String updatePresentValueInDelete = presentValueInDelete.substring(2);
                        int retVal = isGreaterDecimal(updatePresentValueInDelete,value);
                        // An existing "le" bound higher than this version already covers it. An
                        // equal bound does not, so the value is still added.
                        if (retVal == 1)
                        {
                          if (OPatchEnv.isOPatchDebug())
                          {
                            buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                    "lower than --> " + presentValueInDelete + " in the delete file map.");
                            buff.append("\n" + "We will ignore this version " +
                                    presentValueInDelete + " in the delete file map.");
                            OLogger.debug(buff);
                          }
                          isPut = false;
                        }
                        continue;
                      }

                      else {
                        // An identical plain version is already present, so it is not added again.
                        int retVal = isGreaterDecimal(presentValueInDelete,value);
                        if (retVal == 0 )
                        {
                          if (OPatchEnv.isOPatchDebug())
                          {
                            buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                    "equal to --> " + presentValueInDelete + " in the delete file map.");
                            buff.append("\n" + "We will ignore this version " +
                                    value + ".");
                            OLogger.debug(buff);
                          }
                          isPut = false;
                        }
                      }
                    }
                  }

                  for(Map.Entry<String, String> entry:presentValueInCopies.entrySet())
                  {
                    String copyFile = entry.getKey();
                    String copyVer = entry.getValue();
                    // A plain version removes a copy only on an exact version match.
                    int retVal = isGreaterDecimal(copyVer,value);

                    if (retVal == 0)
                    {
                      if (OPatchEnv.isOPatchDebug())
                      {
                        buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                                "equal to --> " + copyVer + ".");
                        buff.append("\n" + "We will remove this version " +
                                copyVer + " from copy file map.");
                        OLogger.debug(buff);
                      }
                      copyFileMap.remove(copyFile);
                    }
                  }


                }
                // The value is appended unchanged, including any "le" prefix.
                if (isPut)
                {
                  List<String>deleteVerList = deleteFileMap.get(file);
                  if (deleteVerList == null)
                  {
                    deleteVerList = new ArrayList<>();
                    deleteVerList.add(value);
                    deleteFileMap.put(file,deleteVerList);
                  }
                  else {
                    deleteVerList.add(value);
                  }
                  if (OPatchEnv.isOPatchDebug())
                  {
                    buff = new StringBuffer("Updated KEY(filename of this deleteAction) " + act.toString() + " with this version" + value);
                    OLogger.debug(buff);
                  }

                }

              }
              else {
                // A delete with no version removes every matched copy, whatever its version.
                for(Map.Entry<String, String> entry:presentValueInCopies.entrySet())
                {
                  String copyFile = entry.getKey();
                  String copyVer = entry.getValue();

                  if (OPatchEnv.isOPatchDebug())
                  {
                    buff = new StringBuffer("Delete Action " + act.toString() + " version is " +
                            "higher than(or has no file version) --> " + copyVer + " in the copy file map.");
                    buff.append("\n" + "We will remove the version " +
                            copyVer + " from copy file map.");
                    OLogger.debug(buff);
                  }
                  copyFileMap.remove(copyFile);
                }

                // The list collapses to the single "lemax.version" entry. If that entry is already
                // present, the list is left as it is.
                List<String> deleteVerList = deleteFileMap.get(file);
                if (deleteVerList == null)
                {
                  deleteVerList = new ArrayList<>();
                  deleteVerList.add("lemax.version");
                  deleteFileMap.put(file,deleteVerList);
                }
                else if (! deleteVerList.contains("lemax.version")) {
                  deleteVerList.clear();
                  deleteVerList.add("lemax.version");
                }

                if (OPatchEnv.isOPatchDebug())
                {
                  buff = new StringBuffer("Updated KEY(filename of this deleteAction) " + act.toString() + " with this version" + value);
                  OLogger.debug(buff);
                }

              }

            }



          }
        }

      } // PatchComponent for loop

    } // PI OneOffEntry Loop


    // A copy from a later action re-adds a file, so a delete only affects copies processed before
    // it.
    data.setCopyMap(copyFileMap);
    data.setDeleteMap(deleteFileMap);

    return data;

  }

  /**
   * Returns the SHA-256 of the UTF-8 bytes as 64 uppercase hex characters, or the empty string if
   * the digest or the encoding is unavailable.
   */
  public static String encryptString(String s)
  {
    String sha256 = "";
    try
    {
      MessageDigest crypt = MessageDigest.getInstance("SHA-256");
      crypt.reset();
      crypt.update(s.getBytes("UTF-8"));
      sha256 = bytesToHex(crypt.digest());
    }
    catch(NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return sha256;
  }

  final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
  private static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking keeps bytes of 0x80 and above non-negative so both nibbles index the table. For
      // example, byte -1 becomes 255, written as "FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * The triplet IDs are sorted before they are joined, so the hash does not depend on the order of
   * the oneoffs.
   */
  public static String getHashCode(OneOffEntry[] oneoffs)
  {
    String[] ids = new String[oneoffs.length];
    for (int i = 0; i < oneoffs.length; i++)
    {
      OneOffEntry oneoff = oneoffs[i];
      ids[i] = oneoff.getTripletID();
    }
    //Compile the list of POH and PI's
    Arrays.sort(ids);
    StringBuffer idList = new StringBuffer();
    for (int i = 0; i < ids.length; i++)
    {
      idList.append(ids[i]);
    }
    return OPatchSessionHelper.encryptString(idList.toString());
  }

  /**
   * Returns the pair (inventory checksum, patch-set hash). A checksum IOException is rethrown
   * unchecked.
   */
  public static IndexPair getHashCodes(String oracleHomePath, OneOffEntry[] oneoffs) throws IOException
  {
    String pohHash = "";
    String piHash = "";

    piHash = OPatchSessionHelper.getHashCode(oneoffs);
    String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
    try
    {
      pohHash = computeChecksum(compsXML);
    } catch (IOException e)
    {
      // The original stack trace is copied so the wrapper points at the failing read.
      RuntimeException rt = new RuntimeException(e.getMessage(), e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    }
    return new IndexPair(pohHash,piHash);
  }

  /**
   * Computes the same inventory checksum that getHashCodes uses for its first element.
   */
  public static String getOhHash(String oracleHomePath) throws IOException
  {
    String pohHash = "";
    String compsXML = IPMUtil.getCompsXMLLocation(oracleHomePath);
    try
    {
      pohHash = computeChecksum(compsXML);
    } catch (IOException e)
    {
      RuntimeException rt = new RuntimeException(e.getMessage(), e);
      rt.setStackTrace(e.getStackTrace());
      throw rt;
    }
    return pohHash;
  }

  // Returns 1 if the first version is higher, -1 if it is lower and 0 if both are equal.
  public static int isGreaterDecimal(String firstDecimal, String secondDecimal)
  {

    // Set blank strings if null values are passed.
    if (firstDecimal == null)
    {
      // A null is treated as blank. Blank is lower than any value, and two blanks are equal.
      firstDecimal = "";
    }
    if (secondDecimal == null)
    {
      secondDecimal = "";
    }

    // If both the numbers are exactly same/equal.
    if (firstDecimal.trim().equals(secondDecimal.trim()))
    {
      return 0;
    }

    // If first is blank(only second has value) then first is lower.
    if (firstDecimal.trim().equals(""))
    {
      return -1;
    }
    // If second is blank(only first has value) then first is higher.
    if (secondDecimal.trim().equals(""))
    {
      return 1;
    }

    String firstNo = firstDecimal;
    String secondNo = secondDecimal;
    String firstIntPart = "";
    String firstDecimalPart = "";
    String secondIntPart = "";
    String secondDecimalPart = "";

    // Each non-blank value needs a dot with text on both sides. Only the first two dot-separated
    // parts are compared, so 1.2.3 and 1.2.9 compare equal.
    String[] firstNoParts = firstNo.split("\\.");
    String[] secondNoParts = secondNo.split("\\.");

    firstIntPart = firstNoParts[0];
    firstDecimalPart = firstNoParts[1];

    secondIntPart = secondNoParts[0];
    secondDecimalPart = secondNoParts[1];

    int firstIntLength = firstIntPart.length();
    int secondIntLength = secondIntPart.length();

    // Since the integer parts may not be of same length by default.
    // So, let us make both of them of same length by appending
    // extra zeroes in front.
    String zeroStr = getExtraZeroes(Math.abs(firstIntLength - secondIntLength));
    // Integer parts are left-padded with zeroes so that digit-by-digit order matches numeric
    // order. For example, "9" against "10" becomes "09" against "10", giving -1.
    if (firstIntLength > secondIntLength)
    {
      secondIntPart = zeroStr + secondIntPart;
    } else if (firstIntLength < secondIntLength)
    {
      firstIntPart = zeroStr + firstIntPart;
    }

    int firstDecimalLength = firstDecimalPart.length();
    int secondDecimalLength = secondDecimalPart.length();

    // Since the decimal parts may not be of same length by default.
    // So, let us make both of them of same length by appending
    // extra zeroes at the end.

    zeroStr = getExtraZeroes(Math.abs(firstDecimalLength - secondDecimalLength));
    // Fraction parts are right-padded, so fractions compare as decimals. For example, "1.5"
    // against "1.25" becomes "50" against "25", giving 1.
    if (firstDecimalLength > secondDecimalLength)
    {
      secondDecimalPart = secondDecimalPart + zeroStr;
    } else if (firstDecimalLength < secondDecimalLength)
    {
      firstDecimalPart = firstDecimalPart + zeroStr;
    }

    // Now check the integer parts.
    for (int i = 0; i < firstIntPart.length(); i++)
    { // Characters by Character
      char x = firstIntPart.charAt(i);
      char y = secondIntPart.charAt(i);
      // Characters are compared by their offset from '0', so only digits give numeric meaning.
      int xInt = x - '0';
      int yInt = y - '0';

      if (xInt > yInt)
      {
        return 1;
      }
      if (xInt < yInt)
      {
        return -1;

      }
    }

    // If the integer parts are same/equal.
    // Then process the decimal parts.
    for (int i = 0; i < firstDecimalPart.length(); i++)
    { // Characters by Character
      char x = firstDecimalPart.charAt(i);
      char y = secondDecimalPart.charAt(i);
      int xDecimal = x - '0';
      int yDecimal = y - '0';

      if (xDecimal > yDecimal)
      {
        return 1;
      }
      if (xDecimal < yDecimal)
      {
        return -1;

      }
    }

    return 0;
  }

  private static String getExtraZeroes(int length)
  {
    String zeroStr = "";

    for (int i = 0; i < length; i++)
    {
      zeroStr = zeroStr + "0";
    }
    return zeroStr;
  }


  /**
   * Returns "snowball" in its stored case when the home property says so, and "one-off" otherwise.
   */
  protected static String getHomePatchingModel(String oracleHomePath){
    String setPatchModel = null;

    IIPMReadServices  readServices = IPM.INSTANCE.getReadServices();
    // The lock is taken and released only if it was not already held, so a caller's lock is never
    // released here.
    boolean alreadyLocked = readServices.isLocked();
    try{
      if(!alreadyLocked)
        readServices.lock(oracleHomePath);
      // Get patching_model set in OraInventory. To check if the patching_model set is
      // snowball or one-off.
      setPatchModel = readServices.getAdditionalOracleHomeProperty("PATCHING_MODEL");

    } catch (Throwable t) {
      // Any failure, checked or not, is rethrown unchecked with its original trace, after the
      // finally block has run.
      RuntimeException rt = new RuntimeException(t.getMessage(), t);
      rt.setStackTrace(t.getStackTrace());
      throw rt;
    } finally {
      if(!alreadyLocked)
        readServices.release();
    }

    // An unset, empty or unrecognised model falls back to one-off.
    if (setPatchModel == null || setPatchModel.equals("")){
      // If no patching model is set.
      return "one-off";
    } else if (setPatchModel.equalsIgnoreCase("snowball")){
      // If patching_model is snowball
      return setPatchModel;
    }

    // Any other patching model is treated as one-off.
    return "one-off";

  }

  /**
   * Builds "<patchgen> commit|recover -pi|-rb <patchID>". restore selects recover and apply
   * selects -pi.
   */
  public static String getPatchgenCommand( String oracleHomePath,
                                           String patchID,
                                           boolean apply,
                                           boolean restore)
          throws NoSuchMethodException
  {

    StringBuffer buff = new
            StringBuffer("OPatchSessionHelper::getPatchgenCommand");
    if (OPatchEnv.isOPatchDebug()){
      OLogger.debug(buff);
    }

    // Outside the desired home the method returns the empty string and never reads the property.
    if (OPatchEnv.isDesiredHome())
    {

      OPatchProperty opp = new OPatchProperty();
      StringBuffer cmd = new StringBuffer();
      try {
        cmd.append(opp.getPatchgenCommand());
        cmd.append(" ");
        if (restore == false) {
          cmd.append("commit");
          cmd.append(" ");

        }else {
          cmd.append("recover");
          cmd.append(" ");
        }

        if (apply) {
          cmd.append("-");
          cmd.append("pi");

        } else {
          cmd.append("-");
          cmd.append("rb");
        }

        cmd.append(" ");
        cmd.append(patchID);

      } catch (NoSuchMethodException e) {
        if (OPatchEnv.isOPatchDebug()) {
          buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommand()\n");
          buff.append("    " + e.getMessage());
          OLogger.debug(buff);
        }
        // The lookup failure is logged in debug mode and then passed on to the caller.
        throw e;
      }

      return cmd.toString();
    }
    else {
      if (OPatchEnv.isOPatchDebug())
      {
        buff = new StringBuffer("OPatchSessionHelper::getPatchgenCommnad() returns empty string as a result of non-desried home");
        OLogger.debug(buff);
      }

      return "";
    }

  }

  /**
   * For each relative archive path, the first archive action found absorbs later ones through
   * club. The order follows the components, then the immediate actions of each component.
   */
  public static void clubArchiveActions(PatchObject po)
  {
    OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called"));
    // just get the archive actions and merge them.
    HashMap archives = new HashMap();
    PatchComponent[] includedComponents = po.getIncludedPatchComponents();

    // For each component
    for (int i = 0; i < includedComponents.length; i++)
    {
      PatchComponent pc = includedComponents[i];
      PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
      // For each patch action of the component
      for (int j = 0; j < applicablePatchActions.length; j++)
      {
        PatchAction p = applicablePatchActions[j];
        if (p instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction) p;
          String archive = aa.getRelativeArchivePath();
          if (archives.containsKey(archive))
          {
            ((ArchiveAction) archives.get(archive)).club(aa);
          }
          else
          {
            archives.put(archive, aa);
          }
        }
      }
    }
  }
  /**
   * Same merge as above, except that actions in filteredPatchActions are neither kept nor merged.
   */
  public static void clubArchiveActions(PatchObject po,HashSet filteredPatchActions)
  {
    OLogger.debug(new StringBuffer("OPatchSessionHelper::clubArchiveActions() called"));
    // just get the archive actions and merge them.
    HashMap archives = new HashMap();
    PatchComponent[] includedComponents = po.getIncludedPatchComponents();

    // For each component
    for (int i = 0; i < includedComponents.length; i++)
    {
      PatchComponent pc = includedComponents[i];
      PatchAction[] applicablePatchActions = po.getImmediatePatchActionsToExecuteForComponent(pc);
      // For each patch action of the component
      for (int j = 0; j < applicablePatchActions.length; j++)
      {
        PatchAction p = applicablePatchActions[j];
        if (p instanceof ArchiveAction)
        {
          ArchiveAction aa = (ArchiveAction) p;
          String archive = aa.getRelativeArchivePath();
          // Filtered actions are skipped before the path lookup, so a filtered action never
          // becomes the one that absorbs others.
          if(filteredPatchActions.contains(aa))
            continue;
          if (archives.containsKey(archive))
          {
            ((ArchiveAction) archives.get(archive)).club(aa);
          }
          else
          {
            archives.put(archive, aa);
          }
        }
      }
    }
  }


    /**
     * Static helpers for a patch session. They group one-level jar actions by target jar, build the
     * shared jar action tree, configure OCM, interview the user for values, and compare OPatch
     * versions.
     */
    /**
     * This method walks through the patchobject and
     * all of its child and clump all the jar action
     * together so that it can be process in one shot.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     * @param filteredPatchActions actions to leave out
     */
    public static void clubAllOneLevelJarActions(PatchObject po,
                                                 String ohPath,
                                                 HashSet filteredPatchActions
                                                 )
    {
        // Groups the non-filtered, one-level JarActions of all included components into
        // po.clubbedJars, one list per target jar path. It then logs every list, including lists
        // left by earlier calls.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::clubAllOneLevelJarActions() called");
        OLogger.debug(buff);
        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];
                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    // Only the filter here is applied before the clubbedJars lookup. clubbedJars
                    // is never cleared in this class, so lists from earlier calls remain. An
                    // action already listed under its key is marked duplicate instead of being
                    // added twice.
                    if (!filteredPatchActions.contains(ja))
                    {
                        // Multi-level jar actions never get a clubbedJars entry.
                        if (ja.isMultiLevel())
                        {
                            // no need to club multi level jar action.
                            continue;
                        }
                        else
                        {
                            //construct key
                            StringBuffer key = new StringBuffer(ohPath);
                            // The key is the full jar location under the home, for example "/oh" +
                            // "/" + "lib" + "/" + "x.jar" gives "/oh/lib/x.jar". Actions on the
                            // same jar share one list, whichever component they came from.
                            key.append(File.separator);
                            key.append(ja.getJarPath());
                            key.append(File.separator);
                            key.append(ja.getJarName());

                            String jarKey = key.toString();
                            //check if there is already a list associated
                            //with this key
                            if (po.clubbedJars.containsKey(jarKey))
                            {
                                ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                                // Duplicates are detected with contains, which uses
                                // JarAction.equals. The second and later equal actions are
                                // flagged, not the one already in the list.
                                if (!presentValue.contains(ja))
                                {
                                    presentValue.add(ja);
                                }
                                else
                                {
                                    ja.setDuplicate(true);
                                }
                                //now add the updated list to the po
                                po.clubbedJars.put(jarKey,presentValue);
                            }
                            else
                            {
                                ArrayList newValue = new ArrayList();
                                newValue.add(ja);
                                po.clubbedJars.put(jarKey,newValue);
                            }
                        }//end if (ja.isMultiLevel())
                    } //end if(!filteredPatchActions.contains(ja))
                }//end if (p instanceof JarAction)
            }//end for loop for internal action
        }//end for loop for components

        //log the clubbed actions for every jar entry
        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log(OLogger.FINE,
                    "\nLet us see if we can club jar actions and patch.");
        while (itr.hasNext())
        {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log(OLogger.FINE, "Jar Path -> "+myKey);
            OLogger.log(OLogger.FINE, "--- Clubbed Actions for this Jar Path -> ");
            for (int i=0; i<listAct.size(); i++)
            {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log(OLogger.FINE, ja.getChildPath());
            }
            OLogger.log(OLogger.FINE,"\n");
        }
    }

    /**
     * This method walks through the patchobject and
     * all of its child and clump all the jar action
     * together so that it can be process in one shot.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     */
    public static void clubAllOneLevelJarActions(PatchObject po,
                                                 String ohPath)
    {
        // Same grouping as the filtered overload, but every JarAction is considered.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::clubAllOneLevelJarActions() called");
        OLogger.debug(buff);
        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];
                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    if (ja.isMultiLevel())
                    {
                        // no need to club multi level jar action.
                        continue;
                    }
                    else
                    {
                        //construct key
                        StringBuffer key = new StringBuffer(ohPath);
                        key.append(File.separator);
                        key.append(ja.getJarPath());
                        key.append(File.separator);
                        key.append(ja.getJarName());

                        String jarKey = key.toString();
                        //check if there is already a list associated with this key
                        if (po.clubbedJars.containsKey(jarKey))
                        {
                            ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                            if (!presentValue.contains(ja))
                            {
                                presentValue.add(ja);
                            }
                            else
                            {
                                ja.setDuplicate(true);
                            }
                            //now add the updated list to the po
                            po.clubbedJars.put(jarKey,presentValue);
                        }
                        else
                        {
                            ArrayList newValue = new ArrayList();
                            newValue.add(ja);
                            po.clubbedJars.put(jarKey,newValue);
                        }
                    }//end if (ja.isMultiLevel())
                }//end if (p instanceof JarAction)
            }//end for loop for internal action
        }//end for loop for components

        //log the clubbed actions for every jar entry
        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log(OLogger.FINE,
                    "\nLet us see if we can club jar actions and patch.");
        while (itr.hasNext())
        {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log(OLogger.FINE, "Jar Path -> "+myKey);
            OLogger.log(OLogger.FINE, "--- Clubbed Actions for this Jar Path -> ");
            for (int i=0; i<listAct.size(); i++)
            {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log(OLogger.FINE, ja.getChildPath());
            }
            OLogger.log(OLogger.FINE,"\n");
        }
    }


    /**
     * This method is a helper method which builds the JarActionEntityTree
     * with only applicable jarAction.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     */
    public static void constructJarActionTree(PatchObject po,
                                              String ohPath)
    {
        // Rebuilds the shared tree from the immediate jar and delete-jar actions of the included
        // components, skipping duplicates. The patched status is then reset from the whole tree.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::constructJarActionTree() called");
        if (OPatchEnv.isOPatchDebug()) {
            OLogger.debug(buff);
        }
        // The tree root is shared through a static accessor, so its children are dropped first.
        // Otherwise nodes from a previous build would stay in the tree.
        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        // The delete jar action cache is reset before any node is added, so a rebuild starts from
        // an empty cache.
        JarActionHelper.initDeleteJarActionCache();

        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];

                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    // Actions flagged as duplicates by clubAllOneLevelJarActions are skipped here.
                    // The flag only takes effect if clubbing ran first on the same action objects.
                    if (!ja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer(
                            "Adding Jar Action: " + ja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else if (p instanceof DeleteJarAction) {
                    DeleteJarAction dja = (DeleteJarAction)p;
                    if (!dja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer ("Adding Delete Jar Action: " + dja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, dja, JarActionEntityTree.getRoot());
                    }
                }
            }//end for loop for position of internal action
        }
        //set the patched status in JarActionTree as per the patched status from OUI
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    /**
     * This method is a helper method which builds the JarActionEntityTree
     * with only applicable jarAction. We also take filter into account
     * consideration while building the tree
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     * @param filteredPatchActions filter them out
     */
    public static void constructJarActionTree(PatchObject po,
                                              String ohPath,
                                              HashSet filteredPatchActions
                                              )
    {
        // Same as the unfiltered build, except that actions in filteredPatchActions are left out.
        // This applies to delete jar actions as well as jar actions.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::constructJarActionTree() called");
        if (OPatchEnv.isOPatchDebug()) {
            OLogger.debug(buff);
        }

        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        JarActionHelper.initDeleteJarActionCache();

        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];

                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    if (!filteredPatchActions.contains(ja) &&
                        !ja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer("Adding Jar Action: " + ja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else if (p instanceof DeleteJarAction) {
                    DeleteJarAction dja = (DeleteJarAction)p;
                    if (!filteredPatchActions.contains(dja) &&
                        !dja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer ("Adding DeleteJar Action: " + dja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, dja, JarActionEntityTree.getRoot());
                    }
                }
            }//end for loop for position of internal action
        }
        //set the patched status in JarActionTree as per the patched status from OUI
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    /**
     *  In case of OCM, just configure OCM.
     *
     *  @param readServices - read services passed on for Middleware Home OCM.
     *  @param ohPath - the oracle_home being patched.
     *  @throws - OCMException - if exception while processing OCM.
     *  @throws - Exception
     *  @return - no return value.
     */
    public static void processOCM(IIPMReadServices readServices, String ohPath)
        throws OCMException, Exception
    {
        // Configures OCM through either the Middleware Home or the Oracle Home, depending on
        // Rules.shouldDoMiddlewareHomeOCM. It is skipped entirely in SDK mode and for model code
        // 2.
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::processOCM()");
        OLogger.debug(buff);
        // check if we should process the OCM
        // if sdk mode, we should bypass this phase
        // we should not also process for snowball
        if (OPatchEnv.isOPatchSDKMode()) {
            OLogger.justlog(OLogger.INFO, "OCM install-config is skipped for SDK mode.");
            return;
        }
        // The patching model is checked after SDK mode. Both checks return before any OCM work or
        // response-file cleanup.
        int homePatchingModel = PatchingModel.returnModelCode(ohPath);
        // model code 2 is a 'snowball' home
        if (homePatchingModel == 2)
        {
           OLogger.justlog(OLogger.INFO, "OCM install-config is skipped as the home is 'snowball'.");
           return;
        }

        // Only OCMException reaches the caller; any other failure is logged and swallowed, so the
        // method then returns normally. The finally block still runs in every such case, but not
        // on the SDK or snowball early returns, because those return before the try.
        try
        {
            // check if we need to consider the MWHome or OUI based OH
            if (Rules.shouldDoMiddlewareHomeOCM())
            {
                OLogger.justlog(OLogger.INFO, "Need to look into Middleware Home to configure OCM");
                String mwHome = OPatchFmwEnv.getMwHome();
                SCM.processMiddlewareOCM(mwHome, ohPath, readServices);
            }
            else
            {
                OLogger.justlog(OLogger.INFO, "Need to look only in the OUI based Oracle Home to configure OCM");
                SCM.processOCM(ohPath);
            }
        }
        catch (OCMException excep)
        {
            throw excep;
        }
        catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        finally {
            // check if we need to delete the ocm_response file
            if (OPatchEnv.isOcmRespFileDelete()) {
                StringBuffer ocmRespFile = new StringBuffer();
                // The response file is ocmRespFile inside the home's patch storage directory, for
                // example "<storage>" + "/" + "ocmRespFile".
                ocmRespFile.append(OPatchEnv.getPatchStorageDirectoryPath(ohPath));
                ocmRespFile.append(File.separator);
                ocmRespFile.append("ocmRespFile");
                boolean ocmDelSuccess = SCM.deleteResponseFile(ocmRespFile.toString());
                // A failed delete is only logged and does not change the outcome of the method.
                if (!ocmDelSuccess)
                {
                    OLogger.printlnOnLog(OLogger.INFO, OLogger.getString("OUI-67299",
                                new Object[] {ocmRespFile.toString()}));
                }
            }
        }
    }

    /**
     *  this method is to interview the user for certain values
     *
     *  @param icv - variables for which interview needs to happen.
     *  @param defaultVals - default value if needed to be displayed.
     *  @throws - runtimeexception
     *  @return - void.
     */
    public static void interviewUser(
            InterviewContextVar[] icv,
            HashMap defaultVals)
        throws RuntimeException
    {

        try
        {
            StringBuffer buff = new StringBuffer("OPatchSessionHelper::interviewUser()");
            OLogger.debug(buff);
            // An interview needs at least one variable. A null or empty array is rejected before
            // any property is read.
            if (icv == null || icv.length == 0)
            {
                throw
                    new RuntimeException("Got corrupt Interview Object as input.");
            }

            StringBuffer sb = null;

            /*
             * userConfigFile and userKeyFile should be used together.
             */
            // First get the values for userConfigFile and userKeyFile from user properties,
            // 3 cases,
            // 1. when both files configured,  set as secure password
            // 2. only one file configured , throws out errors
            // 3. no files configured.
            Properties userProps = OPatchEnv.getOPatchProperties();
            String userConfigFile = userProps.getProperty("userConfigFile");
            String userKeyFile = userProps.getProperty("userKeyFile");

            // The two files only count as a pair. Only when both are non-blank are they trimmed
            // and copied into the matching interview variables. AdminUser and AdmP are then
            // overwritten with the file paths, so the property lookup below finds them filled. If
            // just one is set outside silent mode, nothing is recorded here and the usual
            // resolution applies.
            if ( userConfigFile != null && userConfigFile.trim().length() > 0) {
              if (userKeyFile != null && userKeyFile.trim().length() > 0) {
                // userKeyFile and userConfigFile are both set in response or command line
                // userKeyFile and userConfigFile should be set in interview variable
                for (int i=0; i<icv.length; i++)
                {
                    InterviewContextVar curObj = icv[i];
                    String var = curObj.getContextVarName();
                    if  ("userConfigFile".equals(var))
                        curObj.setContextVarValue(userConfigFile.trim().toCharArray());
                    else if ("userKeyFile".equals(var))
                        curObj.setContextVarValue(userKeyFile.trim().toCharArray());
                }
                // if we are able to set userConfigFile and userKeyFile, we will set the
                // AdminUser and AdmP at the same time.
                userProps.setProperty("AdminUser", userConfigFile.trim());
                userProps.setProperty("AdmP", userKeyFile.trim());
              } else if (OPatchEnv.isSilent())
              {
                // if userConfigFile is set but userKeyFile is not
                // if it's in silent mode , except
                sb = new StringBuffer("userKeyFile");
              }
            } else {
              // In silent mode, a missing config file is always reported. If the key file is also
              // missing, both names are listed, for example "userConfigFile, userKeyFile".
              if (OPatchEnv.isSilent())
              {
                // OPatch must exit when userConfigFile is not set
                if (userKeyFile != null && userKeyFile.trim().length() > 0)
                    sb = new StringBuffer("userConfigFile");
                else
                    sb = new StringBuffer("userConfigFile").append(", ").append("userKeyFile");
              }

            }

            // same handling for the Node Manager config and key files
            String nmConfigFile = userProps.getProperty("NodeManagerConfigFile");
            String nmKeyFile = userProps.getProperty("NodeManagerKeyFile");
            String error = null;
             if ( nmConfigFile != null && nmConfigFile.trim().length() > 0) {
              if (nmKeyFile != null && nmKeyFile.trim().length() > 0) {
                // nmConfigFile and nmKeyFile are both set in response or command line
                // nmConfigFile and nmKeyFile should be set in interview variable
                for (int i=0; i<icv.length; i++)
                {
                    InterviewContextVar curObj = icv[i];
                    String var = curObj.getContextVarName();
                    if  ("NodeManagerConfigFile".equals(var))
                        curObj.setContextVarValue(nmConfigFile.trim().toCharArray());
                    else if ("NodeManagerKeyFile".equals(var))
                        curObj.setContextVarValue(nmKeyFile.trim().toCharArray());
                }
                // if we are able to set nmConfigFile and nmKeyFile, we will set the
                // NodeManagerUsername and NMP at the same time.
                userProps.setProperty("NodeManagerUsername", nmConfigFile.trim());
                userProps.setProperty("NMP", nmKeyFile.trim());
               } else if (OPatchEnv.isSilent())
              {
                // if nmConfigFile is set but nmKeyFile is not
                // if it's in silent mode , except
                error =  "NodeManagerKeyFile";
              }
            } else {
              if (OPatchEnv.isSilent())
              {
                // OPatch must exit when nmConfigFile is not set
                //Save the error string for later use.
                if (nmKeyFile != null && nmKeyFile.trim().length() > 0)
                    error = "NodeManagerConfigFile";
                else
                    error = "NodeManagerConfigFile, NodeManagerKeyFile";
              }
            }

            //If the error string is set then throw error using sb.
            if (error != null) {
              // The Node Manager names are appended after a bare comma. For example, "userKeyFile"
              // and "NodeManagerConfigFile, NodeManagerKeyFile" give
              // "userKeyFile,NodeManagerConfigFile, NodeManagerKeyFile".
              if (sb == null)
                sb = new StringBuffer(error);
              else
                sb =sb.append(",").append(error);
            }

            // Each variable is resolved in order: environment, then user properties, then a
            // prompt. A step runs only while the value is still empty, so a non-blank environment
            // value skips the later steps.
            for (int i=0; i<icv.length; i++)
            {
                InterviewContextVar curObj = icv[i];
                String val = new String(curObj.getContextVarValue());
                String var = curObj.getContextVarName();
                String desc = curObj.getContextVarDesc();
                boolean isVisible = curObj.isVisible();
                //first try from environment
                if (curObj.isEnv() && val.equals(""))
                {
                    OLogger.println("Trying to get value for \"" + var + "\" from the environment...");
                    val = OUIReplacer.getEnv(curObj.getContextVarName());
                    curObj.setContextVarValue(val.toCharArray());
                }
                //second try from properties
                if (curObj.isPrompt() && val.equals(""))
                {
                    // In silent mode, a prompt-able variable with no property value is added to sb
                    // instead of prompting. AdminUser, AdmP, NodeManagerUsername and NMP are
                    // excluded from that list. The inner if-else is the body of that exclusion
                    // check.
                    String valueFromUserProps = userProps.getProperty(var);
                    if (valueFromUserProps != null && valueFromUserProps.trim().length() > 0)
                        curObj.setContextVarValue(valueFromUserProps.trim().toCharArray());
                    else
                    {
                        //If the value is silent mode throw error otherwise
                        //try prompting the user
                        if (OPatchEnv.isSilent())
                        {
                          //AdminUser and AdmP will always exist after interview, so just skip here to
                          //avoid error out
                          if (!"AdminUser".equals(var) && !"AdmP".equals(var) &&
                              !"NodeManagerUsername".equals(var) && !"NMP".equals(var))
                          if (sb == null)
                              sb = new StringBuffer(var);
                          else
                              sb.append(", ").append(var);
                        }
                        else {
                          //third try prompt the user
                          try
                          {
                            // A default is offered only when defaultVals is non-null. Its entry
                            // for the variable name must be a String or null.
                            char[] secureStr =
                                SecurePrompter.readResponse(
                                            desc,
                                            defaultVals!=null?(String)defaultVals.get(var):null,
                                            isVisible
                                            );
                            curObj.setContextVarValue(secureStr);
                          }
                          catch(RuntimeException e)
                          {
                            throw e;
                          }
                        }
                    }
                }
                char[] secureVal = curObj.getContextVarValue();
                // This check runs for each variable inside the loop. In silent mode, a required
                // variable still empty here throws at once with its own message, before the
                // collected names in sb are reported. That also applies to AdminUser, AdmP,
                // NodeManagerUsername and NMP, which are left out of sb.
                if (curObj.isRequired() && (secureVal == null || secureVal.length == 0))
                {
                    throw new RuntimeException(
                                              "\nYou cannot have a null (or) empty value for this variable \""+
                                              var + "\""
                                              );
                }

            }
            // All names collected in silent mode are reported together in one error, only after
            // every variable has been looked at.
            if (sb != null) {
                throw new RuntimeException(OLogger.getString("OUI-67715",
                                new Object[] {sb.toString()}));
            }

        }
        catch(RuntimeException e)
        {
            throw e;
        }

    }

    private static boolean compareVersion(String s1, String s2) throws Exception
    {
        if (s1 == null || s1.trim().length() == 0)
        {
            throw new Exception("Current OPatch version is invalid.");
        }
        if (s2 == null || s2.trim().length() == 0)
        {
            return true;
        }

        // s1 and s2 are split without trimming, and each part goes to Integer.parseInt. A
        // non-numeric part or surrounding spaces throw NumberFormatException.
        String[] va1 = s1.split("\\.");
        String[] va2 = s2.split("\\.");
        int min = (va1.length < va2.length) ? va1.length : va2.length;
        for (int i = 0; i < min; i ++) {
            int x = Integer.parseInt(va1[i]);
            int y = Integer.parseInt(va2[i]);
            if (x > y) {
                return true;
            } else if (x < y) {
                return false;
            }
        }

        // All common parts are equal here. s1 counts as new enough only if it has at least as many
        // parts as s2.
        if (va1.length >= va2.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether minimum OPatch version requirement is meet in patch objects,
     * against the caller version.
     * @param patchObjects
     * @throws RuntimeException
     */
    public static void checkMinOPatchVersions(PatchObject[] patchObjects) throws RuntimeException {
        // Uses the caller's version as the one the patch requirements are checked against.
        checkMinOPatchVersions(patchObjects, OPatchEnv.getCallerVersion());
    }

    /**
     * Checks every patch's minimum OPatch version against rawCurVersion. Every patch that needs a
     * newer OPatch is added to PrereqAPI.getFailedPatches() and listed in one RuntimeException,
     * thrown only after all patches have been checked. A malformed version, or a null array or
     * element, fails immediately.
     */
    public static void checkMinOPatchVersions(PatchObject[] patchObjects,
                                              String rawCurVersion) throws RuntimeException {
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::checkMinOPatchVersions()");
        OLogger.debug(buff);

        if (patchObjects == null) {
            throw new RuntimeException(
                "Got null array of Patch Objects as input");
        }
        String[] patchIDs = new String[patchObjects.length];
        String[] minVersions = new String[patchObjects.length];
        long[] longVal = new long[patchObjects.length];
        StringBuffer sb = null;
        String[] versionList = new String[patchObjects.length];
        StringBuffer requiredVersions = new StringBuffer(
            OPatchEnv.getBufferSize());
        for (int i = 0; i < patchObjects.length; i++) {
            if (patchObjects[i] == null) {
                throw new RuntimeException("\nGot a null patch object");
            }

            patchIDs[i] = patchObjects[i].getPatchID();
            String minOPatchVersion =
                patchObjects[i].getPatchInventory().getMinOPatchVersion();
            versionList[i] = minOPatchVersion;
            if (minOPatchVersion != null && !minOPatchVersion.equals("")) {
                // Dots are stripped only to check that the version is all digits, e.g.
                // "13.9.4.2.1" becomes "139421". The ordering itself is decided by compareVersion
                // on the original strings.
                minVersions[i] = minOPatchVersion.replaceAll("\\.", "");
                try {
                    longVal[i] = Long.parseLong(minVersions[i]);
                } catch (NumberFormatException e) {
                    OLogger.printStackTrace(e);
                    RuntimeException rt =
                        new RuntimeException("\nPatch ID " + patchIDs[i] +
                                             " has an invalid " +
                                             "minimum OPatch version.", e);
                    // The wrapper takes the cause's stack trace, so the logged trace points at the
                    // parse failure rather than at this throw.
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
                requiredVersions.append("Patch ").append(patchIDs[i]);
                requiredVersions.append(" requires OPatch version ");
                requiredVersions.append(minOPatchVersion).append(".\n");
            } else {
                // A null or empty minimum version is not validated or added to requiredVersions.
                // It is still passed on to compareVersion through versionList.
                minVersions[i] = "";
            }

        }
        //current version
        String curVersion = rawCurVersion.replaceAll("\\.", "");
        // The current version must pass the same digits-and-dots check before any comparison runs.
        try {
            Long.parseLong(curVersion);
        } catch (NumberFormatException e) {
            OLogger.printStackTrace(e);
            RuntimeException rt =
                new RuntimeException("\nCurrent OPatch version is invalid.",
                                     e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
        boolean errFlag = false;
        List<String> failedPatches = PrereqAPI.getFailedPatches();
        for (int i = 0; i < minVersions.length; i++) {
            try {
                if (!compareVersion(rawCurVersion, versionList[i])) {
                    if (sb == null) {
                        sb = new StringBuffer("\n");
                    } else {
                        sb.append("\n");
                    }
                    sb.append("Patch ").append(patchIDs[i]).append(" requires OPatch version ");
                    sb.append(versionList[i]).append(" or later.");
                    failedPatches.add(patchIDs[i]);
                    errFlag = true;
                }else if ( OPatchEnv.isOPatchSDKMode() || !OPatchEnv.isOPatchCLIMode()) {
                    /**
                     * Add to compareVersion report
                     */
                    OLogger.printlnOnLog("In OPatch SDK mode : adding the successful patch to the report :" + patchIDs[i]);
                    // Patches that pass are added to the report in SDK mode, or whenever OPatch is
                    // not running in CLI mode.
                    OUSession.addNApplyPatchesToReport(patchIDs[i]);
                }
            } catch (Exception e) {
                // Any failure in the comparison or in the report call aborts the whole check, not
                // just that patch.
                OLogger.printStackTrace(e);
                RuntimeException rt =
                    new RuntimeException("\nError while comparing the versions.",
                                         e);
                rt.setStackTrace(e.getStackTrace());
                throw rt;
            }
        }
        // sb is always non-null here, because errFlag is set only after a line has been appended
        // to it.
        if (errFlag) {
            StringBuffer err = new StringBuffer("\n\n");
            err.append("The OPatch being used is version ");
            err.append(rawCurVersion).append(" while ");
            err.append("the following patch(es) require higher versions: ").append(sb.toString()).append("\n");
            err.append("Please download the latest OPatch from My Oracle Support.\n");
            throw new RuntimeException(err.toString());

        }
    }

    /**
     * Returns at once unless some patch lists WLS prerequisite one-offs. Otherwise it locates the
     * bsu command, prompting for a BEA home unless silent, and runs "bsu -report". It stores the
     * Patch ID and Patch Set ID values found as WLSPatch entries through
     * OPatchEnv.setWlsPrereqOneOffsList.
     */
    public static void getWlsPatchProfile(PatchObject[] patchObjects)
        throws RuntimeException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::getWlsPatchProfile()");
            OLogger.debug(buff);
        }
        if (patchObjects == null) {
            throw new RuntimeException(
                "Got null array of Patch Objects as input.");
        }

        boolean errFlag = false;
        boolean isWLS = false;
        buff.setLength(0);
        // With the leading space and one trailing space per ID, the quoted list reads like " 123
        // 456 ".
        buff.append(" ");
        StringBuffer errBuff = new StringBuffer(OPatchEnv.getBufferSize());
        for (int i = 0; i < patchObjects.length; i++) {
            if (patchObjects[i] == null) {
                throw new RuntimeException("\nGot a null patch object");
            }
            if (patchObjects[i].hasWlsPrereqOneOffs()) {
                isWLS = true;
                buff.append(patchObjects[i].getPatchID() + " ");
            }
        }
        if (!isWLS) {
            return;
        }
        String bsuCommand = OPatchEnv.getBsuCommandPath();
        Path bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);

        if (bsuFile == null || !Files.exists(bsuFile) ||
            Files.isDirectory(bsuFile)) {
            errBuff.append("\nThe following patch(es) lists WLS patch(es) as prerequisites. ");
            errBuff.append("\n");
            errBuff.append("\"" + buff.toString() + "\"");
            // Silent mode cannot prompt, so a missing bsu command ends the run here.
            if (OPatchEnv.isSilent()) {
                errBuff.append(OLogger.getString("OUI-67611"));
                throw new RuntimeException(errBuff.toString());
            }
            OLogger.printlnOnLog(OLogger.INFO, errBuff.toString());
            errBuff.setLength(0);
            errBuff.append(OLogger.getString("OUI-67610"));
            // Repeats until the user gives a home where the bsu command exists and is not a
            // directory. Any answer other than y or Y to the retry question aborts.
            while (true) {
                OLogger.println(errBuff.toString());
                BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
                try {
                    String input = "";
                    input = stdin.readLine();
                    input = input.trim();
                    bsuCommand = OPatchEnv.getBsuCommandPath(input);
                    bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);
                    if (bsuFile == null || !Files.exists(bsuFile) ||
                        Files.isDirectory(bsuFile)) {
                        OLogger.println(OLogger.getString("OUI-67609", new Object[]{input, "(y|n)"}));
                        String yesNo = stdin.readLine();
                        yesNo = yesNo.trim();
                        if (yesNo.equals("y") || yesNo.equals("Y")) {
                            continue;
                        } else {
                            throw new RuntimeException(OLogger.getString("OUI-67611"));
                        }
                    } else {
                        // The accepted input becomes the BEA home, and bsuCommand now holds the
                        // command resolved from it.
                        OPatchEnv.setBeaHome(true);
                        OPatchEnv.setBeaHomePath(input);
                        break; // break out of the while ( true) loop
                    }
                } catch (IOException e) {
                    OLogger.printStackTrace(e);
                    RuntimeException rt =
                        new RuntimeException(e.getMessage(), e);
                    rt.setStackTrace(e.getStackTrace());
                    throw rt;
                }
            } //end while
        }
        StringBuffer completeCmd = new StringBuffer(OPatchEnv.getBufferSize());
        completeCmd.append(bsuCommand);
        completeCmd.append(" ");
        completeCmd.append("-report");
        String profileMask = OPatchEnv.getProfileMask();
        if (profileMask != null && !profileMask.equals("")) {
            completeCmd.append(" ");
            completeCmd.append("-profile_mask=");
            completeCmd.append(profileMask);
        }
        String[] cmd = new String[1];
        String runDir = OPatchEnv.getBsuCommandDirectoryPath();
        if (OPatchEnv.isWindows()) {
            cmd[0] = "cmd /C \"" + completeCmd.toString() + "\"";
        } else {
            cmd[0] = completeCmd.toString();
        }
        SystemCall.ExecReturn ret = null;
        StringBuilder sb = new StringBuilder(OPatchEnv.getBufferSize());
        // Report mode only prints the command and returns, so the WLS one-off list is left
        // untouched.
        if (OPatchEnv.isReport()) {
            sb.append("[Report: Skip calling \"");
            sb.append(cmd[0]);
            sb.append("\" under \"");
            sb.append(runDir);
            sb.append("\"]");
            OLogger.println(sb.toString());
            return;
        }
        sb.append("Invoking \"");
        sb.append(cmd[0]);
        sb.append("\" under \"");
        sb.append(runDir);
        sb.append("\"");
        OLogger.printlnOnLogAndVerbose(sb.toString());
        OLogger.println(OLogger.getString("OUI-67608", new Object[]{OPatchEnv.getBeaHomePath()}));
        ret = SystemCall.runtimeExec(cmd, runDir);
        try {
            String bsuOutput = ret.getNormalMessage();

            String delimiter = "\n";
            String[] tokens = bsuOutput.split(delimiter);

            String patchIDStr = "Patch ID";
            String patchsetIDStr = "Patch Set ID";

            ArrayList wlsOneoffs = new ArrayList();
            OLogger.justlog(OLogger.INFO, bsuOutput);
            if (tokens != null) {
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (token != null) {
                        // Each line matched here looks like "Patch ID........ABCD" or "Patch Set
                        // ID....XYZ": the label, a run of dots, then one non-blank token. The
                        // trailing \s* also absorbs a carriage return left by the split on "\n".
                        Pattern p1 =
                            Pattern.compile("\\s*" + patchIDStr + "\\.+\\s*\\S+\\s*");
                        Pattern p2 =
                            Pattern.compile("\\s*" + patchsetIDStr + "\\.+\\s*\\S+\\s*");
                        Matcher m1 = p1.matcher(token);
                        Matcher m2 = p2.matcher(token);
                        if (m1.matches() || m2.matches()) {
                            // Splitting on runs of dots gives ["Patch ID", "ABCD"]. The label
                            // piece is dropped and every other piece becomes its own WLSPatch, so
                            // a value that itself contains dots yields one entry per dot-separated
                            // piece.
                            String[] partStr = token.split("\\.+");
                            for (int j = 0; partStr != null &&
                                 j < partStr.length; j++) {
                                if (partStr[j] != null &&
                                    !partStr[j].trim().equals(patchIDStr) &&
                                    !partStr[j].trim().equals(patchsetIDStr)) {
                                    if (m1.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patch found in WLS home is : " +
                                                                       partStr[j].trim());
                                    } else if (m2.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patchset found in WLS home is : " +
                                                                       partStr[j].trim());

                                    }
                                    WLSPatch wp =
                                        new WLSPatch(partStr[j].trim(), true);
                                    wlsOneoffs.add(wp);
                                }
                            }

                        }

                    }
                }
            }
            // The list is replaced even when no lines matched, leaving it empty.
            OPatchEnv.setWlsPrereqOneOffsList(wlsOneoffs);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
    }

    /**
     * Overwrites interimInvObj with a "# <session>: ..." header, then one line per installed
     * patch, e.g. "12345:recorded:111,222". Failures are only logged, never thrown.
     */
    public static void writeRecordedEntries(Path interimInvObj, String session,
                                      IIPMReadServices readServices) {
        if (interimInvObj == null) {
            return;
        }
        // Nothing is written unless the inventory is loaded or locked.
        if (!readServices.isInventoryLoaded() && !readServices.isLocked()) {
            return;
        }
        try (BufferedWriter fw = Files.newBufferedWriter(interimInvObj, Charset.forName("UTF-8"));
             BufferedWriter interimWrite = new BufferedWriter(fw)) {
            String comment = "# " + session + ": list of patches installed in Oracle Home.\n";
            interimWrite.write(comment);
            OneOffEntry[] installedOneOffs =
                readServices.getInstalledPatches();
            for (int i = 0; i < installedOneOffs.length; i++) {
                StringBuffer line = new StringBuffer();
                OneOffEntry po = installedOneOffs[i];
                String id = po.getID();
                line.append(id).append(":recorded:");
                String[] bugs = po.getBugIDsFixed();
                for (int j = 0; j < bugs.length; j++) {
                    String bID = bugs[j];
                    line.append(bID);
                    // Commas go only between bug IDs, so a patch with no bugs gives
                    // "12345:recorded:".
                    if (j < bugs.length - 1) {
                        line.append(",");
                    }
                }
                line.append("\n");
                interimWrite.write(line.toString());
                // Flushing per line puts every entry written so far into the file even if a later
                // patch fails.
                interimWrite.flush();
            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }

    /**
     * Throws OCMException only when all of these hold: not SDK mode, not the snowball model,
     * silent mode without an OCM response file, not report mode, and not the EM skip case. The
     * home must also not be excluded as an EBS home, OCM must be missing or unconfigured at the
     * level checked, and OPatch must be bundled with OCM.
     */
    public static void validateOCMOption(String oracleHomePath,
                                         IIPMReadServices readServices) throws OCMException {
        StringBuffer buff =
            new StringBuffer("OPatchSesionHelper::validateOCMOption()");
        OLogger.debug(buff);

        if (OPatchEnv.isOPatchSDKMode()) {
            OLogger.justlog(OLogger.INFO, "OCM validation is skipped for SDK mode.");
            return;
        }

        int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);

        // model code 2 is the 'snowball' model
        if (homePatchingModel == 2) {
            OLogger.justlog(OLogger.INFO,
                            "OCM validation is skipped for 'snowball' OH model.");
            return;
        }

        // batch mode without any ocm options, not report mode nor EM DR case
        boolean shouldValidateFirstLevel =
            OPatchEnv.isSilent() && !OPatchEnv.isOCMResponseFile() &&
            !OPatchEnv.isReport() && !OPatchEnv.isEmOcmSkip();

        // Without the middleware rule, EBS homes are always excluded. With it, they are excluded
        // only when the Oracle Home itself needs OCM configured in the middleware.
        if (!Rules.shouldDoMiddlewareHomeOCM()) {

            // EBS homes are excluded from this check
            shouldValidateFirstLevel =
                    shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);

        } else {

            if ( SCM.needToConfigureOHInMiddleware(readServices)){
                shouldValidateFirstLevel =
                        shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);
            }
        }

        if (shouldValidateFirstLevel) {
            // System.getProperty returns null when the property is unset, and that null is passed
            // on as the running directory.
            String runningDir = System.getProperty("OPatch.RUNNING_DIR");

            boolean shouldValidateSecondLevel = true;

            if ( !Rules.shouldDoMiddlewareHomeOCM()) {
                shouldValidateSecondLevel =
                        shouldValidateSecondLevel &&
                        (!SCM.isInstalled(oracleHomePath) ||
                         !SCM.isConfigured(oracleHomePath));
            } else {

                // OCM is validated at the $MW/utils level
                String parentCCR = OPatchEnv.getMiddlewareHome() + File.separator + "utils";

                shouldValidateSecondLevel =
                        shouldValidateSecondLevel &&
                        (!SCM.isInstalled(parentCCR) ||
                         !SCM.isConfigured(parentCCR));

                // OCM is set up at $MW level, but the Oracle Home itself
                // may still need to be checked

                if ( !shouldValidateSecondLevel &&
                     SCM.needToConfigureOHInMiddleware(readServices)){
                    // This replaces the middleware-level result. A correctly set up $MW/utils
                    // still triggers validation if the home's own OCM is missing or unconfigured.
                    shouldValidateSecondLevel =
                            !SCM.isInstalled(oracleHomePath) ||
                             !SCM.isConfigured(oracleHomePath);
                }

            }

            if ( shouldValidateSecondLevel &&
                 SCM.isOCMBundledOPatch( runningDir, oracleHomePath)){
                // Throw OCMException when,
                //  - in batch mode without any OCM option
                //  - Not report mode
                //  - not EM Deploy Rollback case
                //  - OCM is not installed or not configured
                //  - OPatch is bundled with OCM
                String utilityPath = SCM.getRespUtilityPath( runningDir);
                buff =
                        new StringBuffer(OLogger.getString("OUI-67300", new Object[]{utilityPath}));
                OCMException re = new OCMException(buff.toString());
                throw re;
            }
        }
    }

    /**
     * Builds "-apply <patchID> <initopt>", e.g. "-apply 123 -x". An empty option leaves a trailing
     * space, and a null one is appended as the text null. The other script argument builders below
     * follow the same shape with their own action and option.
     */
    public static String getInitScriptActionArgument(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-apply");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    public static String getInitScriptActionArgumentForRollBack(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-rollback");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    public static String getPreScriptActionArgument(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-apply");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    public static String getPreScriptActionArgumentForRollBack(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-rollback");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgument(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-apply");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForRollBack(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-rollback");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForDeploy(String patchID) {
        StringBuffer tmpSb = new StringBuffer(OPatchEnv.getBufferSize());
        tmpSb.append("-deploy");
        tmpSb.append(" ");
        tmpSb.append(patchID);
        tmpSb.append(" ");
        tmpSb.append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    /**
     * Returns a printable list of the SIDs recorded for patchID under "<patchID>_ONLINE_SID".
     * nodeName must be non-null, and "" means the local node. A local call on a multi-node RAC
     * adds one line per remote node by calling itself with that node's name.
     */
    protected static String getInstancesPatched(String oracleHomePath,
                                                String patchID,
                                                boolean install,
                                                String nodeName) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        Properties p = null;
        boolean continueForRAC = true;

        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);

        // A non-empty nodeName clears continueForRAC, so remote calls never recurse further.
        if (!nodeName.equals("")) {
            continueForRAC = false;
            String srcOnlineFile =
                OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
            String destOnlineFile = "";
            buff.append(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
            buff.append(File.separator);
            buff.append(nodeName).append("_");
            buff.append("OnlinePatch.properties");
            // The node's file is copied into patch storage as "<node>_OnlinePatch.properties",
            // read, then deleted.
            destOnlineFile = buff.toString();
            RacSrvm racSrvm =
                OPatchExternalFactory.getRacSrvm(oracleHomePath);
            try {
                boolean isFileExists =
                    racSrvm.isFileExistsOnNode(nodeName, srcOnlineFile);
                // A node without the file returns "", and the caller then leaves that node out.
                if (!isFileExists) {
                    return "";
                }
                racSrvm.transferFileFromNode(nodeName, srcOnlineFile,
                                             destOnlineFile);
                Path f = WrapperFactory.getNioServiceWrapper().getPath(destOnlineFile);
                p = getOnlinePropertyFromSpecifiedFileObj(f, destOnlineFile);
                boolean ok = Files.deleteIfExists(f);
                if (!ok) {
                    OLogger.printlnOnLog(OLogger.INFO,"Not able to delete file \"" + destOnlineFile +
                                         "\"");
                }
            } catch (Exception e) {
                OLogger.printStackTrace(e);
                // Failures come back as a message string, which a calling local run prints as that
                // node's line.
                return "Not able to get Instances patched for this online patch";
            }
        } else {
            p = getOnlinePropertyFromFile(oracleHomePath);
        }
        // With no properties, an install reports the problem, while a rollback returns "" so
        // nothing is shown.
        if (p == null) {
            if (install) {
                return "Not able to get Instances patched for this online patch";
            } else {
                return "";
            }
        }
        StringBuffer sidKey = new StringBuffer(patchID);
        sidKey.append("_ONLINE_SID");
        String sids = p.getProperty(sidKey.toString());
        if (sids != null && !sids.equals("")) {
            ArrayList sidList = new ArrayList();
            ArrayList cleanList = new ArrayList();
            ArrayList finalList = new ArrayList();
            String[] sidStr = sids.split(",");
            for (int i = 0; i < sidStr.length; i++) {
                sidList.add(sidStr[i]);
            }
            // The count starts with the node name plus 2 for the ": " prefix.
            int tempLength = (nodeName != null ? (nodeName.length() + "".length() + 2) : 0);
            // Lines wrap at 74 columns. Each new SID adds its length plus 3, and once the total
            // passes 74 that SID starts a new line indented by five spaces and the count restarts
            // at 0.
            int maxScreenLength = 89 - 15;
            for (int j = 0; j < sidList.size(); j++) {
                String sid = (String)sidList.get(j);
                // Duplicate SIDs are dropped, keeping first-seen order, and do not count toward
                // the width.
                if (!cleanList.contains(sid)) {
                    cleanList.add(sid);
                    tempLength+=sid.length();
                    if (!(j == sidList.size())) {
                        tempLength+=3;
                    }
                    if (tempLength > maxScreenLength) {
                        buff.setLength(0);
                        buff.append("\n     ").append(sid);
                        sid = buff.toString();
                        tempLength = 0;
                    }
                    finalList.add(sid);
                }
            }
            // ArrayList.toString gives "[a, b]". The brackets become spaces and are trimmed,
            // leaving "a, b".
            String returnList = finalList.toString();
            returnList = returnList.replace('[', ' ');
            returnList = returnList.replace(']', ' ');
            returnList = returnList.trim();
            if (!nodeName.equals("")) {
                buff.setLength(0);
                buff.append(nodeName).append(": ").append(returnList);
                returnList = buff.toString();
            }
            if (!continueForRAC) {
                return returnList;
            }
            Rac.RacType racType = null;
            IIPMReadServices readServices = null;
            try {
                readServices =
                        PrereqSession.getReadServices(oracleHomePath);
                // If the RAC type cannot be determined, the local list is returned without a node
                // prefix.
                racType = rac.getInstance(readServices);
            } catch (RuntimeException e) {
                OLogger.printStackTrace(e);
                return returnList;
            } catch (Throwable t) {
                OLogger.printStackTrace(t);
                return returnList;
            }
            if (racType == Rac.RacType.NO_RAC ||
                racType == Rac.RacType.SINGLE_NODE) {
                return returnList;
            } else {
                // On a multi-node RAC the local line is prefixed with the local node name, and
                // each non-empty remote result follows on its own indented line.
                String[] remoteNodes = racType.getRemoteNodes();
                buff.setLength(0);
                buff.append(racType.getLocalNode()).append(": ").append(returnList);
                for (int i = 0; remoteNodes != null && i < remoteNodes.length; i++) {
                    String rNodesOnlineInfo =
                        getInstancesPatched(oracleHomePath, patchID, install,
                                            remoteNodes[i]);
                    if (rNodesOnlineInfo != null &&
                        !rNodesOnlineInfo.equals("")) {
                        buff.append("\n     ").append(rNodesOnlineInfo);
                    }
                }
                returnList = buff.toString();
                return returnList;
            }
        } else {
            // An install with no SIDs says so, while a rollback returns "".
            if (install) {
                return "There are no Instances patched for this online patch";
            } else {
                return "";
            }
        }
    }


    /**
     * Static helpers that read and rewrite the online and sql patch property files and run the sql and
     * prereq steps.
     */

    /**
     * Returns the list of instances patched for the online patches recorded in the
     * online property file that are no longer installed (rolled back).
     */

    protected static String getInstancesPatchedForRolledBackPatches(String oracleHomePath, ArrayList installedIDs) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String onlineIDs = "";

        Properties p = getOnlinePropertyFromFile(oracleHomePath);
        if (p == null)
            return buff.toString();

        onlineIDs = p.getProperty("PATCH_ID");
        if (onlineIDs == null || onlineIDs.equals(""))
            return buff.toString();

        ArrayList onlineIdList = new ArrayList();
        // split drops trailing empty entries but keeps leading ones. "1,2," gives [1,2] and ",1"
        // gives ["",1].
        String onlinePatches[] = onlineIDs.split(",");

        for (int i = 0; i < onlinePatches.length; i++) {
            onlineIdList.add(onlinePatches[i]);
        }

        ArrayList notInstalledOnlineIDs = new ArrayList();

        // Matching uses String.equals with no trimming, so an entry must equal an installed ID
        // exactly to be removed.
        onlineIdList.removeAll(installedIDs);
        notInstalledOnlineIDs = onlineIdList;

        String sidInfo = "";
        String id = "";
        for (int i = 0; (notInstalledOnlineIDs != null) && i < notInstalledOnlineIDs.size(); i++) {
            id = (String) notInstalledOnlineIDs.get(i);
            sidInfo = getInstancesPatched(oracleHomePath, id, false, "");
            // Patches with null or empty instance info are left out of the report.
            if (sidInfo != null && !sidInfo.equals("")) {
                buff.append("\n   Patch ID : " + id);
                buff.append("\n   Instances:");
                buff.append("\n     " + sidInfo);
                buff.append("\n");
            }
        }

        StringBuffer tag = new StringBuffer(OPatchEnv.getBufferSize());
        // The heading is added only when at least one patch produced output. Otherwise the result
        // is an empty string.
        if (!buff.toString().equals("")) {
            tag.append("\nList of Instances patched for the following rolled back online patch(es):");
        }
        tag.append(buff);
        return tag.toString();

    }

    /*
        This function reads a text file and returns its contents as strings.
     */
    public static String readTextFile(String fileName) throws RuntimeException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        BufferedReader readFile = null;

        // open the file
        try {
            readFile = new BufferedReader(new FileReader(fileName));
        } catch (Exception e) {
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            // Copying the trace makes the wrapper report the original failure site.
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        // read the file
        char charArray[] = new char[1024];
        int numChars = 0;
        try {
            // read returns -1 only at end of file, so every chunk read, even a short last one, is
            // appended.
            while ((numChars = readFile.read(charArray)) > -1) {
                buff.append(String.valueOf(charArray, 0, numChars));
            }
        } catch (IOException e) {
            RuntimeException rt = new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        } finally {
            try {
                // readFile is non-null here because a failed open throws before the try that owns
                // this finally.
                readFile.close();
            } catch (IOException e) {
                OLogger.printStackTrace(e);
            }
        }

        return buff.toString();
    }//end of readTextFile()
	
    public static String getPtlToolLocation() throws Exception {
        String ptlToolLoc = "";
        OPatchProperty prop = new OPatchProperty();
        try {
            ptlToolLoc = prop.getPtlpatchCommand();
        } catch (Exception e) {
            throw e;
        }
        return ptlToolLoc;
    }


    /**
     * getSqlPropertyFromFile(String oracleHomePath,String cookedPatchID)
     * It gets the SqlPatchProperties From File system and returns the object
     */
    public static Properties getSqlPropertyFromFile(String oracleHomePath, String cookedPatchID) {
        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // Null means the file is absent or unreadable. Callers treat that as having no sql
        // properties.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath))) {
            p.load(fin);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }


    /**
     * getOnlinePropertyFromFile(String oracleHomePath)
     * It gets the OnlinePatchProperties From File system and returns the object
     * If the file is not readable, a null object is returned
     */
    public static Properties getOnlinePropertyFromFile(String oracleHomePath) {
        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // Null covers both a missing or unreadable file and a load failure.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath))) {
            p.load(fin);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }

    /**
     * getOnlinePropertyFromSpecifiedFileObj(Path f,String filePath)
     * It gets the OnlinePatchProperties From File system and returns the object
     * If the file is not readable, a null object is returned
     * Reads the file from the specified file path
     */
    public static Properties getOnlinePropertyFromSpecifiedFileObj(Path f, String filePath) {
        // The existence check uses f, but the load reads filePath, so both must name the same
        // file.
        if (!(Files.exists(f) && Files.isReadable(f))) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(filePath))) {
            p.load(fin);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            return null;
        }
        return p;
    }

    /**
     * setOnlinePropertyToFile(String oracleHomePath,Properties p,String nodeName)
     * Sets the OnlinePatchProperties to that specified in the Properties object p
     */
    public static void setOnlinePropertyToFile(String oracleHomePath, Properties p, String nodeName) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::setOnlinePropertyToFile()");
            OLogger.debug(buff);
        }

        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // The file is only rewritten, never created. A missing file is silently skipped.
        if (!(Files.exists(f))) {
            return;
        }


        // newOutputStream truncates, so after store the file holds exactly the entries in p.
        try (OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath))) {
            p.store(fout, null);
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            buff.setLength(0);
            buff.append("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" + onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            // A failed write is only logged as a warning. Callers are not told.
            OLogger.warn("OUI-67124", new Object[]{buff.toString()});
        }
    }

    /**
     * Adds the patch ID to the PATCH_ID entry of the online property file and records
     * the SIDs of the given node under the patch's _ONLINE_SID entry.
     */
    public static void setOnlinePropertyToFile(String oracleHomePath, String nodeName, String patchID) throws RuntimeException {
        Properties newOnlineProp = new Properties();
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        Properties oldOnlineProp = getOnlinePropertyFromFile(oracleHomePath);
        // A missing file starts empty and is created below; an unreadable one is an error.
        if (oldOnlineProp == null && !Files.exists(WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOnlinePropertyFilePath(oracleHomePath)))) {
            oldOnlineProp = new Properties();
        }
        if (oldOnlineProp == null) {
            throw new RuntimeException("Unable to setup the online properties file for the node \"" + nodeName + "\"");
        }
        String patchIDs = oldOnlineProp.getProperty("PATCH_ID");

        String sidArray[] = OPatchEnv.getDBSIDs();
        String dbNodes[] = OPatchEnv.getDBNodes();
        StringBuffer sidValue = new StringBuffer();

        // sidArray and dbNodes are parallel arrays, so dbNodes must be at least as long as
        // sidArray. A SID with an empty node belongs to the local node.
        for (int sidCount = 0; sidCount < sidArray.length; sidCount++) {
            String localNode = OPatchEnv.getLocalNode();
            if ((dbNodes[sidCount].equals(nodeName))) {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            } else if ((dbNodes[sidCount].equals("")) && (nodeName.equals(localNode))) {
                sidValue.append(sidArray[sidCount]);
                sidValue.append(",");
            }
        }
        // Drops the trailing separator left by the loop. SIDs a and b give "a,b," and then "a,b".
        if (sidValue.toString().endsWith(",")) {
            String temp = sidValue.toString().substring(0, sidValue.toString().length() - 1);
            sidValue = new StringBuffer(temp);
        }

        String sidKey = "";
        buff.append(patchID);
        buff.append("_ONLINE_SID");
        sidKey = buff.toString();

        String oldSids = oldOnlineProp.getProperty(sidKey.toString());
        if (oldSids == null)
            oldSids = "";

        // New SIDs go before the old ones and duplicates are kept. For example, new "a" with old
        // "a,b" gives "a,a,b".
        if (!oldSids.equals("")) {
            sidValue.append(",");
            sidValue.append(oldSids);
        }

        // This aliases the loaded object rather than copying it, so every change below also lands
        // in oldOnlineProp.
        newOnlineProp = oldOnlineProp;

        boolean addPatchID = false;
        // A value of "unknown" is handled like a missing value: PATCH_ID becomes just this patch
        // ID.
        if ((patchIDs != null) && !(patchIDs.equals("")) && (!patchIDs.equals("unknown"))) {
            String existingIDs = patchIDs;
            buff.setLength(0);
            buff.append(existingIDs);

            String pattern1 = "," + patchID + ",";
            String pattern2 = "," + patchID;
            String pattern3 = patchID + ",";
            String pattern4 = patchID;

            // With commas present, the three patterns test the ID as a middle, last or first
            // entry. A single-entry list is compared with the whole ID.
            if (existingIDs.indexOf(",") != -1) {
                addPatchID = ((existingIDs.indexOf(pattern1) == -1) && !existingIDs.endsWith(pattern2) && !existingIDs.startsWith(pattern3));
            } else {
                addPatchID = !existingIDs.equals(pattern4);
            }

            if (addPatchID) {
                buff.append(",");
                buff.append(patchID);
            }

            newOnlineProp.setProperty("PATCH_ID", buff.toString());
        } else {
            newOnlineProp.setProperty("PATCH_ID", patchID);
        }
        newOnlineProp.setProperty(sidKey, sidValue.toString());

        String onlinePropertyFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
        // A missing file is created, except in report mode.
        if (!(Files.exists(f)) && !Rules.SystemWrite_continue()) {
            return;
        }

        try {
            SystemCall.createNewFile(onlinePropertyFilePath);
            try (OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath))) {
                newOnlineProp.store(fout, null);
            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
            buff.setLength(0);
            buff.append("Unable to commit changes to the online patch properties file ");
            buff.append("for the node \"" + nodeName + "\"");
            buff.append("\nThe online patch properties file is located at \"" + onlinePropertyFilePath + "\"");
            buff.append("\nPlease see log file for details.");
            OLogger.warn("OUI-67124", new Object[]{buff.toString()});
        }
        return;
    }


    /**
     * Removes this node's SIDs from each online patch's _ONLINE_SID entry in oldOnlineProp and
     * writes the file. Non-online patches are skipped.
     */
    public static void removeOnlineRollbackSids(Properties oldOnlineProp, PatchObject po[], String nodeName, String oracleHomePath) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        for (int i = 0; (po != null) && (i < po.length); i++) {
            if ((po[i].isOnlinePatch()) && (oldOnlineProp != null)) {
                StringBuffer sidKey = new StringBuffer(po[i].getPatchID());
                sidKey.append("_ONLINE_SID");

                String sidValues = oldOnlineProp.getProperty(sidKey.toString());
                // A missing or empty SID entry is logged, and that patch is skipped.
                if (sidValues == null || sidValues.equals("")) {
                    buff.setLength(0);
                    buff.append("Not able to remove SIDs from online patch properties file ");
                    buff.append("for node " + nodeName);
                    OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                    continue;
                }

                ArrayList appliedSet = new ArrayList();
                StringTokenizer strTok = new StringTokenizer(sidValues, ",");
                while (strTok.hasMoreTokens()) {
                    String temp = strTok.nextToken();
                    appliedSet.add(temp);
                }

                ArrayList rollbackSet = new ArrayList();

                String dbSids[] = OPatchEnv.getDBSIDs();
                String dbNodes[] = OPatchEnv.getDBNodes();
                String localNode = OPatchEnv.getLocalNode();

                for (int j = 0; (dbSids != null) && (j < dbSids.length); j++) {

                    // SIDs whose node entry is null are never removed.
                    if (dbNodes[j] != null) {
                        if ((dbNodes[j].equals(nodeName)))
                            rollbackSet.add(dbSids[j]);
                        else if ((dbNodes[j].equals("")) && (localNode.equals(nodeName))) {
                            rollbackSet.add(dbSids[j]);
                        }
                    }
                }

                // When no SID belongs to this node, the patch's entry and the file stay unchanged.
                if (rollbackSet.size() == 0)
                    continue;

                // removeAll drops every occurrence of each rolled-back SID, including duplicates.
                appliedSet.removeAll(rollbackSet);

                StringBuffer newSids = new StringBuffer("");
                for (int j = 0; j < appliedSet.size(); j++) {
                    newSids.append((String) appliedSet.get(j));
                    if (j != appliedSet.size() - 1)
                        newSids.append(",");
                }
                oldOnlineProp.setProperty(sidKey.toString(), newSids.toString());
                // The whole property set is written once per online patch, so each write also
                // carries the SID changes made for earlier patches.
                setOnlinePropertyToFile(oracleHomePath, oldOnlineProp, nodeName);
            } else if (oldOnlineProp == null) {
                buff.setLength(0);
                buff.append("Got online patch property as NULL for the node " + nodeName);
                OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                continue;
            }
        } //end of FOR loop
    }

    /**
     * setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID)
     * Sets the Sql PatchProperties to that specified in the Properties object p
     */
    public static void setSqlPropertyToFile(Properties p, String oracleHomePath, String cookedPatchID) {
        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
        Properties presentProp = getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";
        if (presentProp != null) {
            sid = presentProp.getProperty("SID");
        }

        if (sid != null && !sid.equals("")) {
            // keep the already recorded SIDs unless the new properties ask to run sql
            String futureRunSql = p.getProperty("RUNSQL");
            // Boolean.valueOf is true only for a case-insensitive "true". A missing RUNSQL gives
            // false, so the recorded SIDs are kept.
            boolean isFutureRunSql = Boolean.valueOf(futureRunSql);
            if (!isFutureRunSql) {
                p.setProperty("SID", sid);
            }
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        // A missing sql property file is created, except in report mode.
        if (!(Files.exists(f)) && !Rules.SystemWrite_continue()) {
            return;
        }

        try {
            SystemCall.createNewFile(sqlPropertyFilePath);
            try (OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath))) {
                p.store(fout, null);
            }
        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }


    /**
     * method to remove sids from the properties file
     */
    public static void removeSidFromSqlPropertyFile(String oracleHomePath, String cookedPatchID) {
        // A missing or unreadable sql property file means nothing to remove.
        Properties presentProp = getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        String sid = "";

        if (presentProp != null) {
            sid = presentProp.getProperty("SID");
        } else {
            return;
        }

        String dbSids[] = OPatchEnv.getDBSIDs();
        String dbNodes[] = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();

        ArrayList rollbackSet = new ArrayList();
        for (int j = 0; (dbSids != null) && (j < dbSids.length); j++) {
            // dbNodes entries must be non-null here. An empty node counts as local, as it does in
            // runSqlScript.
            if ((dbNodes[j].equals(localNode)) || (dbNodes[j].equals(""))) {
                rollbackSet.add(dbSids[j]);
            }
        }

        ArrayList appliedSet = new ArrayList();
        if (sid != null && !sid.equals("")) {
            StringTokenizer strTok = new StringTokenizer(sid, ",");
            while (strTok.hasMoreTokens()) {
                String temp = strTok.nextToken();
                appliedSet.add(temp);
            }
        }


        // When no SID belongs to this node, the file is left untouched.
        if (rollbackSet.size() == 0)
            return;

        appliedSet.removeAll(rollbackSet);

        StringBuffer newSids = new StringBuffer("");
        for (int j = 0; j < appliedSet.size(); j++) {
            newSids.append((String) appliedSet.get(j));
            if (j != appliedSet.size() - 1)
                newSids.append(",");
        }
        // If every SID is rolled back, SID is stored as an empty string, not removed.
        presentProp.setProperty("SID", newSids.toString());

        String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);

        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
        if (!(Files.exists(f))) {
            return;
        }

        try (OutputStream fout = Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath))) {

            presentProp.store(fout, null);

        } catch (Exception e) {
            OLogger.printStackTrace(e);
        }
    }

    /**
     * method to execute a sql script file on the specified db
     */
    public static void runSqlScript(String sqlFilePath, boolean sqlMigrate) throws RuntimeException {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::runSqlScript()");
        OLogger.debug(buff);

        // This does nothing unless running sql is enabled.
        if (!OPatchEnv.isRunSql())
            return;

        // Scripts run only when Rules.SystemWrite_continue() returns true.
        if (Rules.SystemWrite_continue()) {
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbUsers = OPatchEnv.getDBUsers();
            String[] dbPasswds = OPatchEnv.getDBPasswds();
            String[] dbNodes = OPatchEnv.getDBNodes();

            // A run with sql enabled but no SIDs is an error, not a silent no-op.
            if (dbSids == null || dbSids.length < 1) {
                RuntimeException re = new RuntimeException("Custom sql script execution : Database SIDs are not provided.");
                throw re;
            }

            String localNode = OPatchEnv.getLocalNode();
            SystemCall.ExecReturn ret = null;
            for (int sidIter = 0; sidIter < dbSids.length; sidIter++) {
                // A null or empty node means the SID runs on this node. dbSids, dbUsers, dbPasswds
                // and dbNodes are read as parallel arrays.
                if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("") || dbNodes[sidIter].equals(localNode)) {
                    ret = null;
                    String oracleHomePath = OPatchEnv.getOracleHome();
                    try {
                        // The first SID that fails to start or run ends the loop with an
                        // exception, after the script has already run on the earlier SIDs.
                        if (!SQLUtilities.startupDB(oracleHomePath, sqlMigrate, dbUsers[sidIter], dbPasswds[sidIter], dbSids[sidIter])) {
                            RuntimeException re = new RuntimeException("Unable to startup the DB \"" + dbSids[sidIter] + "\"");
                            throw re;
                        }
                        ret = SQLUtilities.runSqlScript(oracleHomePath, sqlFilePath, dbUsers[sidIter], dbPasswds[sidIter], dbSids[sidIter]);
                    } catch (Exception e) {
                        buff = new StringBuffer(String.valueOf(e.getMessage()));
                        OLogger.debug(buff);

                        buff.append("\n");
                        buff.append("Failed to execute the sql script \"" + sqlFilePath + "\" on db instance \"" + dbSids[sidIter] + "\"");
                        RuntimeException rt = new RuntimeException(buff.toString(), e);
                        rt.setStackTrace(e.getStackTrace());
                        throw rt;
                    }
                }//end of if
            }
        }
    }

    public static void setFileEncodingValue(Transformer trans, String inFilePath) {
        if (trans == null) {
            return;
        }
        // The transformer's output encoding is set to the JVM default encoding. When none is
        // defined, the transformer keeps its own default.
        String defaultEncodingName = System.getProperty("file.encoding");
        if (defaultEncodingName != null && !defaultEncodingName.equals("")) {
            OLogger.printlnOnLog(OLogger.INFO, "Registered Encoding value is : " + defaultEncodingName + " for the file " + inFilePath);
            trans.setOutputProperty(OutputKeys.ENCODING, defaultEncodingName);
        } else {
            OLogger.printlnOnLog(OLogger.INFO, "Failed to get Encoding Value from machine before writing " + inFilePath);
        }
    }

    public static void performPatchApplicableProductPrereq(String oracleHomePath, PatchObject patchObject) throws PrereqFailedException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        OLogger.log(OLogger.FINE, "Running Prerequisite check \"CheckApplicableProduct\"...\n" + "");
        PrereqResult resObj = null;
        resObj = PrereqAPI.checkApplicableProduct(oracleHomePath, patchObject);
        OLogger.debug(new StringBuffer("OPatch checks if the patch is applicable on this home product type"));

        // Only FAILED and NOT_EXECUTED stop the patch. Any other status lets it proceed.
        if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            buff.append("Prerequisite check \"CheckApplicableProduct\" failed.\n");
            buff.append(resObj.toString());
            buff.append("\n");
            throw new PrereqFailedException(buff.toString());
        } else if (resObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            buff.append("Prerequisite check \"CheckApplicableProduct\" could not be executed.\n");
            buff.append(resObj.toString());
            buff.append("\n");
            throw new PrereqFailedException(buff.toString());
        }
    }


    //
    // remove backup,scratch folder under the patch storage directory
    //
    public static void cleanupPatchStorage(String oracleHomePath, String cookedPatchID) {
        StringBuffer backup = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID));
        backup.append(File.separator);
        // scratch is copied after the separator is added but before "backup", so both paths share
        // the storage prefix: <storage>/scratch and <storage>/backup.
        StringBuffer scratch = new StringBuffer(backup.toString());

        scratch.append("scratch");
        backup.append("backup");

        Path f = WrapperFactory.getNioServiceWrapper().getPath(scratch.toString());
        boolean debug = true;
        // Each directory is deleted only if it exists, and scratch is always handled before
        // backup.
        if (Files.exists(f)) {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(backup.toString());
        if (Files.exists(f)) {
            SystemCall.deleteRecurse(oracleHomePath, cookedPatchID, f, debug);
        }
    }


    /* Method to release the inventory lock if it is still held */
    public static void releaseInventory(IIPMRWServices rwServices) {
        // Release is attempted only while the lock is held. Otherwise the call does nothing.
        if (rwServices.isLocked()) {
            try {
                StringBuilder dBuff = new StringBuilder("N-Apply: release() the home");
                OLogger.debug(dBuff.toString());
                rwServices.release();
            } catch (Throwable t) {
                // Any Throwable, including an Error, is rethrown unchecked with the original stack
                // trace.
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
        }
    }

    /**
     * Helper methods for OPatch session routines.
     */
    /**
     * Returns null without locking when Rules.OUIRead_continue() is false, so callers must handle
     * a null result. Any failure while locking reaches the caller as an unchecked
     * RuntimeException.
     */
    public static IIPMRWServices lockInventory(String oracleHomePath)
    {
        StringBuilder buff = new StringBuilder(OPatchEnv.getBufferSize());
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("N-Apply: lock Oracle Home to get inventory.");
            OLogger.debug(buff.toString());
        }

        IIPMRWServices rwServices = null;
        if(Rules.OUIRead_continue())
        {
            //get IIPMRWServices which also locks the home.
            OLogger.log(OLogger.FINE, "Lock the home to access inventory.");
            try
            {
                rwServices = UtilSession.getRWServices(oracleHomePath);
            }
            catch(Throwable t)
            {
                // Wrapping keeps the cause's message and stack trace, so the log points at the
                // original failure rather than at this rethrow.
                RuntimeException e = new RuntimeException(t.getMessage(), t);
                e.setStackTrace(t.getStackTrace());
                throw e;
            }

            //locking failed
            if(!rwServices.isInventoryLoaded())
            {
                buff.setLength(0);//clean the buffer
                buff.append("NApply was not able to get an Inventory Session.");
                throw new RuntimeException(buff.toString());
            }
        }
        else if(OPatchEnv.isOPatchDebug())
        {
            buff.setLength(0); //clean the buffer
            buff.append("N-Apply: IOC Converted or OUIRead_continue = false, ");
            buff.append("No home locking, Inventory not created.");
            OLogger.debug(buff.toString());
        }

        return rwServices;
    }
    
    /**
     * Collects make actions in patch order, then component order, then action order. An action is
     * kept only if it is a MakeAction and Applicable, was applied OK, and applies to this home and
     * patch location. Returns an empty array, never null, when there are no patch objects or no
     * match.
     */
    public static MakeAction[] getIncludedMakeActions (String oracleHomePath,
        PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::getIncludedMakeAction()");
            OLogger.debug(buff);
        }
        
        ArrayList orderedList = new ArrayList();

        int size = (patchObjects != null) ? patchObjects.length : 0; 
        MakeAction [] includedMakeActions = new MakeAction[0];
        if(size == 0)
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0); //clean the buffer
                buff.append("PatchObject array is null or of size 0");
                OLogger.debug(buff);
            }
            return includedMakeActions;
        }
        ArrayList skipList = new ArrayList();
        for(int i=0; i<size; i++)
        {
            PatchObject patchObject = patchObjects[i];
            String patchLoc = patchObject.getPatchLocation();
            PatchComponent [] pcs = patchObject.getIncludedPatchComponents();
            for(int j=0; j<pcs.length; j++)
            {
                PatchComponent pc = pcs[j];
                PatchAction [] pas = patchObject.getPatchActionsForComponent(pc);
                for(int k=0; k<pas.length; k++)
                {
                    PatchAction pa = pas[k];
                    if(pa instanceof MakeAction &&
                       pa instanceof Applicable &&
                       pa.isAppliedOK())
                    {
                        MakeAction ma = (MakeAction)pa;
                        if(ma.applicable(oracleHomePath, patchLoc))
                        {
                            // Duplicates are found with contains(), which uses equals(). Only the
                            // first occurrence keeps its position, and later copies are only
                            // listed in the log message.
                            if(!orderedList.contains(ma))
                            {
                                orderedList.add(ma);
                            }
                            else
                            {
                                skipList.add(ma);
                            }
                        }
                    }
                }
            }
        }

        size = orderedList.size();
        includedMakeActions = new MakeAction[size];
        for(int i=0 ; i<size ; i++)
        {
            Object obj = orderedList.get(i);
            if(!(obj instanceof MakeAction))
            {
                buff.setLength(0);
                buff.append("MergedPatchObject::getIncludedMakeActions() :");
                buff.append("failed to retrieve MakeAction.");
                throw new RuntimeException(buff.toString());
            }

            includedMakeActions[i] = (MakeAction)obj;
        }

        if(skipList.size() > 0)
        {
            StringBuffer msg = new StringBuffer(OPatchEnv.getBufferSize());
            msg.append("The following re-links will ");
            msg.append("eventually be skipped because they are duplicates: ");
            for(int i=0; i<skipList.size(); i++)
            {
                Object obj = skipList.get(i);
                if(obj instanceof MakeAction)
                {
                    MakeAction ma = (MakeAction)obj;
                    // Each target is followed by ", ", so the logged list ends with a trailing
                    // separator.
                    msg.append(ma.getMakeTarget()).append(", ");
                }
            }
            OLogger.printlnOnLog(msg.toString());
        }

        return includedMakeActions;
    }

    /**
     * Verifies the result of applying the patch actions, namely copy, archive,
     * jar, delete-jar and plugin actions.
     */
    public static boolean verifyPatchAction (String oracleHomePath,
        String patchLoc, ArrayList copyActionToVerify,
        ArrayList jarActionToVerify, ArrayList arActionToVerify,
        ArrayList pluginActionToVerify, ArrayList makeActionToVerify,
        ArrayList deleteJarActionToVerify, IIPMReadServices readServices)
        throws IOException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        // keep all fail cases and report one by one
        ArrayList failAction = new ArrayList();
        int size = copyActionToVerify.size();
        if(size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying copy files.");
            OLogger.printlnOnLog("   verifying "+size+" copy files.");
            for(int i=0; i<size; i++)
            {
                CopyAction ca = (CopyAction)copyActionToVerify.get(i);
                boolean ok = ca.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    failAction.add(ca);
                }
            }
        } 
        
        size = jarActionToVerify.size();
        // The helper runs even when no jar actions are queued. An action whose class name is
        // missing from the result map is not counted as a failure; only an explicit FALSE is.
        HashMap result = JarActionHelper.verify (oracleHomePath, patchLoc);
        if(size > 0)
        {
            for(int i=0; i<jarActionToVerify.size(); i++)
            {
                JarAction ja = (JarAction)jarActionToVerify.get(i);
                buff.setLength(0); //clear the buffer
                buff.append("Verifying Jar Action: ");
                buff.append(ja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());
                Boolean rs = (Boolean)result.get(ja.getClassName());
                if(rs != null && (rs).booleanValue() == false)
                {
                    failAction.add(ja);
                }
            }
        }

        size = deleteJarActionToVerify.size();
        // Delete-jar results come from a second call to the same helper, looked up by class name
        // in the same way.
        HashMap deleteJarResult = JarActionHelper.verify (oracleHomePath, patchLoc);
        if(size > 0)
        {
            for(int i=0; i<deleteJarActionToVerify.size(); i++)
            {
                DeleteJarAction dja = (DeleteJarAction)deleteJarActionToVerify.get(i);
                buff.setLength(0); //clear the buffer
                buff.append("Verifying Delete Jar Action: ");
                buff.append(dja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());
                Boolean rs = (Boolean)deleteJarResult.get(dja.getClassName());
                if(rs != null && (rs).booleanValue() == false)
                {
                    failAction.add(dja);
                }
            }
        }

        size = arActionToVerify.size();
        if(size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying archive files.");
            OLogger.printlnOnLog("   verifying "+size+" archive files.");
            // if the archive file is the same,
            // combine all targets together,
            // so that it will participate in size
            // check as one verify overhead.
            HashMap archives = new HashMap();
            // Actions on the same archive path are clubbed into the first one seen for that path,
            // so they share one size check. The next loop still verifies every action in the
            // original list.
            for(int i=0; i<arActionToVerify.size(); i++)
            {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                String archive = aa.getRelativeArchivePath();
                if(archives.containsKey(archive))
                {
                    ArchiveAction a = (ArchiveAction)archives.get(archive);
                    a.club(aa);
                }
                else
                {
                    archives.put(archive, aa);
                }
            }
            
            for(int i=0; i<arActionToVerify.size(); i++)
            {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                boolean ok = aa.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    long arSizeDiff = aa.getSizeDiff();
                    boolean needToRecord = true;
                    // A failed archive verify with a size difference of exactly 4, on one of the
                    // listed platform IDs, is reported to the user but not recorded as a failure.
                    if (arSizeDiff == 4)
                    {
                        int currentPlatformValue = PatchObjectUtil.getARU_ID(
                            oracleHomePath,
                            readServices);
                        // platforms with a known 'ar' size difference issue
                        if (currentPlatformValue == 23
                            || currentPlatformValue == 173
                            || currentPlatformValue == 267)
                        {
                            String msg =
                                "Verification of 'ar' actions failed. This is a known issue for this platform. "
                                + "Please check the note 353150.1 "
                                + "on \"https://myoraclesupport.oracle.com\" for further information.";
                            OLogger.printlnOnLogAndVerbose(msg);
                            needToRecord = false;
                        }
                    }
                    // The size difference is cleared after every failed verify, whether or not it
                    // is recorded.
                    aa.setSizeDiff(0L);
                    if (needToRecord)
                    {
                        failAction.add(aa);
                    }
                }
            }
        }
        
        size = pluginActionToVerify.size();
        if (size > 0)
        {
            OLogger.log(OLogger.FINE, "\n   verifying plugin actions.");
            OLogger.printlnOnLog("   verifying "+size+" plugin actions.");
            for(int i=0; i<pluginActionToVerify.size(); i++)
            {
                Verifiable va = (Verifiable)pluginActionToVerify.get(i);
                boolean ok = va.verify(oracleHomePath, patchLoc);
                if(!ok)
                {
                    failAction.add(va);
                }
            }
        }

        // make action does not need verification

        size = failAction.size();
        int nCopyFail = 0;
        int nJarFail = 0;
        int nArchiveFail = 0;
        int nPluginFail = 0;
        if(size > 0 )
        {
            // The instanceof checks run in order, so an object matching several types is counted
            // only once, under the first match. Any recorded failure still makes the method return
            // false, even if it matches none of these types.
            for(int i=0; i<size; i++)
            {
                Object obj = failAction.get(i);
                if(obj instanceof CopyAction)
                {
                    nCopyFail++;
                }
                else if(obj instanceof JarAction)
                {
                    nJarFail++;
                }
                else if(obj instanceof ArchiveAction)
                {
                    nArchiveFail++;
                }
                else if(obj instanceof Verifiable)
                {
                    nPluginFail++;
                }
            }
        }

        // clean up patch storage verify directory
        cleanupPatchStorageVerify(oracleHomePath, nJarFail, nArchiveFail);

        if(size > 0)
        {
            if(nCopyFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nCopyFail);
                buff.append(" copy files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nJarFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nJarFail);
                buff.append(" jar files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nArchiveFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nArchiveFail);
                buff.append(" archive files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            if(nPluginFail > 0)
            {
                buff.setLength(0); //clear the buffer
                buff.append("There are ");
                buff.append(nPluginFail);
                buff.append(" plugin actions that are not performed properly.");
                OLogger.log(OLogger.SEVERE, buff.toString());
            }
            return false;
        }

        return true;
    }
    
    /**
     * To remove the patch storage verification directory
     * 
     * @param oracleHomePath
     * @param nJarFail
     * @param nArchiveFail
     */
    private static void cleanupPatchStorageVerify(String oracleHomePath,  int nJarFail, int nArchiveFail)
    {
    	// Jar and archive cleanups sit in separate try blocks, so an error in the first does not
    	// skip the second. All errors are swallowed.
    	StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    	
    	// JAR-Verify folder  	
    	try{
            if(nJarFail==0){
            	String cleanDir =  OPatchEnv.getPatchStorageVerifyDirectoryPathForJar(oracleHomePath);
            	String verifyDir = "verify";
            	Path dirToDelete = WrapperFactory.getNioServiceWrapper().getPath(cleanDir);
            	buff.append("Cleaning up \"").append(dirToDelete).append("\" under \"").append(oracleHomePath).append("\", \"").append(verifyDir).append("\".");
        		OLogger.log(OLogger.FINE, buff.toString());
             	SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
    	}catch (Throwable e){
    		//execute silently and continue
    	}  
    	// Archive-Verify folder
    	try{
            if(nArchiveFail==0){
            	String cleanDir =  OPatchEnv.getPatchStorageVerifyDirectoryPathForArchive(oracleHomePath);
            	String verifyDir = "verify";
            	Path dirToDelete = WrapperFactory.getNioServiceWrapper().getPath(cleanDir);
            	buff.setLength(0);
            	buff.append("Cleaning up \"").append(dirToDelete).append("\" under \"").append(oracleHomePath).append("\", \"").append(verifyDir).append("\".");
        		OLogger.log(OLogger.FINE, buff.toString());
             	SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
    	}catch (Throwable e){
    		//execute silently and continue
    	}  
    }

    /**
     * Lists a description of every non-rollbackable action and asks whether to continue,
     * defaulting to no. Unless the user agrees, it throws a RuntimeException carrying the
     * localized OUI-67164 text.
     */
    static void promptUserForNonRollbackableActions (String oracleHomePath,
        String patchID, String cookedPatchID, String caller,
        Rollbackable[] nonRollbackableActions) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff
                .append("OPatchSessionHelper::promptUserForNonRollbackableActions().");
            OLogger.debug(buff);
        }

        buff.setLength(0);
        for (int i = 0; i < nonRollbackableActions.length; i++)
        {
            Object obj = nonRollbackableActions[i];
            if (obj instanceof Rollbackable)
            {
                Rollbackable ra = (Rollbackable)obj;
                // only patch actions have owning components.
                String owningComp = "";
                // Only patch actions have an owning component; other actions are described with an
                // empty one.
                if (obj instanceof PatchAction)
                {
                    PatchAction pa = (PatchAction)obj;
                    owningComp = pa.getOwningComponentDesc();
                }
                String desc =
                    ra.getRollbackableDesc(oracleHomePath, owningComp);
                buff.append(desc);
                buff.append("\n");
            }
        }

        // warn the user and ask whether to proceed
        OLogger
            .println("\n--------------------------------------------------------------------------------");
        OLogger.warn("OUI-67088",
            new Object[] { caller, patchID, buff.toString() });
        String errorMessage =
            OLogger.getString("OUI-67164",
                new Object[] { caller, patchID, buff.toString() });

        boolean ignoreBackupError =
            OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError)
            throw new RuntimeException(errorMessage);
    }

    /**
     * Same flow as the rollback prompt, using OUI-67084 and OUI-67163. Each description is built
     * from the cooked patch ID.
     */
    static void promptUserForNonRestorableActions (String oracleHomePath,
        String patchID, String cookedPatchID, String caller,
        Restorable[] nonRestorableActions) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::promptUserForNonRestorableActions.");
            OLogger.debug(buff);
        }
        
        buff.setLength(0);
        for (int i = 0; i < nonRestorableActions.length; i++)
        {
            Object obj = nonRestorableActions[i];
            if (obj instanceof Restorable)
            {
                Restorable ra = (Restorable)obj;
                String desc =
                    ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                buff.append(desc);
                buff.append("\n");
            }

        }
        OLogger.warn("OUI-67084",
            new Object[] { caller, patchID, buff.toString() });
        String errorMessage =
            OLogger.getString("OUI-67163",
                new Object[] { caller, patchID, buff.toString() });
        
        boolean ignoreBackupError =
            OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError)
            throw new RuntimeException(errorMessage);
    }

    /**
     * Throws on a null array or at the first null element, naming its index. An empty array
     * passes.
     */
    public static void checkArrayForNull (String arrayType, Object[] array)
        throws NullPointerException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("Array of ");
        buff.append(arrayType);
        
        if (array == null)
        {
            buff.append(" is null");
            throw new NullPointerException(buff.toString());
        }
        
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == null)
            {
                buff.append(" has a null element at index ");
                buff.append(i);
                throw new NullPointerException(buff.toString());
            }
        }
    }

    public static void createMPFinal (String oracleHomePath,
        String cookedPatchID, PatchObject[] patchObjects) throws IOException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        
        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("createMPFinal()");
            OLogger.debug(buff);
        }

        // An empty array or a null or blank cooked ID is reported as an IOException, the checked
        // type callers of this method already handle.
        if(patchObjects.length == 0 ||
           cookedPatchID == null || cookedPatchID.equals(""))
        {
            buff.setLength(0);
            buff.append("createMPFinal: null or blank cooked patch ID.");
            OLogger.debug(buff);
            throw new IOException(buff.toString());
        }

        try
        {
            checkArrayForNull("PatchObject", patchObjects);
        }
        catch(NullPointerException e)
        {
            // The null-element NullPointerException is converted to an IOException, keeping its
            // message and stack trace.
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        boolean createRacFile = OPatchEnv.isCreateRacFile();
        // With RAC file creation off, nothing is generated. The notice is printed only when the
        // home's patching model code is not 2.
        if(!createRacFile)
        {
            int homePatchingModel = 
                PatchingModel.returnModelCode(oracleHomePath);
            if(homePatchingModel != 2)
            {
                buff.setLength(0); 
                buff.append("Users request no RAC file generation.");
                buff.append("  Do not create MP files.");
                OLogger.println(buff.toString());
            }
            return;
        }
        
        try
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0);
                buff.append(" generating merged make commands for ");
                buff.append(cookedPatchID);
                OLogger.debug(buff);
            }
            RacFileCreator.mergeMakeActions(oracleHomePath,
                cookedPatchID, patchObjects);
        }
        catch(IOException e) 
        {
            if(OPatchEnv.isOPatchDebug())
            {
                buff.setLength(0);
                buff.append("createMPFinal() failed to generate ");
                buff.append("final make file: ").append(e.getMessage());
                OLogger.debug(buff);
            }
            // The IOException is rethrown unchanged after the debug message.
            throw e; 
        }
    }

    /**
     * No-op for a null or empty location. Every exception is swallowed, so cleanup never aborts
     * the caller.
     */
    public static void cleanupPatchUnzipArea()
    {
        try
        {
            String path = OPatchEnv.getPatchUnzipLocation();
            if(path == null || path.equals("")) return;
            
            if(OPatchEnv.isOPatchDebug())
            {
                StringBuffer buff = new StringBuffer("Cleaning up the ");
                buff.append("directory : \"");
                buff.append(path).append("\"...");
                OLogger.debug(buff);
            }
            
            deleteRecurse(path);
        }
        catch (Exception e) {}
    }

    public static void cleanupUnzipActionArea()
    {
        try
        {
            String path = OPatchEnv.getUnzipActionLocation();
            if(path == null || path.equals("")) return;
            
            if(OPatchEnv.isOPatchDebug())
            {
                StringBuffer buff = new StringBuffer("Cleaning up the ");
                buff.append("directory : \"");
                buff.append(path).append("\"...");
                OLogger.debug(buff);
            }
            
            deleteRecurse(path);
        }
        catch (Exception e) {}
    }

    /**
     * Deletes a file or a directory tree, but only for paths that match the guard below. In report
     * mode nothing is removed, yet file deletions are still logged as done.
     */
    public static void deleteRecurse (String pathToBeDeleted)
    {
    	// You can delete only the patch staging patch_storage directory
    	// It is very dangerous to delete anything else
    	if (pathToBeDeleted==null || pathToBeDeleted.length()==0 || pathToBeDeleted.equals("")
    			|| !pathToBeDeleted.matches("(.*).patch_storage(.*)")) {
    		OLogger.printlnOnLogAndVerbose(" Cannot delete as either pathToBeDeleted is empty or it does not contain .patch_storage :" + pathToBeDeleted);
    		return;
    	}

        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();
        
        Path fpToBeDeleted =  WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);
        
        // A missing path is silently ignored, which lets repeated cleanups run without error.
        if (!Files.exists(fpToBeDeleted))
            return;

        if (!Files.isDirectory(fpToBeDeleted))
        {
            // file to delete.
            if (!OPatchEnv.isReport())
            {
            	try {
            		Files.deleteIfExists(fpToBeDeleted);
            	} catch ( IOException ex) {
            		ok = false;
            	}
            }

            if(!ok)
            {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted 
                            + "\" could not be deleted");
            }
            else
            {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted
                            + "\"");
            }
            return;
        }


        if (Files.isDirectory(fpToBeDeleted))
        {
        	try (DirectoryStream<Path> stream =  Files.newDirectoryStream(fpToBeDeleted)) {
				 for (Path lfiles : stream) {
					// Child paths are built from the parent path, so they keep the patch_storage
					// part and pass the guard on recursion.
					tmpSb = new StringBuffer(fpToBeDeleted.toString());
					tmpSb.append(File.separator).append(lfiles.getFileName().toString());
					deleteRecurse(tmpSb.toString());
			     }
			} catch (IOException e) {
				// A listing failure is only logged. Deleting the directory is still attempted, and
				// it fails while the directory has entries left.
				OLogger.debug(e.getMessage());
			}
        	
        	if (!OPatchEnv.isReport())
            {
            	try {
            		// Files.deleteIfExists throws for a non-empty directory, so any child that
            		// failed to delete makes this report FAILURE.
            		Files.deleteIfExists(fpToBeDeleted);
            	} catch ( IOException ex) {
            		ok = false;
            	}
            }

            if(!ok)
            {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted 
                            + "\" could not be deleted (FAILURE)");
            }
            
            return;
        }
    }



  // Deletes the given path recursively; the root directory itself is kept and
  // directories whose name is in the filter are left untouched.
  public static void emptyDirectory(String pathToBeDeleted, boolean isRoot, List filter)
  {
    boolean ok = true;

    StringBuffer tmpSb = new StringBuffer();

    Path fpToBeDeleted =  WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

    // A missing path is not an error; the call returns without logging.
    if (!Files.exists(fpToBeDeleted))
    {
      return;
    }

    // A plain file is deleted even when isRoot is true, so the root flag only keeps directories.
    if (!Files.isDirectory(fpToBeDeleted))
    {
      try
      {
        Files.deleteIfExists(fpToBeDeleted);
      }
      catch (IOException e)
      {
        ok = false;
      }
      if (!ok)
      {
        OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
      }
      else
      {
        OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
      }
    }
    else if (Files.isDirectory(fpToBeDeleted))
    {
      if (filter.contains(fpToBeDeleted.getFileName().toString()))
      {
        return;
      }
      else
      {
        try(DirectoryStream< Path> stream = Files.newDirectoryStream(fpToBeDeleted)) {
          for (final Path entry : stream)
          {
            // The child path is the parent string, a separator and the entry name, so "/a/b" and
            // "c" give "/a/b/c". Children are always passed with isRoot false, so only the top
            // call keeps its directory.
            tmpSb = new StringBuffer(fpToBeDeleted.toString());
            tmpSb.append(File.separator);
            tmpSb.append(entry.getFileName().toString());
            emptyDirectory(tmpSb.toString(), false, filter);
          }
        }
        catch (IOException e)
        {
          // A listing failure is only logged at debug level and does not set ok. A non-root
          // directory is still deleted below, which fails if entries remain.
          OLogger.debug(e.getMessage());
        }
        // A directory that still holds a filtered subdirectory or an undeletable entry is not
        // empty, so this delete throws and the failure message below is logged.
        if (!isRoot)
        {
          try
          {
            Files.deleteIfExists(fpToBeDeleted);
          }
          catch (IOException e)
          {
            ok = false;
          }
        }
        if (!ok)
        {
          OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted
              + "\" could not be deleted (FAILURE)");
        }
      }
    }
  }

  /**
   * Checks run in a fixed order and the first failing one throws PrereqFailedException. Each run
   * check adds its result to the session report before the result is tested. An empty patch array
   * runs the checks with empty input.
   */
  public static void runRollbackPrereqs(String oracleHomePath, PatchObject[] rbPatchObjects) throws PrereqFailedException
  {
    PrereqFailedException pe;
    PrereqResult chkRes;
    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

    // rbOneOffs keeps the index order of rbPatchObjects and is reused by the input, hot patch and
    // superset checks.
    OneOffEntry[] rbOneOffs = new OneOffEntry[rbPatchObjects.length];
    for (int i = 0; i < rbPatchObjects.length; i++) {
      rbOneOffs[i] = rbPatchObjects[i].toOneOffEntry(oracleHomePath);
    }

    OLogger.printlnOnLog("\nRunning prerequisite checks...");

    if (Rules.SystemWrite_continue()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
      chkRes = PrereqAPI.checkForInputValues(oracleHomePath, rbOneOffs);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, chkRes);
      // NOT_EXECUTED counts as a failure here and in every later check except the minimum OPatch
      // version check.
      if (chkRes.getResult() == ExecuteStatus.NOT_EXECUTED || chkRes.getResult() == ExecuteStatus.FAILED) {
        // The error code is stored in the state manager before throwing so it outlives the
        // exception.
        OPatchStateManagerFactory.getInstance().setErrorCode(35);
        buff.append("Prerequisite check \"CheckForInputValues\" failed.");
        buff.append(chkRes.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckForInputValues\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
      }
    }

    // This check sets no error code on failure, and a SKIP result lets the rollback continue.
    if(!OPatchEnv.isCASFlow() && OPatchEnv.isDBHome(oracleHomePath) && !OPatchEnv.isNextGenHome()
          && (Rules.OUIRead_continue() || Rules.SystemWrite_continue())) {
       PrereqResult opatchCompatible = PrereqAPI.checkOPatchCompatibleAgainstOH(oracleHomePath, Arrays.asList(rbPatchObjects));
       OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_OPATCH_OH_COMPATIBLE, opatchCompatible);
       if (opatchCompatible.getResult() == ExecuteStatus.NOT_EXECUTED || opatchCompatible.getResult() == ExecuteStatus.FAILED) {
                // This replaces buff with a new buffer; later checks clear it with setLength(0)
                // instead.
                buff = new StringBuffer(
                        "\nPre-requiste \"checkOPatchCompatibleAgainstOH\" failed.");
                buff.append(opatchCompatible.toString());
                OLogger.println(buff.toString());
                pe = new PrereqFailedException(
                        "Prereq checkOPatchCompatibleAgainstOH failed.");
                throw pe;
       }
       else if (opatchCompatible.getResult() == ExecuteStatus.SKIP) {
           OLogger.log(OLogger.FINE, "NRollback : checkOPatchCompatibleAgainstOH SKIPPED");
       }
       else {
           OLogger.log(OLogger.FINE, "NRollback : OPatch is Compatible");
           
       }
    }

    // checkDBInstanceUp for online rollback of hot patches
    if (Rules.SystemWrite_continue() && OPatchSessionHelper.hasHotPatch(new PrereqSet(rbOneOffs)) && OPatchEnv.isOnline()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
      chkRes = PrereqAPI.checkDBInstanceUp(oracleHomePath, false);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP, chkRes);
      if (chkRes.getResult() == ExecuteStatus.NOT_EXECUTED || chkRes.getResult() == ExecuteStatus.FAILED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(36);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckDBInstanceUp\" failed.");
        buff.append(chkRes.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckDBInstanceUp\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
      }
    }

    if (Rules.SystemWrite_continue()) {
      // check system cmd
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");
      // One result is reported per patch, and the first failing patch stops the loop, so later
      // patches are not checked.
      for (int i = 0; i < rbPatchObjects.length; i++) {
        PrereqResult sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHomePath,
          rbPatchObjects[i].toOneOffEntry(oracleHomePath), rbPatchObjects[i].getExecutables(oracleHomePath));
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, sysCmdRes);
        if (sysCmdRes.getResult() == ExecuteStatus.NOT_EXECUTED || sysCmdRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(37);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
          buff.append(sysCmdRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "All the required system commands are present.");
        }
      }
    }

    // checkActiveFilesAndExecutables
    // skipped for a DB home in consolidation phase 1
    if (Rules.SystemWrite_continue() && !OPatchEnv.isCASFlow() && !OPatchEnv.isOPATCH_NO_FUSER() && !OPatchEnv.isOhInstanceUp() &&
         !(OPatchEnv.isDBHome(oracleHomePath) && OPatchEnv.isCASFlow() && OPatchEnv.isCASPhase1())) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
      for (int i = 0; i < rbPatchObjects.length; i++) {
        PrereqResult activeFilesRes = null;
        // Patches flagged to skip this check add no result to the report.
        if(rbPatchObjects[i].isSkipActiveFilesCheck()) {
            buff.setLength(0);
            buff.append(rbPatchObjects[i].getPatchID());
            buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
            OLogger.debug(buff);
            continue;
        }

        activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, rbPatchObjects[i]);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, activeFilesRes);

        if (activeFilesRes.getResult() == ExecuteStatus.NOT_EXECUTED || activeFilesRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(41);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
          buff.append(activeFilesRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "None of the executables are active.");
        }
      }
    }
    // checkRollbackSid

    if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\"...");

      // set the local node for a non-local home
      if(!OPatchEnv.isLocal()) {
          IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
          Rac.RacType tempRacType = OPatchExternalFactory.getRac(oracleHomePath)
                  .getInstance(readServices);
          OPatchEnv.setLocalNode(tempRacType.getLocalNode());
      }
      String[] dbSids = OPatchEnv.getDBSIDs();
      String[] dbNodes = OPatchEnv.getDBNodes();
      String localNode = OPatchEnv.getLocalNode();
      HashSet sidInfo = new HashSet();

      // Both arrays must be present, and dbNodes is read at the same index as dbSids, so it must
      // be at least as long. The set drops duplicate SIDs.
      for(int i = 0; dbSids != null && dbNodes != null && i < dbSids.length; i++)
      {
          if(dbNodes[i].equals(localNode) ||
             dbNodes[i].equals("")) // database record without a node
          {
              sidInfo.add(dbSids[i]);
          }
      }

      boolean isWarn = false;
      for (int i = 0; i < rbPatchObjects.length; i++)
      {
          // Only online patches, or runs with SQL execution enabled, get the SID check.
          if (OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch())
          {
              // The stored subset value is cleared before each patch so that a value left by an
              // earlier patch cannot raise a warning for this one.
              OPatchEnv.setSIDSubsetValue("");
              PrereqResult sidCheck = PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
              OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACK_SID, sidCheck);
              if (sidCheck.getResult() == ExecuteStatus.FAILED || sidCheck.getResult() == ExecuteStatus.NOT_EXECUTED)
              {
                  buff.setLength(0);
                  buff.append("Prerequisite check \"CheckRollbackSid\" failed.\n");
                  buff.append("\n");
                  buff.append("PatchID: ");
                  buff.append(rbPatchObjects[i].getPatchID());
                  buff.append("\n");
                  buff.append(sidCheck.toString());
                  OLogger.println(buff.toString());
                  pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                  throw pe;
              }

              // A non-empty value after a passing check means some SIDs need attention; the patch
              // then gets a warning instead of a failure.
              String sidSubset = OPatchEnv.getSIDSubsetValue();
              if(!sidSubset.equals(""))
              {
                  OLogger.println("");
                  OLogger.println("PatchID: " + rbPatchObjects[i].getPatchID());
                  if(rbPatchObjects[i].isOnlinePatch())
                  {
                      OLogger.warn("OUI-67287", new Object[] { sidSubset });
                      isWarn = true;
                  }
                  else
                  {
                      OLogger.warn("OUI-67264", new Object[] { sidSubset });
                      isWarn = true;
                  }
              }
          }
      }

      // All warnings are collected first so the user is asked only once. With force the prompt
      // defaults to yes, otherwise to no.
      if (isWarn)
      {
          boolean yesNo = false;

          if(OPatchEnv.isForce())
          {
              yesNo = OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer(""));
          }
          else
          {
              yesNo = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer(""));
          }

          if (!yesNo) {
              // A refusal throws without setting an error code.
              pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed as per user request");
              throw pe;
          }

          OPatchEnv.setSIDSubsetValue(""); // reset the stored value
      }
    }

    if (Rules.OUIRead_continue()) {
      // checkRollbackable
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackable\" ...");

      PrereqResult fAppsResObj = null;

     //Handling for FusionApps ...
      fAppsResObj = PrereqAPI.checkRollbackableForFusionApps(oracleHomePath, rbPatchObjects);
      if (fAppsResObj.getResult() == ExecuteStatus.FAILED || fAppsResObj.getResult() == ExecuteStatus.NOT_EXECUTED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(43);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
        buff.append(fAppsResObj.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("\nPrerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "All the input rollback patches can be rolled back together.");
        //Build the jar action trees, then perform the rollbackable prereq check ...
        for(PatchObject patchObject : rbPatchObjects)
        {
            // Every patch gets its jar action tree before checkRollbackable runs over the whole
            // array.
            constructJarActionTree(patchObject, oracleHomePath);
        }

        PrereqResult applicableRes =
                PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACKABLE, applicableRes);
        if (applicableRes.getResult() == ExecuteStatus.NOT_EXECUTED || applicableRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(43);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckRollbackable\" failed.\n");
          buff.append("Possible causes are:\n");
          buff.append(" The patch can not be rolled back \n");
          buff.append(" No read or write permission to ORACLE_HOME/.patch _storage \n");
          buff.append(" The ORACLE_HOME/.patch_storage file may have been removed.");
          buff.append(applicableRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckRollbackable\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
          // all clean, proceed
        }
      }
    }


    if (Rules.OUIRead_continue()) {
      // checkPatchRollbackDependents
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchRollbackDependents\" ...");

      // Dependents are checked against the full set of IDs at once, so patches being rolled back
      // together are judged as one group.
      String[] oneOffIDs = new String[rbPatchObjects.length];
      for (int i = 0; i < rbPatchObjects.length; i++) {
        oneOffIDs[i] = rbPatchObjects[i].getPatchID();
      }
      PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, result);
      if (result.getResult() == ExecuteStatus.NOT_EXECUTED || result.getResult() == ExecuteStatus.FAILED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(43);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
        buff.append(result.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
      }

      int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
      // The superset check runs only for model code 2, and its result is not added to the report.
      if (patchingModel == 2)
      {
        // CheckPatchSupersetRollbacks
        result = PrereqAPI.checkSupersetRollbacks(oracleHomePath, rbOneOffs);

        if (result.getResult() == ExecuteStatus.NOT_EXECUTED || result.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(43);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
          buff.append(result.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "There are no superset - subset combinations to be rolled back.");
        }
      }

    }

    //check minimum opatch version
    OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
    // This check runs whatever the rules say, and only FAILED stops the rollback; NOT_EXECUTED
    // passes.
    PrereqResult pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);
    if (pr.getResult() == ExecuteStatus.FAILED) {
      OPatchStateManagerFactory.getInstance().setErrorCode(31);
      buff.setLength(0);
      buff.append("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
      buff.append(pr.toString());
      OLogger.println(buff.toString());
      throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
    }
    else {
      OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
    }

    //check if need to start OOP
    if (!OPatchEnv.isOPatchSDKMode()
            && OLogger.isOPatchCmdLineMode()
            && OPatchEnv.getOOPStatus()
            && !OPatchEnv.isRestarted()
            && !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {

        try {
            // Console output is turned on first so the launch banner reaches the console.
            OLogger.enableConsoleOutput();
            OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");
            if(OPatchEnv.getOOPStartMode().equals("OOP_cmd")){
                OLogger.printlnOnLog(OLogger.INFO, "Rollback:Lanching oop by -oop option");
                OLogger.printlnOnConsole("Start OOP by -oop cmd.");
            }
            else if(OPatchEnv.getOOPStartMode().equals("OOP_prereq")){
                OLogger.printlnOnConsole("Start OOP by Prereq process.");
            }
            OLogger.printlnOnConsole("Launch OOP...\n");

            OPatchOOPHelper.launchOOP();
        } catch (IOException e) {
            throw new PrereqFailedException("Errors occured while launching OOP.", e);
        } catch (OPatchRestartException e) {
            // A restart request reruns OPatch from the temporary homes with the original
            // arguments, then exits this process with status 0. Nothing after this call runs in
            // the current process.
            try {
                OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(),
                        e.getTempOpatchHome(),
                        e.getTempJavaHome(),
                        Arrays.asList(OPatchOOPHelper.getArgs()));
                OPatch.exit(0);
            } catch (IOException e1) {
                // Launch and restart I/O errors are both rethrown as PrereqFailedException so
                // callers handle only that type.
                throw new PrereqFailedException("Errors occured while launching OOP.", e1);
            }
        }
    }
  }


    /**
     * Static helpers for session checks: the SID comparison done before an apply, and the chain of
     * prerequisite checks run before auto-rolling back patches.
     */
    /**
     * Builds one warning line per online patch that is already installed and whose recorded SIDs
     * differ from the SIDs of this node. Returns an empty string when nothing differs or when the
     * online property file yields no properties.
     */
    private static String checkIfSidAdditionForOnlinePatches(PatchObject[] apPatchObjects, HashSet sidInfo,
                                                            OneOffEntry[] oneoffs, String oracleHomePath)
    {
        // contains the warning message
        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());

        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String invokeUtil = "enableOnlinePatch";

        Properties onlineProp = getOnlinePropertyFromFile(oracleHomePath);

        if(onlineProp == null)
        {
            return consMessage.toString();
        }

        for(int i = 0; i < apPatchObjects.length; i++)
        {
            if(apPatchObjects[i].isOnlinePatch())
            {
                // A check to compare each patch object to the installed oneoff list.
                for(int j = 0; (oneoffs != null) && (j < oneoffs.length); j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String patchID = apPatchObjects[i].getPatchID();
                        StringBuffer sidKey = new StringBuffer(patchID);
                        sidKey.append("_ONLINE_SID");

                        // Get the SIDS.
                        String appliedSid = onlineProp.getProperty(sidKey.toString());

                        if(appliedSid == null)
                        {
                            appliedSid = "";
                        }

                        HashSet applySet = new HashSet();

                        if(appliedSid != null)
                        {
                            // StringTokenizer skips empty tokens, so "a,,b" gives {a, b} and ""
                            // gives an empty set.
                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");

                            while(strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }
                        }

                        // An empty local SID set means no SIDs belong to this node, so no
                        // comparison is made and no warning is added.
                        if((sidInfo.size() != 0))
                        {
                            // Set equality ignores order and duplicates, so a recorded "db2,db1"
                            // matches local {db1, db2}, while a recorded "db1" does not.
                            if(!sidInfo.equals(applySet))
                            {
                                // A patch with no recorded SIDs is never reported here, unlike the
                                // SQL check, which also warns on an empty recorded list.
                                if(applySet.size() != 0)
                                {
                                    // Value will not be "" in the applySet
                                    buff.setLength(0);
                                    buff.append(OLogger.getString("OUI-67288",
                                                                  new Object[] {
                                                                  apPatchObjects[i].getPatchID(), appliedSid,
                                                                  invokeUtil }));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        return consMessage.toString();
    }

    /**
     * Same comparison for installed patches with SQL actions, using each patch's own SQL property
     * file. Returns an empty string when SQL is not being run.
     */
    private static String checkIfSidAdditionForSqlPatches(PatchObject[] apPatchObjects, HashSet sidInfo,
                                                          OneOffEntry[] oneoffs, String oracleHomePath)
    {
        // contains the warning message
        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());

        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String invokeUtil = "applySql";

        if(!OPatchEnv.isRunSql())
        {
            return consMessage.toString();
        }

        for(int i = 0; i < apPatchObjects.length; i++)
        {
            if(apPatchObjects[i].isSqlRelatedActions())
            {
                // A check to compare each patch object to the installed oneoff list.
                for(int j = 0; (oneoffs != null) && (j < oneoffs.length); j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String sqlPropertyFile =
                            OPatchEnv.getSqlPropertyFilePath(oracleHomePath, apPatchObjects[i].getCookedPatchID());

                        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile);

                        // A missing or unreadable property file skips only this installed entry;
                        // the scan goes on with the next one.
                        if(!Files.exists(f) || !Files.isReadable(f))
                        {
                            continue;
                        }

                        Properties p = getSqlPropertyFromFile(oracleHomePath, apPatchObjects[i].getCookedPatchID());

                        if(p == null)
                        {
                            // A null property set ends the scan of installed entries for this
                            // patch, not just this entry.
                            break;
                        }

                        // Boolean.valueOf(null) is false, so a file without RUNSQL is never
                        // compared.
                        boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL"));

                        if(sqlpropValue)
                        {
                            String appliedSid = p.getProperty("SID");

                            if(appliedSid == null)
                            {
                                appliedSid = "";
                            }

                            HashSet applySet = new HashSet();

                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");

                            while(strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }

                            if((sidInfo.size() != 0))
                            {
                                if(!sidInfo.equals(applySet))
                                {
                                    buff.setLength(0);
                                    buff.append(OLogger.getString("OUI-67288",
                                                                  new Object[] {
                                                                  apPatchObjects[i].getPatchID(), appliedSid,
                                                                  invokeUtil }));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        return consMessage.toString();
    }

    /**
     * Compares the SIDs of this node with the SIDs recorded for installed patches. Any difference
     * stops the operation with a RuntimeException carrying every warning line.
     */
    public static void checkIfSidAddition(String oracleHomePath, PatchObject[] apPatchObjects) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("checkIfSidAddition()");
            OLogger.debug(buff);
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();

        String localNode = OPatchEnv.getLocalNode();

        HashSet sidInfo = new HashSet();

        // Collect the SIDs on the local node or with no node given.
        for(int i = 0; (dbSids != null) && (dbNodes != null) && (i < dbSids.length); i++)
        {
            // dbNodes is read by the same index as dbSids and must be at least as long. A blank
            // node name counts as the local node.
            if(dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
            {
                sidInfo.add(dbSids[i]);
            }
        }

        OneOffEntry[] oneoffs = null;

        try
        {
            oneoffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        }
        catch(Throwable t)
        { // re-throw
            OLogger.printStackTrace(t);
            RuntimeException rt = new RuntimeException(t.getMessage(), t);

            // Keeps the cause's stack so the trace points at the inventory read, not at this
            // rethrow.
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());
        // SQL warnings come first in the message, then online ones. Both are gathered before
        // throwing, so one exception lists every patch.
        String sqlError = checkIfSidAdditionForSqlPatches(apPatchObjects, sidInfo, oneoffs, oracleHomePath);
        consMessage.append(sqlError);

        String onlineError = checkIfSidAdditionForOnlinePatches(apPatchObjects, sidInfo, oneoffs, oracleHomePath);
        consMessage.append(onlineError);

        if(!consMessage.toString().equals(""))
        {
            throw new RuntimeException(consMessage.toString());
        }
    }

    /**
     * Runs the auto-rollback prerequisites in a fixed order: rollbackable patch, SID, rollbackable
     * actions, rollback dependents, minimum OPatch version, apply dependents. The first failure
     * throws PrereqFailedException.
     */
    public static void runAutoRollbackPrereqs(String oracleHomePath, OneOffEntry[] autorbOneOffs,
                                              PatchObject[] rbPatchObjects, OneOffEntry[] apOneOffs) throws
                                                                                                    PrereqFailedException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        // it checks if the given patches are auto roll backable
        PrereqResult autoRollbackCheck = PrereqAPI.checkAutoRollbackablePatch(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, autoRollbackCheck);

        // Only FAILED stops here. Any other status falls through to the next check.
        if(autoRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            buff.append("Prerequisite check \"CheckAutoRollbackablePatch\" for auto-rollback patches failed.");
            buff.append(autoRollbackCheck.toString());
            OLogger.println(buff.toString());
            PrereqFailedException pe =
                new PrereqFailedException("Prerequisite check \"CheckAutoRollbackablePatch\" for auto-rollback patches failed.");
            throw pe;
        }

        OLogger.log(OLogger.FINE, "All the patch(es) can be auto rolled back.");

        ///////////////////////////////////////////////
        // CheckRollbackSid
        if(Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\" on auto-rollback patches...");
            // Checks SID information
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();

            HashSet sidInfo = new HashSet();

            // Collect the SIDs on the local node or with no node given.
            for(int i = 0; (dbSids != null) && (dbNodes != null) && (i < dbSids.length); i++)
            {
                if(dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
                {
                    sidInfo.add(dbSids[i]);
                }
            }

            boolean isWarn = false;

            for(int i = 0; i < rbPatchObjects.length; i++)
            {
                // The SID check applies only when SQL is run or the patch is online.
                if(OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch())
                {
                    // Cleared before each call, so a non-empty value read after the call comes
                    // from this patch's check alone.
                    OPatchEnv.setSIDSubsetValue(""); // initial: "": set empty
                    PrereqResult sidCheck =
                        PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, sidCheck);

                    // NOT_EXECUTED counts as a failure here, unlike the first check and the
                    // minimum-version check, which stop only on FAILED.
                    if((sidCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) ||
                            (sidCheck.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED))
                    {
                        buff.setLength(0);
                        buff.append("Prerequisite check \"CheckRollbackSid\" failed.");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                        throw pe;
                    }

                    // Using this static utility method to get value.
                    String sidSubset = OPatchEnv.getSIDSubsetValue();

                    if(!sidSubset.equals(""))
                    {
                        OLogger.println("");
                        OLogger.println("PatchID: " + rbPatchObjects[i].getPatchID());

                        if(rbPatchObjects[i].isOnlinePatch())
                        {
                            OLogger.warn("OUI-67287", new Object[] { sidSubset }); // online patch
                            isWarn = true;
                        }
                        else
                        {
                            OLogger.warn("OUI-67264", new Object[] { sidSubset }); // sql
                            isWarn = true;
                        }
                    }
                }
            }

            // asking confirmation
            if(isWarn)
            {
                boolean yesNo = false;

                // All SID warnings are shown before a single prompt. With force the prompt
                // defaults to yes, otherwise to no.
                if(OPatchEnv.isForce())
                {
                    yesNo = OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer(""));
                }
                else
                {
                    yesNo = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer(""));
                }

                if(!yesNo)
                {
                    PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" on auto-rollback failed as per user request");
                    throw pe;
                }
                else
                {
                    // Cleared after the user accepts, so later steps do not see this run's subset
                    // value.
                    OPatchEnv.setSIDSubsetValue(""); // completed the option
                }
            }
        }

        ///////////////////////////////////////////////
        // CheckRollbackable
        if(Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE,
                        "\nRunning prerequisite check \"CheckRollbackable\" on auto-rollback patches ...");

            PrereqResult applicableRes = PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, applicableRes);

            if((applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                    (applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED))
            {
                buff.setLength(0);
                buff.append("Prerequisite check \"CheckRollbackable\" on auto-rollback patches failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                    new PrereqFailedException("Prerequisite check \"CheckRollbackable\" on auto-rollback patches failed.");
                throw pe;
            }

            OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
        }

        ///////////////////////////////////////////////////
        // CheckPatchRollbackDependents
        if(Rules.OUIRead_continue())
        {
            // Skipped when there are no auto-rollback patches, since there are no IDs to check
            // dependents for.
            if((autorbOneOffs != null) && (autorbOneOffs.length > 0))
            {
                OLogger.log(OLogger.FINE,
                            "\nRunning prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches ...");
                String[] oneOffIDs = new String[autorbOneOffs.length];

                for(int i = 0; i < autorbOneOffs.length; i++)
                {
                    oneOffIDs[i] = autorbOneOffs[i].getID(); // ID field of autorbOneOff
                }

                PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, result);

                if((result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                        (result.getResult() == PrereqResult.ExecuteStatus.FAILED))
                {
                    buff.setLength(0);
                    buff.append("Prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches failed.");
                    throw pe;
                }

                OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
            }
        }

        ////////////////////////////////////////////////
        // CheckMinimumOPatchVersion
        // PatchObject input
        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
        PrereqResult pr2 = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, pr2);

        if(pr2.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            buff.setLength(0);
            buff.append("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
            buff.append(pr2.toString());
            OLogger.println(buff.toString());
            throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        }
        else
        {
            OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
        }

        ///////////////////////////////////////////////
        // checkPatchApplyDependents
        // apOneOffs as parameter
        if(Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplyDependents\" ...");
            PrereqResult result = PrereqAPI.checkPatchApplyDependents(oracleHomePath, apOneOffs);

            if((result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                    (result.getResult() == PrereqResult.ExecuteStatus.FAILED))
            {
                buff.setLength(0);
                buff.append("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                    new PrereqFailedException("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                throw pe;
            }
            else
            {
                // check optional WLS prereq patches
                StringBuffer wlsMsg = new StringBuffer(OPatchEnv.getBufferSize());
                wlsMsg.append("\n");
                StringBuffer wlsOneOff = new StringBuffer(OPatchEnv.getBufferSize());
                wlsOneOff.append(" ");
                boolean hasMissingWlsPrereqs = false;

                // apOneOffs must be non-null from here on. Each entry is read for both its
                // optional WLS patches and its prerequisite IDs.
                for(int i = 0; i < apOneOffs.length; i++)
                {
                    WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                    boolean curRndMissing = false;

                    // for each oneoff patch
                    ///////////////////////
                    wlsOneOff.setLength(0);
                    wlsOneOff.append(" ");

                    for(int j = 0; (wp != null) && (j < wp.length); j++)
                    {
                        // Only optional WLS patches that are missing are collected. For example,
                        // two such IDs on one patch give "The patch [ X ] needs optional WLS
                        // patch(es) [ A B ] that are not installed."
                        if(!wp[j].isRequired() && wp[j].isMissing())
                        {
                            hasMissingWlsPrereqs = true;
                            curRndMissing = true;
                            wlsOneOff.append(wp[j].getPatchID() + " ");
                        }
                    }

                    ///////////////////////
                    // missing messages!
                    if(curRndMissing)
                    {
                        wlsMsg.append("The patch [ ");
                        wlsMsg.append(apOneOffs[i].getID());
                        wlsMsg.append(" ] needs optional WLS patch(es) [");
                        wlsMsg.append(wlsOneOff.toString());
                        wlsMsg.append("] that are not installed.");
                        wlsMsg.append("\n");
                    }
                } // for each new apply oneoff

                if(hasMissingWlsPrereqs)
                {
                    // If missing WLS patches...
                    StringBuffer informMsg = new StringBuffer(OPatchEnv.getBufferSize());
                    informMsg.append(wlsMsg); // with all the missing messages

                    // Defaults to yes. Declining ends the operation with a RuntimeException whose
                    // message is empty.
                    boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);

                    if(!YesNo)
                    {
                        throw new RuntimeException("");
                    }
                }

                ArrayList prereqIds = new ArrayList();

                for(int i = 0; i < apOneOffs.length; i++)
                {
                    String[] pOneOffs = apOneOffs[i].getPrereqPatchIDs();

                    // getPrereqPatchIDs is expected to return an array, not null, for every apply
                    // patch.
                    for(int c = 0; c < pOneOffs.length; c++)
                    {
                        prereqIds.add(pOneOffs[c]);
                    }
                }

                String[] prereqOneOffs = new String[prereqIds.size()];
                prereqIds.toArray(prereqOneOffs);

                StringBuffer commonIDs = new StringBuffer();
                boolean foundCommon = false;

                // find the common patch ids in auto rollback patch IDs and the
                // prerequisite patch IDs of the apply patches
                for(int j = 0; j < prereqOneOffs.length; j++)
                {
                    for(int k = 0; (autorbOneOffs != null) && (k < autorbOneOffs.length); k++)
                    {
                        if(prereqOneOffs[j].equals(autorbOneOffs[k].getID()))
                        {
                            foundCommon = true;
                            commonIDs.append(prereqOneOffs[j]);
                            commonIDs.append(" ");
                        }
                    }

                    if(foundCommon)
                    {
                        OLogger.println("The following prerequisite patch(es) are having conflicts or are subsets of the given patch(es). Please contact Oracle Support Services.");
                        OLogger.println(commonIDs.toString());
                        PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                        throw pe;
                    }
                    else
                    {
                        // Logged once for each prerequisite ID with no match. Nothing is logged
                        // when the apply patches have no prerequisites.
                        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                    }
                }
            }
        }
    }

    /**
     * Helper class for OPatchSession to invoke prerequisite operations
     */
    /**
     * Runs the apply prerequisite checks in a fixed order and records each result in the session
     * report. Checks in the first read block, and the auto-rollback check, throw as soon as they
     * fail. Write-phase and later read checks set errFlag and add to errBuff, so that several can
     * run before a single PrereqFailedException is thrown at one of three checkpoints. apOneOffs
     * and apPatchObjects are indexed together, so they must have the same length and order.
     */
    public static void runApplyPrereqs(String oracleHome,
                                       OneOffEntry[]  apOneOffs,
                                       PatchObject[]  apPatchObjects,
                                       String[]       apPatchLocs)
        throws PrereqFailedException,
               FailedPrereqException {

        // Shared scratch buffer. Each use calls setLength(0) first, except in the applicable loop,
        // where it accumulates on purpose.
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        OLogger.printlnOnLog("\nRunning prerequisite checks...");

        // OUI READS START
        if (Rules.OUIRead_continue()) {
            // CHECK FOR OPATCH VERSION
            if (!OPatchEnv.isOPatchCLIMode()) {
                // The minimum OPatch version is checked only when OPatch is not running in
                // command-line mode.
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckMinimumOPatchVersion" + "\" ...");

                OLogger.printlnOnLog("OPatch invoked in SDK. Running Prereqs");
                PrereqResult pr = null;
                // In the CAS report SDK path, the result is also stored as an apply prerequisite
                // result in the session, besides being added to the report.
                if (isCASReportSDK()) {
                    pr = PQSession.checkMinimumOpatchVersionAndPrint(oracleHome);
                    // add to session
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);
                } else {
                    OLogger.printlnOnLog("OPatch invoked in SDK. Running " + "CheckMinimumOPatchVersion");
                    pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHome, apPatchObjects);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);

                if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("CheckMinimumOPatchVersion");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(pr.toString());
                    OLogger.println(buff.toString());
                    // The error code is set before throwing, so the state manager holds 31 when
                    // the exception reaches the caller.
                    OPatchStateManagerFactory.getInstance().setErrorCode(31);
                    // Fails at once, and no later check runs.
                    throw new PrereqFailedException("Prerequisite check ".
                                                   concat("\"").concat("CheckMinimumOPatchVersion").concat("\"").
                                                   concat(" failed."));
                }
                OLogger.log(OLogger.FINE, "Prerequisite check ".concat("\"").concat("CheckMinimumOPatchVersion").concat("\"").
                                          concat(" passed."));
            }

            // RUNNING PATCH MODEL CHECK NOW
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchingModel" + "\" ...");
            PrereqResult pr = null;
            if (isCASReportSDK()) {
                // add to session
                pr = PQSession.checkPatchingModelAndPrint(oracleHome);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr);
            }
            else {
                pr = PrereqAPI.checkPatchingModel(oracleHome, apPatchObjects);
            }
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr);

            if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchingModel");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(pr.toString());
                OLogger.println(buff.toString());
                OPatchStateManagerFactory.getInstance().setErrorCode(32);
                throw new PrereqFailedException("Prerequisite check " +
                                            "\"" + "CheckPatchingModel" + "\"" +
                                            " failed.");
            }
            OLogger.log(OLogger.FINE, "Prerequisite check " +
                    "\"" + "CheckPatchingModel" + "\"" +
                    " passed.");



            // Check whether all the patchset updates are compatible with the oneoffs
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchsetUpdateCompatible" + "\" ...");
            // Both patch set update checks go through PrereqAPI in every mode, with no CAS report
            // SDK branch.
            PrereqResult patchsetCompat = PrereqAPI.checkPatchsetUpdateCompatible(oracleHome, apPatchObjects);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE, patchsetCompat);

            if(patchsetCompat.getResult() == PrereqResult.ExecuteStatus.FAILED ){
                // Both patch set update checks use error code 33.
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchsetUpdateCompatible");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(patchsetCompat.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check " +
                                                                     "\"" + "CheckPatchsetUpdateCompatible" + "\"" +
                                                                     " failed.");
                throw(pe);
            }

            OLogger.log(OLogger.FINE, "All the Patch Set Updates are compatible.");

            // Check whether patchset updates has components to be upgraded
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchsetUpdateComponents" + "\" ...");
            PrereqResult updateCompResult = PrereqAPI.checkPatchsetUpdateComponents(oracleHome, apPatchObjects);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS, updateCompResult);

            if(updateCompResult.getResult() == PrereqResult.ExecuteStatus.FAILED){
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchsetUpdateComponents");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(updateCompResult.toString());

                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException( "Prerequisite check " +
                                                                      "\"" + "CheckPatchsetUpdateComponents" + "\"" +
                                                                      " failed.");

                throw(pe);
            }

            OLogger.log(OLogger.FINE, "All the Patchset Updates have proper components to be upgraded..");

          boolean isDBHome = OPatchEnv.isDBHome(oracleHome);
          // The Fusion Apps compatibility check runs only for homes that are neither DB homes nor
          // next-gen homes.
          if(!isDBHome && !OPatchEnv.isNextGenHome())
          {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" +
                                      "CheckFusionAppsCompatible"
                                      + "\" ...");
            PrereqResult fAppsCompat = null;
            if(isCASReportSDK())
            {
                fAppsCompat = PQSession.checkFusionAppsCompatibleAndPrint(oracleHome);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);
            }
            else
            {
                fAppsCompat = PrereqAPI.checkFusionAppsCompatible(oracleHome);
            }
            // Save status to report
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);

            if(fAppsCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(34);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckFusionAppsCompatible");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(fAppsCompat.toString());

                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                    "Prerequisite check "
                    + "\"" + "CheckFusionAppsCompatible" + "\""
                    + " failed.");

                throw(pe);
            }
            OLogger.log(OLogger.FINE,
                        "OPatch is compatible with OUI for Fusion Apps patching.");
          }

        }

        // Collects the failures of the checks that do not throw at once, so that all of them run
        // and are reported together.
        boolean errFlag   = false;
        StringBuffer  errBuff  = new StringBuffer(OPatchEnv.getBufferSize());

        // Write-phase checks run only when Rules.SystemWrite_continue() returns true.
        if (Rules.SystemWrite_continue()) {
            // CHECKING FOR INPUT VALUES
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckForInputValues" + "\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(oracleHome, apOneOffs);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, chkRes);

            // From here on, NOT_EXECUTED counts as a failure as well as FAILED. The read checks
            // above fail only on FAILED.
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                       || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckForInputValues");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                //it should only throw an exception after all prereqs has been executed.
                errFlag = true;
                errBuff.append("Prerequisite check ");
                errBuff.append("\"");
                errBuff.append("CheckForInputValues");
                errBuff.append("\"");
                errBuff.append(" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
            }
        }


            // CHECKING FOR DATABASE INSTANCE STATUS
            if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(apOneOffs))) {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckDBInstanceUp" + "\" ...");
                // Reached only when the patch set contains a hot patch.
                PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(oracleHome, true);

                // add to session
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP, chkRes);

                if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                           || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    OPatchStateManagerFactory.getInstance().setErrorCode(36);
               buff.setLength(0);
               buff.append("Prerequisite check ");
               buff.append("\"");
               buff.append("CheckDBInstanceUp");
               buff.append("\"");
               buff.append(" failed.");
               buff.append(chkRes.toString());
               OLogger.println(buff.toString());
               errFlag = true;

               errBuff.append("\nPrerequisite check ");
               errBuff.append("\"");
               errBuff.append("CheckDBInstanceUp");
               errBuff.append("\"");
               errBuff.append(" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
                }
             }

        // OUI READ CONTINUE
        if (Rules.OUIRead_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckSystemSpace" + "\" ...");

            // When space verification is skipped, no system space result is added to the report.
            if (OPatchEnv.isOPATCH_SKIP_VERIFY_SPACE()) {
               OLogger.log(OLogger.FINE, "Skip checking for system space.");
            } else {
                PrereqResult sysSpaceRes = null;
                if(isCASReportSDK())
                {
                    // Any Throwable from the space check becomes a NOT_EXECUTED result. The check
                    // below then counts it as a failure instead of letting the exception escape.
                    try
                    {
                        sysSpaceRes = PQSession.checkSystemSpaceAndPrint(oracleHome);
                    }
                    catch(Throwable e)
                    {
                        sysSpaceRes = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED,
                            e.getMessage());
                    }
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_SYSTEM_SPACE, sysSpaceRes);
                }
                else
                {
                    sysSpaceRes = PrereqAPI.checkSystemSpace(oracleHome, apOneOffs, apPatchLocs);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_SPACE, sysSpaceRes);

                // Sets no error code of its own. A failure here is reported with the code of an
                // earlier failing check, or with 39 at the second checkpoint.
                if(sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("CheckSystemSpace");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(sysSpaceRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;

                    errBuff.append("\nPrerequisite check ");
                    errBuff.append("\"");
                    errBuff.append("CheckSystemSpace");
                    errBuff.append("\"");
                    errBuff.append(" failed.");
                 }
                 else
                 {
                     OLogger.log(OLogger.FINE, "Enough system space is available.");
                 }
            }
        }

            // CHECK FOR REQUIRED SYSTEM COMMANDS
       if (Rules.OUIRead_continue()) {
          OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckSystemCommandAvailable" + "\" ...");

          // In the CAS report SDK path, results are only stored in the session. Neither errFlag
          // nor an error code is set here, so a missing command does not stop the apply at the
          // next checkpoint.
          if(isCASReportSDK())
          {
           try
              {
                  ArrayList combinedStatus = PQSession.checkSystemCommandAvailableAndPrint(oracleHome);
                  OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, combinedStatus);
              }
              catch(Throwable t)
              {
                  // An exception is recorded as a status-2 entry that carries its message.
                  OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(
                      2, t.getMessage());

                  OUSession.addApplyPrereqResultStatus(
                    OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, checkResult);
              }
          }
          else
          {
               // Each one-off is checked against the executables of the PatchObject at the same
               // index. A shorter apPatchObjects array causes an ArrayIndexOutOfBoundsException.
               PrereqResult sysCmdRes = null;
               // please note the following does not merge the statuses
            for (int i=0; i < apOneOffs.length; i++)
            {
                  // A result that passes does not clear errFlag set by an earlier one-off in this
                  // loop.
                  sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHome,
                                                      apOneOffs[i],
                                                      apPatchObjects[i].getExecutables(oracleHome));
                                          OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, sysCmdRes);
                   if(sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                           || sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                             OPatchStateManagerFactory.getInstance().setErrorCode(
                                 37);
                       buff.setLength(0);
                             buff.append("Prerequisite check ");
                             buff.append("\"");
                             buff.append("CheckSystemCommandAvailable");
                             buff.append("\"");
                             buff.append(" failed.");
                             buff.append(sysCmdRes.toString());
                       OLogger.println(buff.toString());
                             errFlag = true;

                             errBuff.append("\nPrerequisite check ");
                             errBuff.append("\"");
                             errBuff.append("CheckSystemCommandAvailable");
                             errBuff.append("\"");
                             errBuff.append(" failed.");

                   }
                   else
                   {
                       OLogger.log(OLogger.FINE, "All the required system commands are present.");
                   }
            }
          }
       }


       // First checkpoint. Failures in input values, DB instance, system space or system commands
       // stop the apply before the platform and applicable checks run.
       if (errFlag) {
           throw new PrereqFailedException(errBuff.toString());
       }

       // TEST IF OHINSTANCE IS UP TO SKIP THE RELATIVE PREREQS
       boolean isDbhome = OPatchEnv.isDBHome(oracleHome);
            // Skipped while the Oracle Home instance is up, and for a DB home that is in CAS phase
            // 1 of a CAS flow. The same condition gates the applicable check and the active-files
            // check.
            if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() &&
            (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {

                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchApplicableOnCurrentPlatform" + "\" ...");
        // CHECK If Patches ARE APPLICALE ON CURRENT PLATFORM

                if(isCASReportSDK())
                {
                    try
                    {
                        ArrayList resultArray = PQSession.checkPatchApplicableOnCurrentPlatformAndPrint(oracleHome);
                        OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, resultArray);
                    }
                    catch(Throwable t)
                    {
                        OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(
                            2, t.getMessage());

                        OUSession.addApplyPrereqResultStatus(
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, checkResult);
                    }
                }
                else
                {
                    PrereqResult platRes = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHome, apPatchObjects);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, platRes);

                    if(platRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                               || platRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        OPatchStateManagerFactory.getInstance().setErrorCode(38);
                buff.setLength(0);
                        buff.append("Prerequisite check ");
                        buff.append("\"");
                        buff.append("CheckPatchApplicableOnCurrentPlatform");
                        buff.append("\"");
                        buff.append(" failed.");
                        buff.append(platRes.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("Prerequisite check ");
                        errBuff.append("\"");
                        errBuff.append("CheckPatchApplicableOnCurrentPlatform");
                        errBuff.append("\"");
                        errBuff.append(" failed.");
                      }
                      else
                      {
                          OLogger.log(OLogger.FINE, "All the given patches are applicable on the current platform.");
                       }
                   }
                }
                 // CHECK PATCH APPLICABLE
            if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() &&
            (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckApplicable" + "\" ...");
                 boolean applicableFlag = true;
                 // Here buff collects the text of every failing patch. It is cleared once before
                 // the loop and must not be cleared inside it, or only the last failure would be
                 // reported.
                 buff.setLength(0);
                 for(int pIter=0; pIter < apPatchObjects.length; pIter++)
                 {
                       PatchObject patchObject = apPatchObjects[pIter];
                     // A fresh HashSet is passed for each patch, so nothing from one patch's call
                     // carries over to the next.
                     constructJarActionTree(patchObject,
                                           oracleHome,
                                           new HashSet());
                     // Checks one patch at a time, so each patch gets its own report entry and
                     // every failing patch is collected rather than stopping at the first.
                     PrereqResult applicableRes = PrereqAPI.checkApplicable(oracleHome,
                         new PatchObject[] {patchObject});
                     OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, applicableRes);

                     if(applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                               || applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        // loop until you get all the errors.
                        applicableFlag = false;
                        buff.append(applicableRes.toString());
                     }
                 }

                 if(applicableFlag)
                 {
                     OLogger.log(OLogger.FINE, "All the components & actions of the given patches are applicable.");
                 }
                 else
                 {
                     // One message holds the header and the result text of every failing patch.
                     StringBuffer finalErrorBuff = new StringBuffer(OPatchEnv.getBufferSize());
                     finalErrorBuff.append("Prerequisite check ");
                     finalErrorBuff.append("\"");
                     finalErrorBuff.append("CheckApplicable");
                     finalErrorBuff.append("\"");
                     finalErrorBuff.append(" failed.");
                     finalErrorBuff.append(buff.toString());
                     OLogger.println(finalErrorBuff.toString());
                     errFlag = true;
                     errBuff.append("\nPrerequisite check ");
                     errBuff.append("\"");
                     errBuff.append("CheckApplicable");
                     errBuff.append("\"");
                     errBuff.append(" failed.");
                 }

              }

              // Any failure from the platform or applicable checks, or one carried from earlier,
              // overwrites the per-check error codes (35 to 38) with 39. A throw at the earlier
              // checkpoint or at the last one keeps the code of the last check that failed.
              if (errFlag) {
                OPatchStateManagerFactory.getInstance().setErrorCode(39);
                throw new PrereqFailedException(errBuff.toString());
              }

              if (Rules.OUIRead_continue()) {
              // CHECK AUTOROLLBACK FOR PATCHSET UPDATE
                  PrereqResult autoRollbackResult = PrereqAPI.checkConflictWithPatchsetUpdate(oracleHome,
                                                                                          apPatchObjects,
                                                                                          OPatchEnv.getSessionType());

                  // Only FAILED stops the apply. The message below is logged whatever the result
                  // is.
                  if(autoRollbackResult.getResult() == PrereqResult.ExecuteStatus.FAILED )
                  {
                    OPatchStateManagerFactory.getInstance().setErrorCode(40);
                   buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("checkConflictWithPatchsetUpdate");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(autoRollbackResult.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check " +
                                                                         "\"" + "checkConflictWithPatchsetUpdate" + "\"" +
                                                                         " failed.");
                    throw(pe);
                  }
              OLogger.log(OLogger.FINE, "No auto-rollback of Patchset Updates due to oneoffs has been checked.");
              }

                  // SYSTEM WRITES START
                 if(Rules.SystemWrite_continue())
                 {

                 // Also skipped when OPATCH_NO_FUSER is set.
                 if (!OPatchEnv.isOPATCH_NO_FUSER() &&
                     !OPatchEnv.isOhInstanceUp() &&
                     (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1() ))
                 {

                    // CHECK ACTIVE FILES AND EXECUTABLES
                       OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckActiveFilesAndExecutables" + "\" ...");
                       for(int i=0; i< apPatchObjects.length; i++)
                       {
                            // if the patch apply prereq check is skipped.
                            if(apPatchObjects[i].isSkipActiveFilesCheck())
                            {
                                 if (OPatchEnv.isOPatchDebug()){
                                     buff.setLength(0);
                                     buff.append(apPatchObjects[i].getPatchID());
                                     buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                                     OLogger.debug(buff);
                                 }

                             }
                            else{
                                PrereqResult activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHome, apPatchObjects[i]);
                                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, activeFilesRes);

                                if(activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                                           || activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                            buff.setLength(0);
                            buff.append("Prerequisite check ");
                            buff.append("\"");
                            buff.append("CheckActiveFilesAndExecutables");
                            buff.append("\"");
                            buff.append(" failed.");
                            buff.append(activeFilesRes.toString());
                                    OLogger.println(buff.toString());
                                    errFlag = true;
                                    errBuff.append("Prerequisite check ");
                                    errBuff.append("\"");
                                    errBuff.append("CheckActiveFilesAndExecutables");
                                    errBuff.append("\"");
                                    errBuff.append(" failed.");


                                }
                                else
                                {
                                    OLogger.log(OLogger.FINE, "None of the executables are active.");
                                }
                            }
                        }
                 }

                 }

                 if (Rules.OUIRead_continue())
                 {

                 // CHECK FOR DEPENDENT PATCHES
                 OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchApplyDependents" + "\" ...");

                 if(isCASReportSDK())
                 {
                     // A null or empty BEA home skips validation. Otherwise the path must be
                     // absolute, a directory and readable, and it is stored in OPatchEnv before
                     // the dependents check reads the environment.
                     String beaHomePath = OPatchEnv.getBeaHomePath();
                     if (beaHomePath != null && !beaHomePath.equals("")) {

                         Path f = null;
                         try {
                             f = WrapperFactory.getNioServiceWrapper().getPath(beaHomePath);
                         } catch (NullPointerException e) {
                             RuntimeException oe = new RuntimeException ("Argument for BEA Home is null", e);
                             oe.setStackTrace(e.getStackTrace());
                             throw(oe);
                         }

                         // Thrown as an unchecked exception, so it leaves the method outside the
                         // declared prerequisite exceptions.
                         if (!f.isAbsolute() || !Files.isDirectory(f) || !Files.isReadable(f)) {
                             throw(new RuntimeException ("Invalid argument beaHomePath. "+
                                                         "Possible causes are: beaHomePath is not an absolute path, "+
                                                         "beaHomePath is not a path to a directory, " +
                                                         "beaHomePath is not readable. "));
                         }

                         OPatchEnv.setBeaHomePath(beaHomePath);
                         OPatchEnv.setBeaHome(true);

                     }

                     // Relies on the BEA home settings stored above when a path was given.
                     ArrayList resultArray = PQSession.checkPatchApplyDependentsAndPrint(oracleHome);
                     OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS,
                                                    resultArray);
                 }
                 else
                 {
                     // The non-SDK path alone can fail on dependents and go on to the optional WLS
                     // prerequisite prompt.
                     PrereqResult result = PrereqAPI.checkPatchApplyDependents(oracleHome, apOneOffs);
                     OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, result);

                     if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || result.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        OPatchStateManagerFactory.getInstance().setErrorCode(42);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchApplyDependents");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(result.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("Prerequisite check ");
                        errBuff.append("\"");
                        errBuff.append("CheckPatchApplyDependents");
                        errBuff.append("\"");
                        errBuff.append(" failed.");
                      } else {
                             StringBuffer wlsMsg = new StringBuffer(OPatchEnv.getBufferSize());
                             wlsMsg.append("\n");
                             StringBuffer wlsOneOff = new StringBuffer(OPatchEnv.getBufferSize());
                            wlsOneOff.append(" ");
                             boolean hasMissingWlsPrereqs = false;

                             // Only optional WLS prerequisites that are missing are listed; a null
                             // array is skipped. For one-off 123 missing optional patches 456 and
                             // 789, the message is "The patch [ 123 ] needs optional WLS patch(es)
                             // [ 456 789 ] that are not installed."
                             for(int i = 0; i < apOneOffs.length; i++) {
                                  WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                                  boolean curRndMissing = false;
                                  // Reset for each one-off so that IDs from an earlier one-off are
                                  // not repeated.
                                  wlsOneOff.setLength(0);
                                  wlsOneOff.append(" ");
                                  for(int j = 0; wp != null && j < wp.length; j++)
                                  {
                                      if (!wp[j].isRequired() && wp[j].isMissing()) {
                                          hasMissingWlsPrereqs = true;
                                          curRndMissing = true;
                                          wlsOneOff.append(wp[j].getPatchID() +  " ");
                                      }
                                   }
                                  if (curRndMissing) {
                                      wlsMsg.append("The patch [ ");
                                      wlsMsg.append(apOneOffs[i].getID());
                                      wlsMsg.append(" ] needs optional WLS patch(es) [");
                                      wlsMsg.append(wlsOneOff.toString());
                                      wlsMsg.append("] that are not installed.");
                                      wlsMsg.append("\n");
                                 }
                             }
                             if (hasMissingWlsPrereqs) {
                                 // proceed by default
                                 StringBuffer informMsg = new StringBuffer(OPatchEnv.getBufferSize());
                                 informMsg.append(wlsMsg);
                                 // The prompt defaults to yes. Declining aborts with an unchecked
                                 // exception rather than a PrereqFailedException, and no error
                                 // code is set.
                                 boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                                 if (!YesNo) {
                                     throw new RuntimeException("");
                                 }
                          } else {
                              OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                          }
                        }

                 }

              }
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckMultipleTranslationPatches" + "\" ...");
            // Last checkpoint, for active-files and dependents failures. The error code stays the
            // one set by the last failing check.
            if(errFlag)
                throw new PrereqFailedException(errBuff.toString());

            // SDK and non-command-line callers return here. The out-of-place (OOP) launch below
            // happens only from the command line.
            if(OPatchEnv.isOPatchSDKMode() || !(OLogger.isOPatchCmdLineMode())) {
                return;
            }
            // enter the OOP flow when the -oop option flag is set, OOP is not already
            // running and the patching flow is not CAS Repo
            if ( OPatchEnv.getOOPStatus()  && !OPatchEnv.isRestarted() &&
                !oracle.opatch.PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) ) {
                 // An IOException while launching is mapped to FailedPrereqException.
                 try {
                         OLogger.enableConsoleOutput();
                         OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");
                         // A start mode other than these two prints no start line but still
                         // launches OOP.
                         if (OPatchEnv.getOOPStartMode().equals("OOP_cmd")) {
                            OLogger.printlnOnLog(OLogger.INFO,"Apply:Lanching oop by -oop option");
                                OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                         }
                         else if (OPatchEnv.getOOPStartMode().equals("OOP_prereq")) {

                                OLogger.printlnOnConsole("Start OOP by Prereq process.");
                         }
                         OLogger.printlnOnConsole("Launch OOP...\n");
                         OPatchOOPHelper.launchOOP();
                    }
                    catch (IOException e) {
                         throw new FailedPrereqException(e.getMessage());
                    }
                    catch (OPatchRestartException e) {
                         // OPatchRestartException carries temporary Oracle, OPatch and Java homes.
                         // OPatch is invoked again from them with the original arguments, and this
                         // process exits with 0 only after that invocation returns.
                         try {
                            OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(),e.getTempOpatchHome(),e.getTempJavaHome(),Arrays.asList(OPatchOOPHelper.getArgs()));
                            OPatch.exit(0);
                        }catch (IOException e1) {
                             throw new FailedPrereqException(e1.getMessage());
                        }
                    }
            }

    }


    /**
     * Checks run only when Rules.OUIRead_continue() holds. The minimum OPatch version is checked
     * first, then OH compatibility, but only for database homes outside the CAS flow that are not
     * next-gen homes. A failure prints the result, sets error code 31 and throws.
     */
    public static void runInitialApplyPrereqs(String oracleHomePath, PatchObject[] apPatchObjects)
            throws PrereqFailedException, FailedPrereqException {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        OLogger.printlnOnLog("\nRunning Initial prerequisite checks...");

        PrereqResult pr1;

        if(Rules.OUIRead_continue())
        {
            /* Run CheckMinimumOPatchVersion */
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
            pr1 = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, apPatchObjects);
            // The result is added to the report before it is tested, so a failed check still
            // appears in the report.
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr1);
            if(pr1.getResult()==PrereqResult.ExecuteStatus.FAILED)
            {
                buff.setLength(0);
                buff.append("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                buff.append(pr1.toString());
                OLogger.println(buff.toString());
                OPatchStateManagerFactory.getInstance().setErrorCode(31);
                throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
            }
            OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");

            if(OPatchEnv.isDBHome(oracleHomePath) && !(OPatchEnv.isCASFlow()) && !OPatchEnv.isNextGenHome()) {
                /* Run CheckOPatchCompatibleAgainstOH */
                OLogger.printlnOnLog(OLogger.FINE, "\nRunning prerequisite check \"CheckOPatchCompatibleAgainstOH\" ...");
                PrereqResult pr2 = PrereqAPI.checkOPatchCompatibleAgainstOH(oracleHomePath, Arrays.asList(apPatchObjects));
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_OPATCH_OH_COMPATIBLE, pr2);
                if(pr2.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    buff = new StringBuffer("Prerequisite check \"CheckOPatchCompatibleAgainstOH\" failed.");
                    buff.append(pr2.toString());
                    OLogger.println(buff.toString());
                    OPatchStateManagerFactory.getInstance().setErrorCode(31);
                    throw new PrereqFailedException("Prerequisite check \"CheckOPatchCompatibleAgainstOH\" failed.");
                } else if(pr2.getResult() == PrereqResult.ExecuteStatus.SKIP) {
                    OLogger.printlnOnLog("ApplyInitialPrereq : checkOPatchCompatibleAgainstOH SKIPPED");
                } else {
                    OLogger.printlnOnLog("Prerequisite check \"CheckOPatchCompatibleAgainstOH\" passed.");
                }
            }
        }
    }

    /**
     * True when some element of patches is a mini patch set. An empty set gives false.
     */
    public static boolean hasMiniPatchset(PrereqSet patches){
        boolean result = false;
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                result = true;
                break;
            }
        }
      return result;
    }

    public static boolean hasNormalOneoffs(PrereqSet patches) {
        boolean result = false;
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean hasHotPatch(PrereqSet patches){
      boolean result = false;
      for(int i=0; i<patches.size(); i++) {
          OneOffEntry oneoff = patches.getElement(i);
          if (oneoff.isOnlinePatch()) {
              result = true;
              break;
          }
      }
      return result;
    }

    // A patch counts as non-hot only if it is not an online patch and needs an instance shutdown
    public static boolean hasNonHotPatch(PrereqSet patches){
        boolean result = false;
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Each matching ID is preceded by a space, as in " 111 222". No match gives an empty string.
     */
    public static String getMiniPatchSetIDs(PrereqSet patches){
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getNonMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getHotPatchIDs(PrereqSet patches){
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getPatchIDs(PrereqSet patches){
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            str.append(" ");
            str.append(patches.getElement(i).getID());
        }
        return str.toString();
    }

    /**
     * Uses the same non-hot rule as hasNonHotPatch: not online and needing an instance shutdown.
     */
    public static String getNonHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    /**
     * Returns the patches to roll back followed by everything that depends on them, directly or
     * through others. Example: rolling back A, where installed B lists A as a prereq and installed
     * C overlays B, runs the worklist [A], then [B], then [C], then [] and yields A, B, C.
     * Membership tests use OneOffEntry.equals.
     */
    public static OneOffEntry[] getCompleteDependentRollbackList(OneOffEntry[] oneOffs, OneOffEntry[] installedOneOffs) {
        if (OPatchEnv.isOPatchDebug())
        {
            StringBuffer buff = new StringBuffer("OPatchSessionHelper::getCompleteDependentRollbackList()");
            OLogger.debug(buff);
        }

        ArrayList finalList = new ArrayList();              //final list to contain all the oneOffs which depend on oneOffs to be rolled-back
        ArrayList intermediateList = new ArrayList();       //intermediate list used to hold the oneOffs still to be checked for dependents
        for(int i=0;i<oneOffs.length;i++){
            intermediateList.add(oneOffs[i]);               //initalize intermediate list to oneOffs to be checked
        }
        for (int ilIter=0; ilIter<intermediateList.size(); ilIter++) {      //For every oneOff to be checked for dependency
            OneOffEntry entry = (OneOffEntry)intermediateList.get(ilIter);  //Get the oneOff
            OneOffEntry[] dependents = getDependentOneOffs(entry, installedOneOffs);    //Do intersection and return if there are any dependencies.

            // An entry whose only dependent is itself stays in the worklist and goes straight to
            // the final list. Every other result, including no dependents at all, takes the else
            // path, which drops the entry from the worklist.
            if ( (dependents.length == 1) && (entry.getID().equals(dependents[0].getID())) ) {
                //If dependents contains oneOff as only element, add it to final list
                finalList.add(entry);
            } else {    //If there are dependencies
                //for each element in the dependencies, add it to the intermediate list for checking
                for (int dIter=0;dIter<dependents.length;dIter++){
                    // An entry already queued or already final is not queued again, which keeps
                    // the walk finite even when dependencies loop back.
                    if ( (!intermediateList.contains(dependents[dIter])) &&
                            (!finalList.contains(dependents[dIter])) ){
                        intermediateList.add(dependents[dIter]);
                    }
                }
                int size = intermediateList.size();

                intermediateList.remove(ilIter);
                // When the removed entry was the last of several, the index is moved back one more
                // place before the shared step below.
                if(size!= 1){
                    if( (size-1) == ilIter){
                        //last element was removed
                        ilIter--;
                    }
                }

                // The current entry was just removed, so the index is moved back. After the loop
                // increment it points at the entry that slid into this slot, so that entry is not
                // skipped.
                ilIter--;
                //add the oneOff to finalList
                finalList.add(entry);
                // When the index now sits just before the end of the worklist, it is reset so the
                // next pass starts again at the first entry.
                if ( (ilIter+1) == intermediateList.size()){
                    ilIter=-1;
                }

            }
        }

        // Reached only when oneOffs is empty, for example when none of the requested IDs is
        // installed.
        if(finalList.size() == 0) {
            RuntimeException re = new RuntimeException("Unable to determine the patch dependents.");
            throw re;
        }

        OneOffEntry[] returnOneOffs = new OneOffEntry[finalList.size()];
        finalList.toArray(returnOneOffs);
        return returnOneOffs;
    }

    public static OneOffEntry[] getCompleteDependentRollbackList(String oracleHomePath, String[] rbPatchIDs) throws RuntimeException {

        OneOffEntry[] installedOneOffs = null;
        try {
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            //get all the installed one-offs
            installedOneOffs = readServices.getInstalledPatchesIncludeInactive();
        } catch(Throwable t) {
            // Any Throwable, errors included, is rethrown unchecked with the original message,
            // cause and stack trace, so the trace still points at the read failure.
            RuntimeException rt = new RuntimeException(t.getMessage(), t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        //get the installed one-offs whose IDs are to be rolled back
        ArrayList arrListOfOneOffs = new ArrayList();
        // The result follows installed order, not the order of rbPatchIDs, and includes
        // inactive patches. IDs that are not installed are dropped, and the break keeps a repeated
        // ID from adding a patch twice.
        for(OneOffEntry installedOneOff : installedOneOffs) {

            for(String rbPatchID : rbPatchIDs) {

                if(rbPatchID.equals(installedOneOff.getID())) {
                    arrListOfOneOffs.add(installedOneOff);
                    break;
                }

            }
        }

        //convert array list to array of one-offs
        OneOffEntry[] listOfOneOffs = (OneOffEntry[])arrListOfOneOffs.toArray(new OneOffEntry[arrListOfOneOffs.size()]);

        return getCompleteDependentRollbackList(listOfOneOffs,installedOneOffs);
    }

    //find if any installed oneOffs depend on the single oneOff in question
    private static OneOffEntry[] getDependentOneOffs(OneOffEntry oneOff,
                                                     OneOffEntry[] installedOneOffs){
        // An installed patch is a dependent if it names oneOff as a prereq, overlays it, or has a
        // prereq bug that oneOff fixes. Each installed patch is added at most once. oneOff itself
        // is in the result if it is in installedOneOffs and matches on its own lists.
        ArrayList dependents = new ArrayList();

        //iterating over the installedOneOffs array
        for (int i=0; i < installedOneOffs.length; i++) {

            //Get the prereq patches, overlay patches and prereq bugs of this installedOneOff
            String[] prereqOneOffIDs = installedOneOffs[i].getPrereqPatchIDs();
            String[] overLayOneOffIDs = installedOneOffs[i].getOverLayPatchIDs();
            String[] installedBugs = installedOneOffs[i].getPrereqBugIDs();

            //Check if installedOneOffs[i] has oneOff as a prereq
            for (int j=0; j < prereqOneOffIDs.length; j++) {
                if ( prereqOneOffIDs[j].equals(oneOff.getID()) ) {
                    if (!dependents.contains(installedOneOffs[i])) {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }

            //Check if installedOneOffs[i] overlays oneOff
            for (int k=0; k < overLayOneOffIDs.length; k++) {
                if (overLayOneOffIDs[k].equals(oneOff.getID())) {
                    if (!dependents.contains(installedOneOffs[i])) {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }

            String[] rollbackBugList = oneOff.getBugIDsFixed();

            //Check if the patch being rolled back fixes any prereq bug of installedOneOffs[i].
            for (int l=0;l<rollbackBugList.length;l++) {
                for (int m=0; m < installedBugs.length; m++) {
                    if (rollbackBugList[l].equals(installedBugs[m])) {
                        if (!dependents.contains(installedOneOffs[i])) {
                            dependents.add(installedOneOffs[i]);
                        }
                    }
                }
            }

        }

        OneOffEntry[] returnOneOffs = new OneOffEntry[dependents.size()];
        dependents.toArray(returnOneOffs);

        return returnOneOffs;
    }

    /**
     * Relies on OneOffEntry.equals, and o1 must not be null.
     */
    protected static boolean isIdentical(OneOffEntry o1, OneOffEntry o2){

        if(o1.equals(o2)){
            return true;
        }
        return false;
    }

    public static OneOffEntry[] sortForRollbackSnowballs(OneOffEntry[] oneoffs) {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::sortForRollbackSnowballs()");
        OLogger.debug(buff);
        if((oneoffs == null) || (oneoffs.length == 0) || (oneoffs.length == 1)) {
            buff.append(" oneoffs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return oneoffs;
        }

        // Sorts the caller's array in place by OneOffEntry's natural order, which requires the
        // elements to be Comparable.
        Arrays.sort(oneoffs);
        return oneoffs;
    }

    //Groups the patches in this order: snowball translatable, snowball other, snowball language,
    //then non-snowball translatable, non-snowball other and non-snowball language patches.
    public static PatchObject[] sortForApplySnowballs(PatchObject[] pObjs) {

        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("OPatchSessionHelper::sortForApplySnowballs()");
        //No sorting is done if pObjs has just one element or zero elements.
        if((pObjs == null) || (pObjs.length == 0) || (pObjs.length == 1)) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        //List with patches to be sorted.
        ArrayList pList = new ArrayList();

        buff.append(" Given list - ");

        for(int pIter=0; pIter<pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getPatchID());
        }
        OLogger.debug(buff);

        //Final list to return after group reorder
        ArrayList newList = new ArrayList();

        //This will contain snowball translations, which have priority in apply order.
        ArrayList transList = new ArrayList();
        //This will contain snowball language patches
        ArrayList langList = new ArrayList();
        //This will contain snowball normal patches
        ArrayList otherList = new ArrayList();

        ArrayList singletonTransList = new ArrayList();
        ArrayList singletonOtherList = new ArrayList();
        ArrayList singletonLangList = new ArrayList();

        //Move objects from pList to these groups
        for(int i=0; i<pList.size(); i++) {
            PatchObject po = (PatchObject)pList.get(i);
            // The order of these tests matters: a translatable snowball goes to the translation
            // group even if mayBeTranslation also holds. The final else takes non-snowball patches
            // that are not translatable but may be translations.
            if(po.isSnowballPatch() && po.getPatchInventory().isTranslatable()) {
                transList.add(po);
            } else if(po.isSnowballPatch() && !po.getPatchInventory().mayBeTranslation()) {
                otherList.add(po);
            } else if(po.isSnowballPatch() && po.getPatchInventory().mayBeTranslation()) {
                langList.add(po);
            } else if(!po.isSnowballPatch() && po.getPatchInventory().isTranslatable()) {
                singletonTransList.add(po);
            } else if(!po.isSnowballPatch() && !po.getPatchInventory().mayBeTranslation()) {
                singletonOtherList.add(po);
            } else {
                singletonLangList.add(po);
            }
        }

        //Now we will reorder the lists as per the precendence order.
        newList.addAll(transList);
        newList.addAll(otherList);
        newList.addAll(langList);
        newList.addAll(singletonTransList);
        newList.addAll(singletonOtherList);
        newList.addAll(singletonLangList);

        // With two or more inputs a new array is returned, and relative order within each group is
        // kept.
        PatchObject[] sortList = new PatchObject[newList.size()];

        if(OPatchEnv.isOPatchDebug())
            buff = new StringBuffer("Sorted list (after snowball order) is : ");

        //Convert the ArrayList back to Array of PatchObjects.
        for(int i=0; i< newList.size(); i++) {
            sortList[i] = (PatchObject)newList.get(i);
            if(OPatchEnv.isOPatchDebug())
                buff.append(" ").append(sortList[i].getPatchID());
        }

        if(OPatchEnv.isOPatchDebug())
            OLogger.debug(buff);

        return sortList;
    }

    /**
     * Moves non-composite patches ahead of composite ones, in place, by shifting. Example: [C1,
     * N1, C2, N2] becomes [N2, N1, C1, C2]; composites keep their order, and non-composites come
     * out reversed.
     */
    public static void groupCompositeByNeighbor(PatchObject[] sortedPatches) {
        int i = 0, j = sortedPatches.length - 1;

        while(i < j) {
            // The non-composite at j is lifted into slot i, and everything from i up to j-1 shifts
            // one place right.
            if(sortedPatches[i].getIsComposite() && !sortedPatches[j].getIsComposite()) {
                PatchObject temp = sortedPatches[j];
                for(int k = j; k > i; k--) {
                    sortedPatches[k] = sortedPatches[k - 1];
                }
                sortedPatches[i] = temp;
                i++;
            }
            else if(!sortedPatches[j].getIsComposite())
                i++;
            else
                j--;
        }
    }

    /**
     * This method sorts user provided patches list on overlay and constituent-active relationships between them.
     * Constituent actives of a composite are kept together with the composite.
     * If there is no overlay relation between the given patches, the given array is returned unchanged.
     *
     * @param pObjs List of PatchObjects which should be sorted.
     * @param forApply should be true if we are sorting for apply and false for rollback (reversed order)
     * @return PatchObject[] sorted by this method.
     */
    public static PatchObject[] sortOnOverlay(PatchObject[] pObjs, boolean forApply) {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        buff.append("OPatchSessionHelper::sortOnOverlay()");
        // no need to sort when array is null or single element is present
        if ((pObjs == null) || (pObjs.length == 0) || (pObjs.length == 1)) {
            buff.append(" Sorting is not needed");
            OLogger.justlog(OLogger.INFO, new String(buff));
            return pObjs;
        }

        PatchObject[] ans = new PatchObject[pObjs.length];

        //Id to PatchObject map for easy access
        Map<String, PatchObject> patchMap = new HashMap<String, PatchObject>();
        buff.append(" Given list : ");
        for (PatchObject tObj: pObjs) {
            // A repeated patch ID keeps only the last object.
            patchMap.put(tObj.getPatchID(), tObj);
            buff.append("  ").append(tObj.getPatchID());
        }
        OLogger.justlog(OLogger.INFO, buff.toString());

        //If a patch is say having n overlays in the user given list, patchIndegree will have value as n simply which makes our graph uniform
        //If patchIndegree for a patch is 0, it shows it overlays no patch in the given list.
        Map<String, List<String>> patchGraph = new HashMap<String, List<String>>();
        Map<String, Integer> patchIndegree = new HashMap<String, Integer>();

        //This will build our patch graph and indegree map initially with loaded overlay relations between patches in the given input
        int rc = buildPatchObjectGraph(patchGraph, patchIndegree, patchMap);
        //rc == 0 indicates no overlay relation between patches in the given input. So, no need to sort.
        if (rc == 0) {
            // The caller's array itself is returned, not a copy, and forApply has no effect on
            // this path.
            ans = pObjs;

        }
        else {
            //If buildPatchObjectGraph returns !=0, perform sort
            Map<String, Integer> compositeIndegree = new HashMap<String, Integer>();
            Map<String, List<String>> compositeGraph = new HashMap<String, List<String>>();

            //Construct compositeGraph and compositeIndegree maps
            buildCompositeGraph(compositeGraph, compositeIndegree, patchMap);
            //Sort the patches
            List<String> sortedPatchList = topologicalSort(patchGraph, patchIndegree);

            // sorted list is empty if a circular relation exists
            List<String> sortedCompositeList = topologicalSort(compositeGraph, compositeIndegree);

            // The input has at least two patches, so both graphs have keys, and an empty result
            // can only come from the cycle check.
            if (sortedCompositeList.size() == 0 || sortedPatchList.size() == 0) {
                buff.setLength(0);
                buff.append("Could not sort patches on overlay. Circular overlay between patches exist");
                RuntimeException re = new RuntimeException(buff.toString());
                throw re;
            }
            Map<String, List<String>> bindCompositePatches = new HashMap<String, List<String>>();


            //Based on the graph, patches from patchList are made in order and put it into bindCompositePatches
            for (String pid: sortedPatchList) {
                // Each patch, taken in overlay order, is filed under every ID returned by
                // getConstituentActives, or under its own ID when there are none. Each group
                // therefore keeps overlay order.
                List<String> constituentActives = getConstituentActives(patchMap.get(pid));
                List<String> list = null;
                if (constituentActives != null && constituentActives.size() > 0) {
                    for (String composite: constituentActives) {
                        list = bindCompositePatches.get(composite);
                        if (list == null)
                            list = new ArrayList<String>();
                        list.add(pid);
                        bindCompositePatches.put(composite, list);
                    }
                }
                else {
                    list = bindCompositePatches.get(pid);
                    if (list == null)
                        list = new ArrayList<String>();
                    list.add(pid);
                    bindCompositePatches.put(pid, list);
                }
            }

            ans = new PatchObject[patchMap.size()];
            int idx = 0;

            //Put the patches from bindCompositePatches to ans array. Updation idx accordingly
            for (String temp: sortedCompositeList) {
                List<String> patchList = bindCompositePatches.get(temp);
                if (patchList != null && patchList.size() > 0) {
                    for (String pid: patchList) {
                        if (patchMap.containsKey(pid)) {
                            // Removing from patchMap emits a patch only once, in its first group,
                            // even when it was filed under several keys.
                            ans[idx++] = patchMap.remove(pid);
                        }
                    }
                }
            }

            //Reverse the array if sort is needed for rollback
            if (!forApply) {
                PatchObject t;
                // In-place reversal for rollback, so patches that overlay others come off first.
                // With 5 entries, slot 0 swaps with 4, 1 swaps with 3, and 2 stays.
                for (int i = 0; i < ans.length / 2; i++) {
                    t = ans[i];
                    ans[i] = ans[ans.length - i - 1];
                    ans[ans.length - i - 1] = t;
                }
            }
            buff.setLength(0);
            buff.append("Sorted list : ");
            for (PatchObject pObj: ans)
                buff.append(" ").append(pObj.getPatchID());

            OLogger.justlog(OLogger.INFO, buff.toString());
        }
        return ans;
    }

    //This is based on Kahn's algorithm for topological sorting.
    //The set S and set L of the algorithm are replaced by queue and list respectively.
    //Returns an empty list if the graph has a cycle.
    private static List<String> topologicalSort(Map<String, List<String>> graph,
            Map<String, Integer> indegree) {

        // Each graph value lists the nodes its key must follow. indegree must hold a count for
        // every graph key, and it is counted down in place, so the caller's map is changed. A node
        // named in a list but absent as a key never releases its dependent, which is then reported
        // like a cycle. Nodes that start at zero come out in HashMap order, not input order.
        List<String> list = new ArrayList<String>();
        Queue<String> queue = new LinkedList<String>();
        Map<String, Boolean> visited = new HashMap<String, Boolean>();
        for (String key: graph.keySet()) {
            if (indegree.get(key) == 0) {
                queue.add(key);
                visited.put(key, true);
            }
            else {
                visited.put(key, false);
            }
        }

        int n = graph.size();
        while (!queue.isEmpty()) {
            String node = queue.poll();
            n--;
            list.add(node);
            // Each dequeued node lowers by one the count of every not-yet-queued node whose list
            // contains it.
            for (String neighbor: graph.keySet()) {
                if (visited.get(neighbor) == true)
                    continue;
                if (graph.get(neighbor).contains(node)) {
                    indegree.put(neighbor, indegree.get(neighbor) - 1);
                    if (indegree.get(neighbor) == 0) {
                        queue.offer(neighbor);
                        visited.put(neighbor, true);
                    }
                }
            }
        }
        // n counts nodes never dequeued. Anything left over means some node never reached indegree
        // zero, and the empty list signals that.
        return (n == 0) ? list : new ArrayList<String>();
    }

    //This will initialize all entries in the given maps patchGraph and indegree with patchIDs as keys. patchList values will be constructed
    //on the base of relations between patchObjects. Eg: Let's assume there are two Objects p_1 and p_2 such that p_1 overlays p_2. Now then
    //the patchGraph map will have value of p_1 as [p_2] and it's indegree map value as 1. This says p_1 should be applied after p_2 and p_1 can be
    //applied anytime if p_2 is not in the user's given input list. Returns the number of overlay relations found.
    private static int buildPatchObjectGraph(
            Map<String, List<String>> patchGraph, Map<String, Integer> patchIndegree,
            Map<String, PatchObject> patchMap) {
        List<String> overlays;
        String[] temp;
        String pObjId;
        int res = 0;
        for (PatchObject pObj: patchMap.values()) {
            pObjId = pObj.getPatchID();
            temp = pObj.getOverLayOneOffs();
            overlays = new ArrayList<String>();
            if (temp != null && temp.length > 0) {
                for (String overlay: temp) {
                    // Only overlays present in the input are counted. A patch whose overlaid patch
                    // is outside the list starts at indegree 0, and every list entry is also a
                    // graph key, as topologicalSort needs.
                    if (patchMap.containsKey(overlay)){
                        overlays.add(overlay);
                        ++res;
                    }
                }
            }
            patchGraph.put(pObjId, overlays);
            patchIndegree.put(pObjId, overlays.size());
        }
        return res;
    }

    //Builds the composite graph and indegree map from the overlay composites of each given patch.
    //A composite patch contributes an entry for each of its constituent actives, any other patch an entry for itself.
    private static void buildCompositeGraph(
            Map<String, List<String>> compositeGraph,
            Map<String, Integer> compositeIndegree,
            Map<String, PatchObject> patchMap) {
        List<String> overlayComposites;
        List<String> constituentActives;
        int overlayCompositesSize;
        for (PatchObject pObj: patchMap.values()) {
            overlayComposites = getOverlayComposites(pObj, patchMap);
            overlayCompositesSize = overlayComposites.size();
            //if pObj is a composite, we will construct the graph for all its constituent actives
            //else we will construct the graph for pObj.
            if (pObj.getIsComposite()) {
                constituentActives = getConstituentActives(pObj);
                for(String composite: constituentActives) {
                    // The same list object is stored for every constituent. The sort only reads
                    // these lists and counts down compositeIndegree.
                    compositeGraph.put(composite, overlayComposites);
                    compositeIndegree.put(composite, overlayCompositesSize);
                }
            }
            else {
                compositeGraph.put(pObj.getPatchID(), overlayComposites);
                compositeIndegree.put(pObj.getPatchID(), overlayCompositesSize);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Returns the ids of the patches overlaid by pObj (the active constituents for a composite),
    // leaving out those that are already active constituents of pObj
    private static List<String> getOverlayComposites(PatchObject pObj, Map<String, PatchObject> patchMap) {
        // The set drops patches reached through more than one overlay; the order of the returned
        // list follows the HashSet, not the overlay order.
        List<String> resultList = new ArrayList<String>();
        Set<String> resultSet   = new HashSet<String>();

        String patchId = pObj.getPatchID();
        List<String> pObjActiveConstituentsList = getConstituentActives(pObj);
        
        String[] overlayPatchList = pObj.getOverLayOneOffs();

        if (overlayPatchList != null && overlayPatchList.length > 0) {
            for (String overlayPatch : overlayPatchList) {
                // Overlay IDs that are not in patchMap are skipped.
                PatchObject overlayPatchObj = patchMap.get(overlayPatch);
                List<String> overlayActiveConstituentsList = new ArrayList<String>();

                if (overlayPatchObj != null) {
                    if (overlayPatchObj.getIsComposite()) {
                        for (String overlay : getConstituentActives(overlayPatchObj)) {
                            if (!pObjActiveConstituentsList.contains(overlay)) {
                                 resultSet.add(overlay);
                            }
                        }
                    }
                    else {
                        String overlay = overlayPatchObj.getPatchID();
                        if (!pObjActiveConstituentsList.contains(overlay)) {
                             resultSet.add(overlay);
                        }
                    }
                }
            }
        }
        
        resultList.addAll(resultSet);
        
        return resultList;
    }


    /**
     * Splits the comma separated active constituent field, for example "1,2" gives ["1","2"];
     * entries are not trimmed, and a null or empty field gives an empty list.
     */
    private static List<String> getConstituentActives(PatchObject pObj) {
        List<String> resultList = new ArrayList<String>();
        String temp = pObj.getPatchInventory().constituentActiveField;
        if (temp != null && temp.length() > 0) {
            for (String part: temp.split(",")) {
                resultList.add(part);
            }
        }
        return resultList;
    }    


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Sorts the patches so that each patch comes after the patches it overlays
    // or supersedes. When not sorting for apply, the order is reversed.
    public static PatchObject[] sortOnOverlay_old(PatchObject[] pObjs, boolean forApply) {
        boolean isOverlay = false;
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("OPatchSessionHelper::sortOnOverlay()");
        List<PatchObject> pList = new ArrayList<PatchObject>();
        if (pObjs == null || pObjs.length == 0 || pObjs.length == 1 ) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getPatchID());
        }
        OLogger.justlog(OLogger.INFO, new String(buff));
        
        // find the active constituent of a composite among the given patches, if any
        String activeConstituentId = getSharedActiveConstituentId(pList);

        // Each patch is moved right after the patch it overlays or supersedes, and i only advances
        // when nothing is moved, so the entry that lands at i is checked again. For [A,B] with A
        // overlaying B: A moves to index 1 giving [B,A]; then neither B nor A (whose overlaid B
        // now sits before it) needs to move, and the loop ends.
        for (int i = 0; i < pList.size() ; ) {
            int moveTo = -1;
            for (int j = 0; j < pList.size(); j++) {
                PatchObject p = pList.get(i);
                PatchObject q = pList.get(j);
                if (!p.equals(q)){
                    if (p.isOverlay(q.getPatchID()) || p.isSuperset(q)){
                        isOverlay = true;
                        // moveTo ends up as the last overlaid patch found in the scan. An overlaid
                        // patch that already sits before p resets it to -1, so only patches still
                        // ahead of p can pull it forward.
                        if (i > j)
                            moveTo = -1;
                        else
                            moveTo = j;
                        // Two patches that overlay or supersede each other would swap places
                        // forever, so this case is rejected with an exception instead.
                        if (q.isOverlay(p.getPatchID()) || q.isSuperset(p)){
                            buff.setLength(0);
                            buff.append("Circular overlay between patch ");
                            buff.append(p.getPatchID()).append(" and patch ");
                            buff.append(q.getPatchID());
                            RuntimeException re = new RuntimeException(buff
                                                                        .toString());
                            throw re;
                        }
                    }
                }
            }
            if (moveTo != -1){
                PatchObject removeAtIndex = pList.get(i);
                PatchObject moveToIndex   = pList.get(moveTo);
                // Once a composite is among the patches, a patch outside it that overlays a member
                // is placed at the position of the active constituent rather than right after the
                // member.
                if (activeConstituentId != null && !isSubPatchOfComposite(removeAtIndex, activeConstituentId)
                        && isSubPatchOfComposite(moveToIndex, activeConstituentId)) {
                    // The moving patch does not belong to the composite, and the overlaid patch belongs to it, so it is inserted at the end of the composite
                    // Use the index of the active patch in the composite instead of moveTo
                    int indexOfActivePatch = getIndexOfActivePatchInComposite(pList, activeConstituentId);
                    OLogger.justlog(OLogger.INFO, "Will move after end of PSU, index: "+indexOfActivePatch);
                    PatchObject p = pList.remove(i);
                    pList.add(indexOfActivePatch, p);
                }
                else {
                    // After remove(i) every later index shifts down by one, so add(moveTo) puts p
                    // directly behind the patch that was at moveTo.
                    PatchObject p = pList.remove(i);
                    pList.add(moveTo, p);
                }
            }
            else {
               // no more overlay
               i++; 
            }
        }
        if (isOverlay) {
            PatchObject[] sortList = new PatchObject[pList.size()];
            buff.setLength(0);
            buff.append("Final sorted list is : ");
            // The list is built in apply order; rollback callers get the same order reversed, so a
            // patch is rolled back before the patches it overlays.
            if (forApply)
                for (int j = 0, i = 0; i < pList.size(); j++, i++) {
                    sortList[j] = pList.get(i);
                    buff.append(" ").append(sortList[j].getPatchID());
                }
            else
                for (int j = pList.size() - 1, i = 0; j >= 0; j--, i++) {
                    sortList[i] = pList.get(j);
                    buff.append(" ").append(sortList[i].getPatchID());
                }
            OLogger.justlog(OLogger.INFO, new String(buff));
            return sortList;
        }
        else {
            // The caller's own array is returned untouched when no patch overlays another.
            return pObjs;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Sorts the entries so that each entry comes after the entries it overlays.
    public static OneOffEntry[] sortOnOverlay(OneOffEntry[] pObjs) {
        boolean isOverlay = false;
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        buff.append("OPatchSessionHelper::sortOnOverlay()");
        ArrayList pList = new ArrayList();
        if (pObjs == null || pObjs.length == 0 || pObjs.length == 1 ) {
            buff.append(" pObjs is null or 0 or 1, so no sorting.");
            OLogger.debug(buff);
            return pObjs;
        }

        buff.append(" Given list - ");
        for (int pIter = 0; pIter < pObjs.length; pIter++) {
            pList.add(pObjs[pIter]);
            buff.append("  ").append(pObjs[pIter].getID());
        }
        OLogger.debug(buff);

        // Same move-and-recheck loop as sortOnOverlay_old, but only overlay relations count and
        // there is no composite handling or reversal.
        for (int i = 0; i < pList.size() ; ) {
            int moveTo = -1;
            for (int j = 0; j < pList.size(); j++) {
                OneOffEntry p = (OneOffEntry) pList.get(i);
                OneOffEntry q = (OneOffEntry) pList.get(j);
                if (!p.equals(q)){
                    if (p.isOverlay(q.getID())){
                        isOverlay = true;
                        if (i > j)
                            moveTo = -1;
                        else
                            moveTo = j;
                        // Mutual overlay would make the two entries swap forever, so it is
                        // rejected.
                        if (q.isOverlay(p.getID())){
                            buff.setLength(0);
                            buff.append("Circular overlay between patch ");
                            buff.append(p.getID()).append(" and patch ");
                            buff.append(q.getID());
                            RuntimeException re = new RuntimeException(buff
                                                                        .toString());
                            throw re;
                        }
                    }
                }
            }
            if (moveTo != -1){
                OneOffEntry p = (OneOffEntry) pList.remove(i);
                pList.add(moveTo, p);
            }
            else {
               // no more overlay
               i++; 
            }
        }
        if (isOverlay) {
            OneOffEntry[] sortList = new OneOffEntry[pList.size()];
            buff.setLength(0);
            buff.append("Final sorted list is : ");
            for (int j = 0, i = 0; i < pList.size(); j++, i++) {
                sortList[j] = (OneOffEntry) pList.get(i);
                buff.append(" ").append(sortList[j].getID());
            }
            OLogger.debug(buff);
            return sortList;
        }
        else {
            return pObjs;
        }
    }
   
    
    public static PatchObject[] sortOnApplyTime(PatchObject[] pObjs, String oracleHomePath) {
        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        } catch (Throwable t) {
            // The read-service failure is rethrown unchecked with its message and stack trace.
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }
        OneOffEntry[] oneOffs = readServices.getInstalledPatchesIncludeInactive(); 
        
        List<PatchObject> sortList   = new ArrayList<PatchObject>();
        // The array keeps pObjs.length slots, so patches not found in the inventory leave null
        // entries at the end.
        PatchObject[] sortArrays = new PatchObject[pObjs.length];
        
        Map<String, PatchObject> rObjMap     = new HashMap<String, PatchObject>();
        for(PatchObject po : pObjs){
            // A patch ID given twice keeps only its last PatchObject.
            rObjMap.put(po.getPatchID(), po);
        }
        
        // The installed patches are walked from last to first, so the result is in the reverse of
        // inventory order, and only patches present in the inventory are kept.
        for(int i = oneOffs.length-1; i>=0; i--){
            OneOffEntry oneOff = oneOffs[i];
            if(rObjMap.containsKey(oneOff.getPatchID())){
                sortList.add(rObjMap.get(oneOff.getPatchID()));
            }
        }
        
        sortList.toArray(sortArrays);
        return sortArrays;        
    }
     
   

   // This method retrieves the oracle home of all the dbs registered with the crs of the machine
    public static String[] getDBHomes(String crsHome)
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug())
        {
            buff.append("OPatchSessionHelper::getDBHomes() call");
            OLogger.debug(buff);
        }
        ArrayList dbHomes = new ArrayList();
        String srvctl = crsHome + File.separator + "bin" + File.separator + "srvctl";
        Path nioSrvctl = WrapperFactory.getNioServiceWrapper().getPath(srvctl);
        // Missing srvctl is an error, while a failing "srvctl config" only yields an empty result.
        if(!Files.exists(nioSrvctl)){
            buff.setLength(0);
            buff.append("Command 'srvctl' does not exist in CRS home. Please provide valid CRS home.");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }        
        String getinstancesCmd = srvctl + " config";
        SystemCall.ExecReturn rs = SystemCall.runtimeExec(getinstancesCmd);
        if (rs.isOK())
        {
            // "srvctl config" prints one database name per line; blank lines are skipped.
            String[] instances = rs.getNormalMessage().split("\n");            
            for(int i=0;i<instances.length;i++)
            {
                if(instances[i]!=null && !instances[i].equals(""))
                {
                    String getdbhomesCmd = getinstancesCmd + " database -d " + instances[i];
                    SystemCall.ExecReturn dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                    if (dbhomesRs.isOK())
                    {
                        String[] sentences = dbhomesRs.getNormalMessage().split("\n");
                        for(int j=0;j<sentences.length;j++)
                        {
                            if(sentences[j].startsWith("Oracle home:"))
                            {
                                // The +1 skips the blank after the colon, so "Oracle home:
                                // /u01/db" yields "/u01/db".
                                dbHomes.add(sentences[j].substring("Oracle home:".length() + 1));
                            }
                        }
                        // No "Oracle home:" line, take the third column of three-column lines
                        if(dbHomes.size() == 0)
                        {
                            for(int j=0;j<sentences.length;j++)
                            {
                                TreeSet set = new TreeSet();
                                // A line with leading whitespace splits into an empty first token
                                // plus the columns, so it does not count as three columns.
                                String[] parts = sentences[j].split("\\s+");
                                if (parts == null || parts.length != 3) 
                                    continue;
                                
                                if (parts[2] == null || parts[2].trim().equals("")) 
                                    continue;
                                
                                set.add(parts[2]);
                                if (set.size() == 0) 
                                    continue;
                                
                                dbHomes.addAll(set);
                            }
                        }
                    }		
                    else
                    {
                        // When the per-database query fails, the verbose listing of all databases
                        // is used and the second whitespace separated column of each line that
                        // has one is taken.
                        getdbhomesCmd = getinstancesCmd + " database -v";
                        dbhomesRs = SystemCall.runtimeExec(getdbhomesCmd);
                        if (dbhomesRs.isOK())
                        {
                            String[] outputs = dbhomesRs.getNormalMessage().split("\n");
                            for(int j=0;j<outputs.length;j++)
                            {
                                String[] parts = outputs[j].split("\\s+");
                                if (parts.length > 1)
                                    dbHomes.add(parts[1]);
                            }
                        }
                    }
                }
            }
        }	
        String[] allDBHomes = new String[dbHomes.size()];
        dbHomes.toArray(allDBHomes);
        return allDBHomes;
    }




    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Creates the session properties file of the given oracle home with the
    // session name, session ID, patch IDs and triggered patch IDs.
    // Sample file output:
    // ==============================================
    // SessionName=OPatchSession
    // SessionID=9876544321
    // PatchID=1234567,1568756,1356798
    // TriggeredPatchID=
    // ==============================================
    public static void createSessionProperties(String oracleHomePath,
                                          String session,
                                          String sessionID,
                                          String[] patchID,
                                          String[] triggeredPatchID) throws RuntimeException{
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        if (OPatchEnv.isOPatchDebug()) {
            buff.append("OPatchSessionHelper::createSessionProperties()");
            OLogger.debug(buff);
        }
        String propertiesPath = OPatchEnv.getSessionProperties(oracleHomePath);

        // Iterate over patchID and form the property.
        StringBuffer combinedpatchID = new StringBuffer();
        StringBuffer combinedTriggeredPatchID = new StringBuffer();
        // At least one patch ID is required; an empty triggered list just leaves
        // "TriggeredPatchID=" empty.
        if (patchID == null || patchID.length == 0) {
            throw new RuntimeException("PatchID not specified");
        }
        else {
            combinedpatchID.append(patchID[0]);
            for (int i = 1; i < patchID.length; i++) {
                combinedpatchID.append(",");
                combinedpatchID.append(patchID[i]);
            }
        }
        if ((triggeredPatchID != null) &&
            (triggeredPatchID.length > 0)) {
            combinedTriggeredPatchID.append(triggeredPatchID[0]);
            for (int i = 1; i < triggeredPatchID.length; i++) {
                combinedTriggeredPatchID.append(",");
                combinedTriggeredPatchID.append(triggeredPatchID[i]);
            }
        }

        // form the properties file content
        StringBuffer fileContents = new StringBuffer("");
        fileContents.append("SessionName=");
        fileContents.append(session);
        fileContents.append("\n");
        fileContents.append("SessionID=");
        fileContents.append(sessionID);
        fileContents.append("\n");
        fileContents.append("PatchID=");
        fileContents.append(combinedpatchID);
        fileContents.append("\n");
        fileContents.append("TriggeredPatchID=");
        fileContents.append(combinedTriggeredPatchID);
        
        // Write the properties to the file.
        if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Writing the session properties file with the following :\n");
            buff.append(fileContents);
            OLogger.debug(buff);
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(propertiesPath);
        try{
            // The old file is removed first so the new one is created with the permissions set
            // below rather than inheriting those of an earlier file.
            Files.deleteIfExists(f);
        } catch (IOException e) {
            buff.setLength(0);
            buff.append("Unable to delete the existing file \"");
            buff.append(propertiesPath);
            buff.append("\"");
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString());
        }
        try {
            SystemCall.createNewFile(propertiesPath);
            // POSIX permissions are not supported on Windows file systems, where
            // setPosixFilePermissions would throw UnsupportedOperationException.
            if (!OPatchEnv.isWindows()) {
                // Owner read and write, group read, nothing for others; set before any content is
                // written.
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
                Files.setPosixFilePermissions(f, perms);
            }
            OutputStream fop = Files.newOutputStream(f);
            PrintStream ps = new PrintStream(fop);
            // println ends the last property with a newline.
            ps.println(fileContents);
            ps.close();
            fop.close();
        } catch (FileNotFoundException e) {
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        } catch (IOException ioe) {
            RuntimeException re = new RuntimeException(ioe);
            re.setStackTrace(ioe.getStackTrace());
            throw re;
        }
    }

    public static void loadExternalLibFile(String libFilePath)
    {
    }

    /*
     * Runs cleanup with the log file level turned off, and sets it back to
     * INFO afterwards.
     */
    public static void cleanupWithoutLog(String oracleHomePath) {
        try {
            // The log file level is turned back on at INFO afterwards, not at whatever level was
            // set before.
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[]{Level.OFF.intValue()});
            cleanup(oracleHomePath);
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "setLogFileLevel", new Object[]{Level.INFO.intValue()});
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e);
        }
    }

    public static void cleanup(String oracleHomePath) {
        // Cleanup runs if either the system write rule or the OUI read rule allows continuing.
        if (!Rules.SystemWrite_continue() && !Rules.OUIRead_continue())
        {
            return;
        }
        try {
            // The silent flag is saved so it can be put back once cleanup has run.
            boolean isSilent = OPatchEnv.isSilent();
            OPatchEnv.setSilent(true);
            OPatchACL.invokeOLogger(new OPatchSessionHelper(), "disableConsoleOutput", null);
            // clean up the jar action cache
            JarActionHelper.cleanUpDeleteJarActionCache();

            OUSession.cleanup(oracleHomePath);
            OPatchEnv.setSilent(isSilent);        
        } catch (ExitOPatchException e) {
            OLogger.printStackTrace(e); 
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e); 
        } catch (IllegalAccessException e) {
            OLogger.printStackTrace(e); 
        } finally {
            // Console output is turned back on even if cleanup threw.
            try {
                OPatchACL.invokeOLogger(new OPatchSessionHelper(), "enableConsoleOutput", null);
            } catch (IllegalAccessException e) {
                OLogger.printStackTrace(e);
            }
        }

    }


    private static Method initAddMethod() {
        try {
            // addURL is protected in URLClassLoader, so it is looked up reflectively and made
            // accessible; any failure, including the one from setAccessible, is rethrown
            // unchecked.
            Method add = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            add.setAccessible(true);
            return add;
        } catch (Exception e) {
            RuntimeException rt = new RuntimeException(e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
    }

    public static void loadFMWRelatedLibFile() {
      Properties prop = System.getProperties();
      boolean isWindows = OPatchEnv.isWindows();
      if(prop != null) {
        String oh = prop.getProperty("OPatch.ORACLE_HOME");
        String fmwComponentHome = prop.getProperty("OPatch.FMW_COMPONENT_HOME");
        String commonComponentsHome = prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");
        String weblogicClasspath = prop.getProperty("OPatch.WEBLOGIC_CLASSPATH");
        String opatchClasspath = prop.getProperty("OPatch.OPATCH_CLASSPATH");
        String classpath = prop.getProperty("java.class.path");
         StringTokenizer st1 = null;

        if(null != weblogicClasspath) {
          // Add the weblogic classpath to the java classpath
          if (isWindows) {
              classpath = classpath + ";" + weblogicClasspath;
              st1 = new StringTokenizer(weblogicClasspath,";");
          } else {
              classpath = classpath + ":" + weblogicClasspath;
              st1 = new StringTokenizer(weblogicClasspath,":");
          }
          // java.class.path is updated as soon as the WebLogic entries are added; it is set again
          // below with the remaining jars.
          prop.setProperty("java.class.path", classpath);
        }
         StringTokenizer st2 = null;
         if(null != opatchClasspath) {
            if (isWindows) {
               classpath = classpath + ";" + opatchClasspath;
               st2 = new StringTokenizer(opatchClasspath,";");
     
         } else {
               classpath = classpath + ":" + opatchClasspath;
               st2 = new StringTokenizer(opatchClasspath,":");
            }
         }
        
        ArrayList fmwRelatedLibFileList = new ArrayList();
        StringBuffer libFile = new StringBuffer("");

        libFile.append(fmwComponentHome);
        libFile.append(File.separator);
        libFile.append("soa");
        libFile.append(File.separator);
        libFile.append("modules");
        libFile.append(File.separator);
        libFile.append("oracle.soa.fabric_11.1.1");
        libFile.append(File.separator);
        libFile.append("oracle.soa.wlstman.jar");

        fmwRelatedLibFileList.add(libFile.toString());
        if (isWindows) {
            classpath = classpath + ";" + libFile.toString();
        } else {
            classpath = classpath + ":" + libFile.toString();
        }

        libFile = new StringBuffer("");
        libFile.append(commonComponentsHome);
        libFile.append(File.separator);
        libFile.append("modules");
        libFile.append(File.separator);
        libFile.append("oracle.ldap_11.1.1");
        libFile.append(File.separator);
        libFile.append("ldifloadtool.jar");
        fmwRelatedLibFileList.add(libFile.toString());
        if (isWindows) {
            classpath = classpath + ";" + libFile.toString();
        } else {
            classpath = classpath + ":" + libFile.toString();
        }

	libFile = new StringBuffer("");
	libFile.append(oh);
	libFile.append(File.separator);
	libFile.append("biapps");
	libFile.append(File.separator);
	libFile.append("patch");
	libFile.append(File.separator);
	libFile.append("biappspatch.jar");
	fmwRelatedLibFileList.add(libFile.toString());
	if (isWindows) {
		classpath = classpath + ";" + libFile.toString();
	} else {
		classpath = classpath + ":" + libFile.toString();
	}

	// The full classpath must be in the system property before the out-of-process JVMs are updated
	// from it.
	prop.setProperty("java.class.path", classpath);

	// explicitly update the classpath for OOP JVMs
	OPatchOOPHelper.updateClassPath();

	// Add weblogic jars to the fmwRelatedLibFileList
	while (st1 != null && st1.hasMoreTokens())
	{
		String libPath = st1.nextToken();
		fmwRelatedLibFileList.add(libPath);
	}

	// Add opatch classpath jars to the fmwRelatedLibFileList
	while (st2 != null && st2.hasMoreTokens())
	{
		String libPath = st2.nextToken();
		fmwRelatedLibFileList.add(libPath);
	}
            
	// Load all the jars, also into the OOP JVMs
	for(int i=0;i<fmwRelatedLibFileList.size();i++){
		loadExternalLibFile((String)fmwRelatedLibFileList.get(i));
		OPatchOOPHelper.loadExternalLibs((String)(fmwRelatedLibFileList.get(i)));
	}
	  
      } 
    }


    public static void loadRACRelatedLibFile ()
    {
        //put srvm*.jar into classpath
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if (null != prop)
        {
            //get oracle home
            String oh = prop.getProperty("OPatch.ORACLE_HOME");
            // A missing or empty OPatch.ORACLE_HOME is fatal, because every jar path is built from
            // it.
            if (null == oh || oh.equals(""))
            {
                throw new RuntimeException("Failed to load SRVM jar due to oracle home is not valid:" + oh);
            }

            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer(OPatchEnv.getBufferSize());
            StringBuffer srvmhas_lib_location = new StringBuffer(OPatchEnv.getBufferSize());

            List<StringBuffer> listBuffer = new ArrayList<StringBuffer>();
            listBuffer.add(srvm_lib_location);
            listBuffer.add(srvmhas_lib_location);
            // Get all the jar path.
            for (StringBuffer b : listBuffer) {
                // On Unix with home /u01/oh this yields /u01/oh/jlib/srvm.jar and
                // /u01/oh/jlib/srvmhas.jar.
                b.append(oh);
                b.append(File.separator);
                b.append("jlib");
                b.append(File.separator);
            }

            // Add the jar name to the path.
            listBuffer.get(0).append("srvm.jar");
            listBuffer.get(1).append("srvmhas.jar");

            // Only in all-node mode must both jars exist, and they are then added to the running
            // class path. Otherwise the paths are still appended below even if the files are
            // absent.
            if (OPatchEnv.isAllNode())
            {
                // If anything required jar is missing, just throw exception immediately.
                for (StringBuffer b : listBuffer) {
                    String jar_str = b.toString();
                    if (new File(jar_str).exists())
                    {
                        try
                        {
                            ClassPathAdder.add(Paths.get(jar_str));
                            OLogger.justlog(OLogger.INFO,"Loaded jar: "+ jar_str + "  dynamically at runtime");
                        }
                        catch(Exception e)
                        {
                            OLogger.printStackTrace(e);
                            throw new RuntimeException("Failed to load jar at runtime:"+ jar_str);
                        }
                    }
                    else
                    {
                        throw new RuntimeException("Required jar: " + jar_str + " does not exist.");
                    }

                }
            }


            // The separator is ";" on Windows and ":" elsewhere, matching the platform path
            // separator.
            if (isWindows)
            {
                //need to append srvm.jar into classpath
                classpath = classpath + ";" + srvm_lib_location.toString() + ";" + srvmhas_lib_location.toString();
            }
            else
            {
                classpath = classpath + ":" + srvm_lib_location.toString() + ":" + srvmhas_lib_location.toString();
            }

            OLogger.justlog(OLogger.INFO, "Loading classpatch: " + classpath);
            // Changing java.class.path alone does not alter classes already visible to the running
            // class loader.
            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();

            // also load the jar and corresponding dll library
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }

    public static void loadRACRelatedLibFile (String oh)
    {
        Properties prop = System.getProperties();
        boolean isWindows = OPatchEnv.isWindows();
        if (null != prop)
        {
            String oui = "";

            String classpath = prop.getProperty("java.class.path");

            StringBuffer srvm_lib_location = new StringBuffer(OPatchEnv.getBufferSize());


            if (null == oui || oui.equals(""))
            {
                srvm_lib_location.append(oh);
                srvm_lib_location.append(File.separator);
                srvm_lib_location.append("oui");
            }
            else
            {
                srvm_lib_location.append(oui);
            }

            srvm_lib_location.append(File.separator);
            srvm_lib_location.append(OPatchEnv.isNextGen()?"modules":"jlib");
            srvm_lib_location.append(File.separator);
            // The path is <oh>/oui/jlib/srvm.jar, or <oh>/oui/modules/srvm.jar on next gen.
            srvm_lib_location.append("srvm.jar");

            if (isWindows)
            {
                //need to append srvm.jar into classpath
                classpath = classpath + ";" + srvm_lib_location.toString();
            }
            else
            {
                classpath = classpath + ":" + srvm_lib_location.toString();
            }

            prop.setProperty("java.class.path", classpath);

            OPatchOOPHelper.updateClassPath();

            // also load the jar and corresponding dll library
            loadExternalLibFile(srvm_lib_location.toString());
            OPatchOOPHelper.loadExternalLibs(srvm_lib_location.toString());
        }
    }

    public static void loadCRSRelatedLibFiles(String oracleHomePath)
    {

        // For example, /u01/oh/jlib/netcfg.jar, or /u01/oh/modules/netcfg.jar on next gen.
        String jlibLoc = oracleHomePath + File.separator +
                (OPatchEnv.isNextGen() ? "modules" : "jlib");
        String srvmasm = jlibLoc + File.separator + "srvmasm.jar";
        String srvmhas = jlibLoc + File.separator + "srvmhas.jar";
        String netcfg =  jlibLoc + File.separator + "netcfg.jar";

        try
        {
            // The jars are loaded before java.class.path is extended. A failure at any step is
            // rethrown unchecked with the original stack trace.
            loadExternalLibFile(srvmasm);
            loadExternalLibFile(srvmhas);
            loadExternalLibFile(netcfg);

            // also load the jar and corresponding dll library
            OPatchOOPHelper.loadExternalLibs(srvmasm);
            OPatchOOPHelper.loadExternalLibs(srvmhas);
            OPatchOOPHelper.loadExternalLibs(netcfg);

            String classpath = System.getProperty("java.class.path");
            if(OPatchEnv.isWindows()) {
                classpath = classpath + ";" + srvmasm;
                classpath = classpath + ";" + srvmhas;
                classpath = classpath + ";" + netcfg;
            } else {
                classpath = classpath + ":" + srvmasm;
                classpath = classpath + ":" + srvmhas;
                classpath = classpath + ":" + netcfg;
            }
            System.setProperty("java.class.path", classpath);
            OPatchOOPHelper.updateClassPath();

        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            RuntimeException re = new RuntimeException(e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }


    // run rvp regeneration if needed only for next gen. opatch
    public static void runLibraryRegeneration(PatchObject patchObject,
                                              String oracleHomePath,
                                              boolean isAutoRollback)
    {
        // Regeneration runs only on next-gen OPatch, and never when CUP is supported.
        if( !OPatchEnv.isNextGen()
                || OPatchEnv.isCUPSupported() )
        {
            return;
        }
        StringBuffer ts = new StringBuffer(OPatchEnv.getBufferSize());
        String sessionName = "";
        // Check whether library regeneration is needed
        // (for apply/rollback/autoRollback session)
        if (patchObject.shouldInvokeRegenerateLibrary()
                || isAutoRollback)
        {
            ts.setLength(0);
            ts.append("Start regenerating library files at ");
            OLogger.logTime(ts);

            // Get session name
            sessionName = OPatchEnv.getSessionName();

            RegenerateLib rLib;

            // if this is an apply session (should trigger auto rollback when failed),
            // its original to-be-applied patch and potential-be-rolledback patches
            // should be merged, and then sent to RegenerateLib constructor()
            if( sessionName != null && sessionName.equals("apply") )
            {
                // Auto-rollback candidates come first and the patch being applied goes last. For
                // example, with 2 candidates the array has 3 slots and patchObject sits at index
                // 2.
                PatchObject [] arbPatches = OPatchEnv.getArbPatchObjectsForRLib();
                PatchObject [] mergedPatches  = new PatchObject[arbPatches.length + 1];
                // copy each arbPatches to mergedPatches;
                ts.setLength(0);
                ts.append("Patches proceed for library regeneration checking from apply session are\n");
                ts.append("[");
                for (int i = 0; i < arbPatches.length; i++)
                {
                    mergedPatches[i] = arbPatches[i];
                    ts.append( mergedPatches[i].getPatchID() + ", ");
                }
                // merge the regular apply patch
                mergedPatches[arbPatches.length] = patchObject;
                ts.append( mergedPatches[ arbPatches.length ].getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);

                rLib =  new RegenerateLib( mergedPatches, oracleHomePath );
            }
            else // non apply session (rollback session) call the regular constructor
            {
                ts.setLength(0);
                ts.append("Patches proceed for library regeneration checking from rollback session are\n");
                ts.append("[");
                rLib =
                        new RegenerateLib( patchObject, oracleHomePath );
                ts.append( patchObject.getPatchID() + ", ");
                ts.append("]");
                OLogger.logTime(ts);
            }
            try
            {
                rLib.regenerate();
            }
            catch (Throwable t)
            {
                // print the exception error stack
                ts = new StringBuffer(String.valueOf(t.getMessage()));
                OLogger.logTime(ts);
                OLogger.printStackTrace(t);
                // throw RuntimeException to terminate the session
                RuntimeException re = new RuntimeException(t.getMessage(), t);
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            ts.setLength(0);
            ts.append("Finish regenerating library files at ");
            OLogger.logTime(ts);
        }
        else
        {
            ts.setLength(0);
            ts.append("In ");
            // Get session name
            sessionName = OPatchEnv.getSessionName();
            ts.append("session "+ sessionName + ": ");
            ts.append("library regeneration for patch ");
            ts.append( patchObject.getPatchID());
            ts.append(" is delayed. It will be done in the end.");
            OLogger.logTime(ts);
        }
    }

    public static void runLibraryRegeneration(PatchObject [] patchObjects,
                                              String oracleHomePath)
    {
        if( !OPatchEnv.isNextGen()
                || OPatchEnv.isCUPSupported() )
        {
            return;
        }
        StringBuffer ts = new StringBuffer(OPatchEnv.getBufferSize());
        ts.append("Start the delayed library regeneration at ");
        OLogger.logTime(ts);
        ts.setLength(0);
        ts.append( "Patches proceed for library regeneration checking from napply/nrollback session are\n");
        ts.append("[");
        for(int i=0; i<patchObjects.length; i++)
        {
            ts.append( patchObjects[i].getPatchID() + ", ");
        }
        ts.append("]");
        OLogger.logTime(ts);
        RegenerateLib rLib =
                new RegenerateLib ( patchObjects, oracleHomePath );
        try
        {
            rLib.regenerate();
        }
        catch (Throwable t)
        {
            // print the exception error stack
            ts = new StringBuffer(String.valueOf(t.getMessage()));
            OLogger.logTime(ts);
            OLogger.printStackTrace(t);
            // throw RuntimeException to terminate the session
            RuntimeException re = new RuntimeException(t.getMessage(), t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }

        ts.setLength(0);
        ts.append("Finish the delayed library regeneration at ");
        OLogger.logTime(ts);
    }

    public static void setupRLibBackupDir(String oracleHomePath,
            String cookedPatchID)
    {
        // The result is <patch storage dir>/library_backup.
        String patchStorageDir = OPatchEnv.getPatchStorageDirectoryPath(
            oracleHomePath, cookedPatchID);
        StringBuilder sb = new StringBuilder(OPatchEnv.getBufferSize());
        sb.append(patchStorageDir);
        sb.append(File.separator);
        sb.append("library_backup");
        OPatchEnv.setRLibBackupDir(sb.toString());
    }


    public static boolean CanWrite(String oracleHomePath, Path dst)
    {
        IIPMReadServices readServices = null;
        try
        {
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }
        catch(Throwable t)
        {
            OLogger.printlnOnLog("Throwable occured: " + t.getMessage());
            RuntimeException rt = new RuntimeException("Error in Load IIPMReadServices.", t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }
        int platformID = 0;
        try
        {
            platformID = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
        }
        catch (Throwable t)
        {
            // If the platform ID lookup fails, 0 is used, so the check falls through to the plain
            // Files.isWritable test.
            platformID = 0;
        }

        // platforms whose write check goes through canWriteForHpPlatform first
        if( platformID == 59
                || platformID == 2
                || platformID == 278
                || platformID == 197 )
        {
            // The result is true if either check allows writing. Files.isWritable is only
            // consulted when the first check returns false.
            boolean canWrite = OUIReplacer.canWriteForHpPlatform(dst.toAbsolutePath().toString());
            if(!canWrite)
            {
                canWrite = Files.isWritable(dst);
            }
            return canWrite;
        }
        return Files.isWritable(dst);
    }

    /**
     * Check whether a patch is type of ESys or not
     * @param patchLoc patch location
     * @return true if the patch is an engineered-system patch
     */
    public static boolean checkIsEsysPatch(final String patchLoc)
    {
        // disable the console output of PatchSDK.
        final boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        boolean hasBundle = false;

        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchLoc);

        // we got directory path, check whether this directory contains bundle.xml
        if (f == null || !Files.exists(f) || Files.isDirectory(f) ){
            // Each entry's full path is tested by substring, so any direct child whose path
            // contains "bundle.xml" counts. Only immediate children are listed, not
            // subdirectories. An IOException is logged and leaves hasBundle false, so the result
            // is false.
            try(DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
                for( Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                    String entry = iterator.next().toString();
                    if( entry.indexOf("bundle.xml") != -1 ) {
                        hasBundle = true;
                    }
                }
            }
            catch (IOException e)
            {
                OLogger.debug(e.getMessage());
            }
        }

        if(hasBundle == true) // the patch directory contains bundle.xml
        {
            try
            {
                if( !isConsoleOutputDisabled )
                {
                    // The patch SDK would otherwise print to the console while parsing the
                    // package.
                    OLogger.disableConsoleOutput(true);
                }
                // Both package exceptions below mean the location is not a readable patch, and
                // both give false rather than an error.
                PatchVariant pv = OPatchPatchFactory.getPatchInstance(patchLoc);
                if( pv.getPatchType() == PatchType.ENGSYSTEM )
                {
                    return true;
                }
                return false;
            }
            catch (PatchPackageException e)
            {
                return false;   // not good patch
            }
            catch (InvalidPatchPackageException e)
            {
                return false; // if patch location is not even a package ( zip )
            }
            finally
            {
                // Console output is re-enabled only if it was enabled on entry, so a caller that
                // had already disabled it keeps it disabled after return.
                if( !isConsoleOutputDisabled )
                {
                    OLogger.enableConsoleOutput(true);
                }
            }
        }
        return false;
    }


    public static boolean checkApplyHasCompositePatch(String oracleHomePath){

        try {
            OneOffEntry[] patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, OPatchEnv.getNApplySessionName());

            // Returns true at the first composite patch and false for an empty list. Any lookup
            // failure is rethrown unchecked.
            for (OneOffEntry patchToApply : patchesToApply) {
                if (patchToApply.getIsComposite())
                    return true;
            }
            return false;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    // Collects all the variables required for checking if the RAC node requires rollback operation.
    public static class LocalInfo{

        private IIPMReadServices readServices;
        private PatchObject patchObject;
        /**
         * The public constructor boxes a primitive, so this field is never null when set through
         * it.
         */
        private Boolean needRollback;
        private Rac.RacType racType;
        private RacProcessor.MinDowntimeNodeSelection selects;

        /**
         * Outside code must supply every field through the public constructor.
         */
        private LocalInfo(){}

        public LocalInfo( IIPMReadServices rs, PatchObject po, boolean nRb,
                          Rac.RacType rt, RacProcessor.MinDowntimeNodeSelection sel){

            this.readServices = rs;
            this.patchObject = po;
            this.needRollback = nRb;
            this.racType = rt;
            this.selects = sel;
        }

        // getters

        protected IIPMReadServices getReadServices(){
            return this.readServices;
        }
        protected PatchObject getPatchObject(){
            return this.patchObject;
        }
        protected Boolean getNeedRollback(){
            return this.needRollback;
        }
        protected Rac.RacType getRacType(){
            return this.racType;
        }
        protected RacProcessor.MinDowntimeNodeSelection getSelection(){
            return this.selects;
        }
    }

    private static boolean isCASReportSDK() {
        // True only for a CAS-flow report in SDK mode during the phase-one report.
        return (OPatchEnv.isReport() && OPatchEnv.isCASFlow() && OPatchEnv.isOPatchSDKMode() && OUSession.isPhaseOneReport());
    }


    // we use brute force to check the rollback order.
    public static boolean validateRollbackOrder(PatchObject[] pObjs) {
        boolean isCorrect = true;

        // Every later entry is compared with every earlier one, O(n^2). The order is wrong if a
        // later patch overlays an earlier patch or is a superset of it. An empty or one-element
        // array always passes.
        for (int i = pObjs.length - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (pObjs[i].isOverlay(pObjs[j].getPatchID()) || pObjs[i].isSuperset(pObjs[j])) {
                    isCorrect = false;
                    return isCorrect;
                }
            }
        }

        return isCorrect;
    }

    ////////// private member functions

    /**
     * This functions returns a single ID used to represent all platforms constitutents found in a composite patch.
     *
     * @param pList patch objects to inspect
     * @return the shared active constituent id, or null if there is none or they differ
     */
    private static String getSharedActiveConstituentId(List<PatchObject> pList){
        if (null == pList) return null;

        int size = pList.size();
        OLogger.justlog(OLogger.INFO, "size of PatchObject list: " + size);
        String activeId = null;
        for (int i=0; i<size; i++){
            PatchObject po = pList.get(i);
            if (po.getIsComposite() && po.isActiveCompositeSubPatch()) {

                String temp = po.getPatchInventory().constituentActiveField;
                OLogger.justlog(OLogger.INFO,  "Constituent id: " + temp);
                if (null == activeId) {
                    activeId = temp;
                }
                else {
                    // Constituent ids are compared ignoring case, so "A" and "a" count as one id.
                    // Any mismatch makes the result null. Null is also returned for a null list or
                    // when no active composite sub-patch is present.
                    if (0 != activeId.compareToIgnoreCase(temp)) {
                        activeId = null;
                        break;
                    }
                }
            }
        }
        return activeId;
    }

    private static boolean isSubPatchOfComposite(PatchObject po, String activeConstituentId) {

        if ((null == po) || (null == activeConstituentId)) return false;

        if (po.getIsComposite()) {
            String poActiveId = po.getPatchInventory().constituentActiveField;
            // This is a case-sensitive substring test, unlike the case-insensitive equality in
            // getSharedActiveConstituentId.
            if (poActiveId.contains(activeConstituentId)) {
                OLogger.justlog(OLogger.INFO, "Oneoff [" + po.getPatchID() + "] is sub-patch of composite(s): " + poActiveId);
                return true;
            }
        }
        return false;
    }

    // Returns the index of the patch whose id matches the active constituent id, or -1.
    private static int getIndexOfActivePatchInComposite(List<PatchObject> pList, String activeConstituentId) {
        if ((null == pList) || (null == activeConstituentId)) return -1;


        int size = pList.size();
        OLogger.justlog(OLogger.INFO, "getIndexOfActivePatchInComposite (size=" + size + ") - activeConstituent ID: " + activeConstituentId);

        for (int i=0; i<size; i++) {
            PatchObject po = pList.get(i);
            String id = po.getPatchID();
            OLogger.justlog(OLogger.INFO, "PO id: " + id);
            // The first case-insensitive match wins. With no match the result is -1.
            if (0 == id.compareToIgnoreCase(activeConstituentId)) {
                return i;
            }
        }
        OLogger.justlog(OLogger.WARNING, "Found no match of active constituent id: " + activeConstituentId);
        return -1;
    }

}
