package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper {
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
                    long x = Long.parseLong(minVersions[i]);
                    longVal[i] = x;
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
        BufferedWriter fw = null;
        BufferedWriter interimWrite = null;

        try {
            fw = Files.newBufferedWriter(interimInvObj, Charset.forName("UTF-8"));
            interimWrite = new BufferedWriter(fw);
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
            interimWrite.close();
            fw.close();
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

}
