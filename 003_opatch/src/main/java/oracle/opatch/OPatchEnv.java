package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchext.SecurePrompter;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Settings and state of one OPatch run, all static.
 *
 * Command-line options reach this class through one store, filled by the program's start with
 * setOption(name, value): the name without its leading '-' (case does not matter), the value ""
 * for a bare flag. Each setting getter reads its option from that store and falls back to a plain
 * default; the setters the code calls write the same store. Paths are derived from the home.
 */
public class OPatchEnv {

    /** Name of the patch storage directory directly under an Oracle home. */
    private static final String PATCH_STORAGE = ".patch_storage";

    private static final int BUFFER_SIZE = 1024;

    private static final Map<String, String> options = new HashMap<String, String>();

    // run state that is not an option
    private static final Properties opatchProperties = new Properties();
    private static final Set<String> filesAlreadyCopied = new HashSet<String>();
    private static String sidSubsetValue = "";
    private static int casInitCounter = 0;
    private static NApplyData napplyData = null;
    private static ArrayList wlsPrereqOneOffsList = new ArrayList();
    private static PatchObject[] arbPatchObjectsForRLib = new PatchObject[0];
    private static OneOffEntry[] regressedPatchinPoh = new OneOffEntry[0];
    private static String rLibBackupDir = null;

    /** Takes the name of the memento of the current patch in the CAS repository flow. */
    public static final PatchMementoWrapper PATCH_MEMENTO_WRAPPER = new PatchMementoWrapper();

    /** The memento name of the current patch in the CAS repository flow; nothing reads it. */
    public static class PatchMementoWrapper {
        public void setPatchMementoName(String name) {
        }
    }

    private OPatchEnv() {
    }

    // ------------------------------------------------------------------ option store

    /** Records an option: name without the leading '-', value "" for a bare flag. */
    public static synchronized void setOption(String name, String value) {
        if (name == null) {
            return;
        }
        String key = key(name);
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    /** The value of an option, or null when it was not given. */
    public static synchronized String getOption(String name) {
        return name == null ? null : options.get(key(name));
    }

    private static String key(String name) {
        String n = name.trim();
        while (n.startsWith("-")) {
            n = n.substring(1);
        }
        return n.toLowerCase(Locale.ROOT);
    }

    private static String value(String name, String def) {
        String v = getOption(name);
        return v == null ? def : v;
    }

    /** A flag is on when given bare or with a value other than false/no/0. */
    private static boolean flag(String name, boolean def) {
        String v = getOption(name);
        if (v == null) {
            return def;
        }
        v = v.trim();
        return !(v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0"));
    }

    private static boolean flag(String name) {
        return flag(name, false);
    }

    private static void setFlag(String name, boolean on) {
        setOption(name, on ? "true" : "false");
    }

    private static String[] list(String name) {
        String v = getOption(name);
        if (v == null || v.trim().length() == 0) {
            return new String[0];
        }
        return v.split(",");
    }

    // ------------------------------------------------------------------ general

    public static int getBufferSize() {
        return BUFFER_SIZE;
    }

    /** Debug output: option "debug" or system property OPatch.DEBUG=true. */
    public static boolean isOPatchDebug() {
        return flag("debug") || "true".equalsIgnoreCase(System.getProperty("OPatch.DEBUG"));
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** The Oracle home: option "oh", else system property OPatch.ORACLE_HOME, else null. */
    public static String getOracleHome() {
        String oh = getOption("oh");
        if (oh == null || oh.length() == 0) {
            oh = System.getProperty("OPatch.ORACLE_HOME");
        }
        return (oh == null || oh.length() == 0) ? null : oh;
    }

    /** The middleware home: option "mw_home", else the parent of the Oracle home. */
    public static String getMiddlewareHome() {
        String mw = getOption("mw_home");
        if (mw != null && mw.length() > 0) {
            return mw;
        }
        String oh = getOracleHome();
        if (oh == null) {
            return null;
        }
        File parent = new File(oh).getAbsoluteFile().getParentFile();
        return parent == null ? null : parent.getPath();
    }

    public static String getInvPtrLoc() {
        return getOption("invptrloc");
    }

    /** The version string OPatch passes when it opens the OUI inventory. */
    public static String getCallerVersion() {
        String v = getOption("caller_version");
        return v != null ? v : OPatchSession.getVersion();
    }

    /** The command line of this run as one string ("" when unknown). */
    public static String getOriginalCommand() {
        return value("original_command", "");
    }

    /** The user properties of the run; the same mutable object on every call. */
    public static Properties getOPatchProperties() {
        return opatchProperties;
    }

    // ------------------------------------------------------------------ modes

    public static boolean isReport() {
        return flag("report");
    }

    public static boolean isSilent() {
        return flag("silent");
    }

    public static void setSilent(boolean silent) {
        setFlag("silent", silent);
    }

    public static boolean isLocal() {
        return flag("local");
    }

    public static void setLocal(boolean local) {
        setFlag("local", local);
    }

    public static boolean isForce() {
        return flag("force");
    }

    public static boolean isOPatchSDKMode() {
        return flag("sdk_mode");
    }

    /** Command-line mode, on unless the start code turns it off. */
    public static boolean isOPatchCLIMode() {
        return flag("cli_mode", true);
    }

    public static boolean isLogDisabled() {
        return flag("disable_log");
    }

    public static boolean isNextGen() {
        return flag("nextgen");
    }

    public static boolean isNextGenHome() {
        return flag("nextgen_home");
    }

    public static boolean isCUPSupported() {
        return flag("cup");
    }

    public static boolean isOnline() {
        return flag("online");
    }

    public static boolean isRunSql() {
        return flag("runsql");
    }

    public static boolean isApplyMake() {
        return System.getProperty("APPLY_MAKE") != null || flag("apply_make");
    }

    /** Fuser checks are skipped when OPATCH_NO_FUSER is set to true (environment or option). */
    public static boolean isOPATCH_NO_FUSER() {
        return "true".equalsIgnoreCase(System.getenv("OPATCH_NO_FUSER")) || flag("opatch_no_fuser");
    }

    /** The free-space check is skipped when OPATCH_SKIP_VERIFY_SPACE is true. */
    public static boolean isOPATCH_SKIP_VERIFY_SPACE() {
        return "true".equalsIgnoreCase(System.getenv("OPATCH_SKIP_VERIFY_SPACE"))
            || flag("opatch_skip_verify_space");
    }

    public static boolean isOhInstanceUp() {
        return flag("oh_instance_up");
    }

    public static boolean isEmOcmSkip() {
        return flag("em_ocm_skip");
    }

    public static boolean isOCMResponseFile() {
        return getOption("ocmrf") != null;
    }

    public static boolean isOcmRespFileDelete() {
        return flag("ocm_resp_file_delete");
    }

    /** Whether OPatch runs in the home the patchgen tool belongs to. */
    public static boolean isDesiredHome() {
        String oh = getOracleHome();
        return oh != null && new File(oh, "bin" + File.separator + "patchgen").isFile();
    }

    /** Whether the home is a database home. */
    public static boolean isDBHome(String oracleHomePath) {
        return oracleHomePath != null && (new File(oracleHomePath, "rdbms").isDirectory()
            || new File(oracleHomePath, "bin" + File.separator + "oracle").isFile());
    }

    // ------------------------------------------------------------------ apply / rollback options

    public static boolean isSkipDuplicate() {
        return flag("skip_duplicate");
    }

    public static boolean isSkipSubset() {
        return flag("skip_subset");
    }

    public static boolean isForceConflict() {
        return flag("force_conflict");
    }

    public static void setForceConflict(boolean force) {
        setFlag("force_conflict", force);
    }

    public static boolean isIgnoreConflict() {
        return flag("ignore_conflict");
    }

    public static boolean isSnowBall() {
        return flag("snowball");
    }

    public static boolean isAutoRollbackSubsets() {
        return flag("auto_rollback_subsets");
    }

    public static boolean isOptimize() {
        return flag("optimize");
    }

    public static boolean isCompositeRollback() {
        return flag("composite_rollback");
    }

    public static boolean isAll_Subpatches() {
        return flag("all_subpatches");
    }

    public static String getCompositeActiveID() {
        return value("composite_active_id", "");
    }

    public static boolean needRollbackInactivePSUTrain() {
        return flag("rollback_inactive_psu_train");
    }

    /** Whether napply deletes the inactive patches after a successful apply: option "delete_inactive_patches". */
    public static boolean isDeleteInactivePatchesByDefault() {
        return flag("delete_inactive_patches");
    }

    /** Marks that the run is deleting inactive patches (set by InactivePatchesUtil). */
    public static void setDeleteInactivePatches(boolean delete) {
        setFlag("deleting_inactive_patches", delete);
    }

    /**
     * How many inactive patches to keep per chain: RETAIN_INACTIVE_PATCHES in the home's
     * OPatch/config/opatch.properties, else 1 (no file or no key). A value that is not an integer
     * throws NumberFormatException; the caller refuses values below 1.
     */
    public static int getInactivePatchesKeep() throws IOException {
        Properties config = new Properties();
        Path file = Paths.get(getOracleHome(), "OPatch", "config", "opatch.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                config.load(in);
            }
        }
        String v = config.getProperty("RETAIN_INACTIVE_PATCHES");
        return v == null ? 1 : Integer.parseInt(v.trim());
    }

    public static void setNApply(boolean napply) {
        setFlag("napply", napply);
    }

    public static void setNRollback(boolean nrollback) {
        setFlag("nrollback", nrollback);
    }

    public static String getInitopt() {
        return value("init", "");
    }

    public static String getPreopt() {
        return value("pre", "");
    }

    public static String getPostopt() {
        return value("post", "");
    }

    /** The custom script run after the patches ("" when none). */
    public static String getSqlScriptFilePath() {
        return value("script", "");
    }

    // ------------------------------------------------------------------ sessions

    public static String getNApplySessionName() {
        return "napply";
    }

    public static String getNRollbackSessionName() {
        return "nrollback";
    }

    /** The command of this run, e.g. "apply" or "rollback" ("" when unknown). */
    public static String getSessionName() {
        return value("session_name", "");
    }

    public static String getSessionType() {
        return value("session_type", "");
    }

    public static void setSessionType(String type) {
        setOption("session_type", type);
    }

    public static PatchingFlow getPatchingFlow() {
        String v = getOption("patching_flow");
        if (v != null) {
            for (PatchingFlow f : PatchingFlow.values()) {
                if (f.name().equalsIgnoreCase(v.trim())) {
                    return f;
                }
            }
        }
        return PatchingFlow.LEGACY;
    }

    public static NApplyData getNapplyData() {
        return napplyData;
    }

    public static void setNapplyData(NApplyData data) {
        napplyData = data;
    }

    public static synchronized boolean isFileAlreadyCopied(String file) {
        return filesAlreadyCopied.contains(file);
    }

    public static synchronized void addFileAlreadyCopied(String file) {
        filesAlreadyCopied.add(file);
    }

    public static OneOffEntry[] getRegressedPatchinPoh() {
        return regressedPatchinPoh;
    }

    public static void setRegressedPatchinPoh(OneOffEntry[] patches) {
        regressedPatchinPoh = (patches == null) ? new OneOffEntry[0] : patches;
    }

    public static PatchObject[] getArbPatchObjectsForRLib() {
        return arbPatchObjectsForRLib;
    }

    public static void setArbPatchObjectsForRLib(PatchObject[] patches) {
        arbPatchObjectsForRLib = (patches == null) ? new PatchObject[0] : patches;
    }

    public static String getRLibBackupDir() {
        return rLibBackupDir;
    }

    public static void setRLibBackupDir(String dir) {
        rLibBackupDir = dir;
    }

    public static ArrayList getWlsPrereqOneOffsList() {
        return wlsPrereqOneOffsList;
    }

    public static void setWlsPrereqOneOffsList(ArrayList list) {
        wlsPrereqOneOffsList = (list == null) ? new ArrayList() : list;
    }

    // ------------------------------------------------------------------ out-of-place patching

    public static boolean getOOPStatus() {
        return flag("oop");
    }

    /** "OOP_cmd" when started by the oop option, "OOP_prereq" when a prereq asked for it, or "". */
    public static String getOOPStartMode() {
        return value("oop_start_mode", getOOPStatus() ? "OOP_cmd" : "");
    }

    public static boolean isRestarted() {
        return flag("restart");
    }

    // ------------------------------------------------------------------ two-phase (CAS) flow

    public static boolean isCASFlow() {
        return flag("cas_flow");
    }

    public static void setCASFlow(boolean cas) {
        setFlag("cas_flow", cas);
    }

    public static boolean isCASPhase1() {
        return flag("cas_phase1");
    }

    public static void unsetCASPhase1() {
        setFlag("cas_phase1", false);
    }

    public static boolean isCASPhase2() {
        return flag("cas_phase2");
    }

    public static void unsetCASPhase2() {
        setFlag("cas_phase2", false);
    }

    public static boolean isCASCleanupNeeded() {
        return flag("cas_cleanup");
    }

    public static synchronized int getCASInitCounter() {
        return casInitCounter;
    }

    public static synchronized void decrementCASInitCounter() {
        if (casInitCounter > 0) {
            casInitCounter--;
        }
    }

    public static boolean isFATwoPhase() {
        return flag("fa_two_phase");
    }

    public static void setFATwoPhase() {
        setFlag("fa_two_phase", true);
    }

    public static void unsetFATwoPhase() {
        setFlag("fa_two_phase", false);
    }

    public static void setHashMatch() {
        setFlag("hash_match", true);
    }

    public static void unsetHashMatch() {
        setFlag("hash_match", false);
    }

    // ------------------------------------------------------------------ RAC and databases

    public static boolean isAllNode() {
        return flag("all_nodes");
    }

    public static boolean isMinDowntime() {
        return flag("minimize_downtime");
    }

    /** Whether the lists of files for remote nodes are written; on by default. */
    public static boolean isCreateRacFile() {
        return flag("create_rac_file", true);
    }

    public static String getLocalNode() {
        return value("local_node", "");
    }

    public static void setLocalNode(String node) {
        setOption("local_node", node);
    }

    /*
     * The database instances come from the option "connectstring": comma-separated entries
     * "sid:user:password:node", where the later parts may be left out. The four getters below
     * return parallel arrays, with "" for a missing part, and never null.
     */
    private static String[] connectPart(int index) {
        String[] entries = list("connectstring");
        String[] out = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].trim().split(":", -1);
            out[i] = index < parts.length ? parts[index].trim() : "";
        }
        return out;
    }

    public static String[] getDBSIDs() {
        return connectPart(0);
    }

    public static String[] getDBUsers() {
        return connectPart(1);
    }

    public static String[] getDBPasswds() {
        return connectPart(2);
    }

    public static String[] getDBNodes() {
        return connectPart(3);
    }

    public static synchronized String getSIDSubsetValue() {
        return sidSubsetValue;
    }

    public static synchronized void setSIDSubsetValue(String value) {
        sidSubsetValue = (value == null) ? "" : value;
    }

    // ------------------------------------------------------------------ WLS (bsu)

    public static String getBeaHomePath() {
        return value("bea_home", getMiddlewareHome());
    }

    public static void setBeaHomePath(String path) {
        setOption("bea_home", path);
    }

    public static void setBeaHome(boolean given) {
        setFlag("bea_home_given", given);
    }

    public static String getProfileMask() {
        return value("profile_mask", "");
    }

    /** The bsu command under the BEA home: <bea>/utils/bsu/bsu.sh (bsu.cmd on Windows). */
    public static String getBsuCommandPath(String beaHome) {
        if (beaHome == null) {
            return "";
        }
        return beaHome + File.separator + "utils" + File.separator + "bsu" + File.separator
            + (isWindows() ? "bsu.cmd" : "bsu.sh");
    }

    public static String getBsuCommandPath() {
        return getBsuCommandPath(getBeaHomePath());
    }

    public static String getBsuCommandDirectoryPath() {
        String bea = getBeaHomePath();
        if (bea == null) {
            return "";
        }
        return bea + File.separator + "utils" + File.separator + "bsu";
    }

    // ------------------------------------------------------------------ paths

    public static String getPatchStorageName() {
        return PATCH_STORAGE;
    }

    /** <oh>/.patch_storage */
    public static String getPatchStorageDirectoryPath(String oracleHomePath) {
        return oracleHomePath + File.separator + PATCH_STORAGE;
    }

    /** <oh>/.patch_storage/<cookedPatchID> */
    public static String getPatchStorageDirectoryPath(String oracleHomePath, String cookedPatchID) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator + cookedPatchID;
    }

    /** <oh>/.patch_storage/<cookedPatchID>/original_patch: the saved copy of the patch. */
    public static String getPatchBackupDirectoryPath(String oracleHomePath, String cookedPatchID) {
        return getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID) + File.separator
            + "original_patch";
    }

    /** <oh>/.patch_storage/<cookedPatchID>/rac: the file lists for remote nodes. */
    public static String getPatchStorageRacDirectoryPath(String oracleHomePath, String cookedPatchID) {
        return getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID) + File.separator + "rac";
    }

    /** <oh>/.patch_storage/verify/jar */
    public static String getPatchStorageVerifyDirectoryPathForJar(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator + "verify"
            + File.separator + "jar";
    }

    /** <oh>/.patch_storage/verify/archive */
    public static String getPatchStorageVerifyDirectoryPathForArchive(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator + "verify"
            + File.separator + "archive";
    }

    /** <oh>/.patch_storage/<cookedPatchID>/patches/sql.txt: RUNSQL and SID of the patch. */
    public static String getSqlPropertyFilePath(String oracleHomePath, String cookedPatchID) {
        return getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID) + File.separator
            + "patches" + File.separator + "sql.txt";
    }

    /** <oh>/.patch_storage/OnlinePatch.properties: SIDs of the online patches. */
    public static String getOnlinePropertyFilePath(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator
            + "OnlinePatch.properties";
    }

    /** <oh>/.patch_storage/session.properties */
    public static String getSessionProperties(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator + "session.properties";
    }

    /** <oh>/.patch_storage/interim_inventory.txt */
    public static String getInterimInventoryFileLoc(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator
            + "interim_inventory.txt";
    }

    /** <oh>/.patch_storage/record_inventory.txt */
    public static String getRecordInventoryFileLoc(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator
            + "record_inventory.txt";
    }

    /** <oh>/.patch_storage/prereq_result: the directory of the file-version lists. */
    public static String getPrereqResultFileLoc(String oracleHomePath) {
        return getPatchStorageDirectoryPath(oracleHomePath) + File.separator + "prereq_result";
    }

    /** <oh>/inventory/oneoffs/<patchID> */
    public static String getPatchFilemapInfoLoc(String oracleHomePath, String patchID) {
        return oracleHomePath + File.separator + "inventory" + File.separator + "oneoffs"
            + File.separator + patchID;
    }

    /** <oh>/inventory/ContentsXML/maintenance_alias_info.xml */
    public static String getMaintenanceAliasInfoFileLoc(String oracleHomePath) {
        return oracleHomePath + File.separator + "inventory" + File.separator + "ContentsXML"
            + File.separator + "maintenance_alias_info.xml";
    }

    /** <oh>/cfgtoollogs/opatch: where the logs and the history file go. */
    public static String getLogDirectoryPath(String oracleHomePath) {
        return oracleHomePath + File.separator + "cfgtoollogs" + File.separator + "opatch";
    }

    /** <oh>/cfgtoollogs/opatch/opatch_history.txt */
    public static String getHistoryFile(String oracleHomePath) {
        return getLogDirectoryPath(oracleHomePath) + File.separator + "opatch_history.txt";
    }

    /** <oh>/.patch_storage/patch_unzip, or "" when the home is not known. */
    public static String getPatchUnzipLocation() {
        String oh = getOracleHome();
        return oh == null ? "" : getPatchStorageDirectoryPath(oh) + File.separator + "patch_unzip";
    }

    /** <oh>/.patch_storage/unzip_action, or "" when the home is not known. */
    public static String getUnzipActionLocation() {
        String oh = getOracleHome();
        return oh == null ? "" : getPatchStorageDirectoryPath(oh) + File.separator + "unzip_action";
    }

    /** Whether the log directory of the home exists, or can be created, and is writable. */
    public static boolean canOhWriteLog() {
        String oh = getOracleHome();
        if (oh == null) {
            return false;
        }
        Path dir = Paths.get(getLogDirectoryPath(oh));
        try {
            if (!Files.isDirectory(dir)) {
                if (!Files.isDirectory(Paths.get(oh))) {
                    return false;
                }
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            return false;
        }
        return Files.isWritable(dir);
    }

    // ------------------------------------------------------------------ prompts

    /**
     * Prints the message and asks "Do you want to proceed? [y|n]" until y or n is typed; an empty
     * answer, the end of input, and silent mode all give yes.
     */
    public static boolean proceedWithOperationDefaultYes(StringBuffer message) {
        return proceed(message, true);
    }

    /** As proceedWithOperationDefaultYes, but the default answer is no. */
    public static boolean proceedWithOperationDefaultNo(StringBuffer message) {
        return proceed(message, false);
    }

    private static boolean proceed(StringBuffer message, boolean defaultAnswer) {
        if (message != null && message.length() > 0) {
            OLogger.println(message.toString());
        }
        String question = "Do you want to proceed? [y|n]";
        if (isSilent()) {
            OLogger.println(question);
            OLogger.println((defaultAnswer ? "Y" : "N") + " (auto-answered by -silent)");
            return defaultAnswer;
        }
        while (true) {
            OLogger.println(question);
            char[] line = SecurePrompter.readLine(System.in);
            String answer = (line == null) ? null : new String(line);
            if (answer == null) {
                OLogger.printlnOnLog("No answer on the input, taking the default: "
                    + (defaultAnswer ? "y" : "n"));
                return defaultAnswer;
            }
            answer = answer.trim();
            OLogger.printlnOnLog("User Responded with: " + answer);
            if (answer.length() == 0) {
                return defaultAnswer;
            }
            if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) {
                return true;
            }
            if (answer.equalsIgnoreCase("n") || answer.equalsIgnoreCase("no")) {
                return false;
            }
        }
    }
}
