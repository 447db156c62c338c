/*
 * Defines a fixed set of prerequisite-check identifiers as a class with integer codes rather than
 * a Java enum. Each public constant wraps a code from 0 to 43. getInstance maps a code back to its
 * shared constant, getValue exposes the code, and toString looks the code up in a parallel name
 * table. The constants, the name table and the switch are kept in step only by position. Adding a
 * check therefore means appending to all three with the next code.
 */
package oracle.opatch.opatchsdk;

public class OPatchPatchPrereq 
{
    /**
     * The check's code, which doubles as the index into valueStr, so toString works only while it
     * lies in 0..43.
     */
    private int value;


    /**
     * Codes run from 0 with no gaps, and each must equal the position of the check's name in
     * valueStr and have a matching case in getInstance. The constants only store the int, so
     * building them before valueStr is assigned further down never touches the table.
     */
    public static final OPatchPatchPrereq CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE = new OPatchPatchPrereq(0);
    
    public static final OPatchPatchPrereq CHECK_ACTIVE_FILES_AND_EXECUTABLES = new OPatchPatchPrereq(1);
    /**
     * Its toString name is "CheckActiveServicesForWindows", not a spelling of the constant's name.
     * Other entries differ the same way, such as code 7 giving "CheckConflictAgainstOracleHome",
     * so look names up in valueStr rather than deriving them.
     */
    public static final OPatchPatchPrereq CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME = new OPatchPatchPrereq(2);
    public static final OPatchPatchPrereq CHECK_PATCH_APPLICABLE = new OPatchPatchPrereq(3);
    public static final OPatchPatchPrereq CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME = new OPatchPatchPrereq(4);
    public static final OPatchPatchPrereq CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION = new OPatchPatchPrereq(5);
    public static final OPatchPatchPrereq CHECK_CENTRAL_INVENTORY_LOCATION = new OPatchPatchPrereq(6);
    public static final OPatchPatchPrereq CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME = new OPatchPatchPrereq(7);
    public static final OPatchPatchPrereq CHECK_CONFLICT_AMONG_PATCHES = new OPatchPatchPrereq(8);
    public static final OPatchPatchPrereq CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING = new OPatchPatchPrereq(9);
    public static final OPatchPatchPrereq CHECK_ORACLE_HOME_SANITY = new OPatchPatchPrereq(10);
    public static final OPatchPatchPrereq CHECK_CENTRAL_INVENTORY_POINTER_FILE = new OPatchPatchPrereq(11);
    public static final OPatchPatchPrereq CHECK_OUI_LOCATION = new OPatchPatchPrereq(12);
    public static final OPatchPatchPrereq CHECK_OUI_VERSION_COMPATIBLE = new OPatchPatchPrereq(13);
    public static final OPatchPatchPrereq CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM = new OPatchPatchPrereq(14);
    public static final OPatchPatchPrereq CHECK_PATCH_APPLY_DEPENDENTS = new OPatchPatchPrereq(15);
    public static final OPatchPatchPrereq CHECK_PATCH_SHIPHOME = new OPatchPatchPrereq(16);
    public static final OPatchPatchPrereq CHECK_REQUIRED_LIBRARIES = new OPatchPatchPrereq(17);
    public static final OPatchPatchPrereq CHECK_IF_PROPER_OUI_HOME = new OPatchPatchPrereq(18);
    public static final OPatchPatchPrereq CHECK_SYSTEM_COMMANDS_AVAILABLE = new OPatchPatchPrereq(19);
    public static final OPatchPatchPrereq CHECK_SYSTEM_SPACE = new OPatchPatchPrereq(20);
    public static final OPatchPatchPrereq CHECK_MINIMUM_OPATCH_VERSION = new OPatchPatchPrereq(21);
    public static final OPatchPatchPrereq CHECK_COMPONENTS = new OPatchPatchPrereq(22);
    public static final OPatchPatchPrereq CHECK_PATCHING_MODEL = new OPatchPatchPrereq(23);
    public static final OPatchPatchPrereq CHECK_NO_OPERATION_PATCHES = new OPatchPatchPrereq(24);
    public static final OPatchPatchPrereq CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME = new OPatchPatchPrereq(25);
    public static final OPatchPatchPrereq CHECK_FOR_INPUT_VALUES = new OPatchPatchPrereq(26);
    public static final OPatchPatchPrereq CHECK_USER_ADMIN_PRIVILEGE = new OPatchPatchPrereq(27);
    public static final OPatchPatchPrereq CHECK_INSTALLED_ONE_OFFS = new OPatchPatchPrereq(28);
    public static final OPatchPatchPrereq CHECK_ROLLBACKABLE = new OPatchPatchPrereq(29);
    public static final OPatchPatchPrereq CHECK_PATCH_ROLLBACK_DEPENDENTS = new OPatchPatchPrereq(30);
    public static final OPatchPatchPrereq CHECK_DB_INSTANCE_UP = new OPatchPatchPrereq(31);
    public static final OPatchPatchPrereq CHECK_ROLLBACK_SID = new OPatchPatchPrereq(32);
    public static final OPatchPatchPrereq CHECK_PATCHSET_UPDATE_COMPATIBLE = new OPatchPatchPrereq(33);
    public static final OPatchPatchPrereq CHECK_PATCHSET_UPDATE_COMPONENTS = new OPatchPatchPrereq(34);

    public static final OPatchPatchPrereq CHECK_FUSION_APPS_COMPATIBLE = new OPatchPatchPrereq(35);

    public static final OPatchPatchPrereq CHECK_CONFLICT_WITH_PATCHSET_UPDATE = new OPatchPatchPrereq(36);

    public static final OPatchPatchPrereq CHECK_MULTIPLE_TRANSLATION_PATCHES = new OPatchPatchPrereq(37);
    public static final OPatchPatchPrereq CHECK_AUTO_ROLLBACK_PREREQS = new OPatchPatchPrereq(38);
    public static final OPatchPatchPrereq CHECK_NAPPLY_REPORT_PREREQS = new OPatchPatchPrereq(39);

    public static final OPatchPatchPrereq CHECK_IF_ALL_NO_OPERATION_PATCHES = new OPatchPatchPrereq(40);
    public static final OPatchPatchPrereq CHECK_IF_SOME_NO_OPERATION_PATCHES = new OPatchPatchPrereq(41);
    public static final OPatchPatchPrereq CHECK_IF_REQUIRED_DELETE_ACTION_EXIST = new OPatchPatchPrereq(42);
    public static final OPatchPatchPrereq CHECK_OPATCH_OH_COMPATIBLE = new OPatchPatchPrereq(43);

    /**
     * Not called by the shown code; an instance built this way keeps the default code 0 and so
     * prints as the first name in valueStr.
     */
    private OPatchPatchPrereq()
    {
    }

    /**
     * Display names indexed by code: entry i belongs to the constant built with i, e.g. index 20
     * is "CheckSystemSpace" for CHECK_SYSTEM_SPACE. It holds 44 entries, matching codes 0..43, and
     * inserting or reordering here shifts every later name.
     */
    private static String[] valueStr =
    {
    	"CheckOUIFusionApplicationsCompatible",
    	"CheckActiveFilesAndExecutables",
        "CheckActiveServicesForWindows",
        "CheckPatchApplicable",
        "CheckCentralInventoryForOracleHome",
        "CheckCentralInventoryForReadWriteSession",
        "CheckCentralInventoryLocation",
        "CheckConflictAgainstOracleHome",
        "CheckConflictAmongPatches",
        "CheckIfOracleHomeAlreadyLockedForPatching",
        "CheckOracleHomeSanity",
        "CheckCentralInventoryPointerLocation",
        "CheckOUILocation",
        "CheckOUIVersionCompatible",
        "CheckPatchApplicableOnCurrentPlatform",
        "CheckPatchApplyDependents",
        "CheckPatchShiphomeSanity",
        "CheckRequiredLibraries",
        "CheckIfProperOUIHome",
        "CheckSystemCommandsAvailable",
        "CheckSystemSpace",
        "CheckMinimumOPatchVersion",
        "CheckComponents",
        "CheckPatchingModel",
        "CheckForNoOpPatches",
        "CheckForIdenticalPatchesInOracleHome",
        "CheckForInputValues",
        "CheckUserAdminPrivilege",
        "CheckInstalledOneOffs",
        "CheckRollbackable",
        "CheckPatchRollbackDependents",
        "CheckDBInstanceUP",
        "CheckRollbackSid",
        "CheckPatchsetUpdateCompatible",
        "CheckPatchsetUpdateComponents",
        "CheckFusionAppsCompatible",
        "CheckConflictWithPatchsetUpdate",
        "CheckMultipleTranslationPatches",
        "CheckAutoRollbackPrereqs",
        "CheckNApplyReport",
        "CheckForAllNoOpPatches",
        "CheckForSomeNoOpPatches",
        "CheckIfRequiredDeleteActionExist",
        "CheckOPatchCompatibleAgainstOH"
    };


    /**
     * Public, so callers can build instances outside the constant set. Such objects are distinct
     * from the constants, and since equals is not overridden, comparing them to a constant fails.
     * Any int is accepted here, but a code outside 0..43 makes toString throw
     * ArrayIndexOutOfBoundsException.
     */
    public OPatchPatchPrereq(int value)
    {
        this.value = value;
    }

     /**
      * Returns the shared constant for a code, so results can be compared with == against the
      * constants; e.g. getInstance(20) yields CHECK_SYSTEM_SPACE. Negative codes and codes above
      * 43 match no case and return null, so callers must check the result.
      */
     public static OPatchPatchPrereq getInstance(int value)
     {
         switch (value)
         {
         	case 0:return OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE;
             case 1:return OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES;
             case 2:return OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME;
             case 3:return OPatchPatchPrereq.CHECK_PATCH_APPLICABLE;
             case 4:return OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME;
             case 5:return OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION;
             case 6:return OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_LOCATION;
             case 7:return OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME;
             case 8:return OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES;
             case 9:return OPatchPatchPrereq.CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING;
             case 10:return OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY;
             case 11:return OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE;
             case 12:return OPatchPatchPrereq.CHECK_OUI_LOCATION;
             case 13:return OPatchPatchPrereq.CHECK_OUI_VERSION_COMPATIBLE;
             case 14:return OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM;
             case 15:return OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS;
             case 16:return OPatchPatchPrereq.CHECK_PATCH_SHIPHOME;
             case 17:return OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES;
             case 18:return OPatchPatchPrereq.CHECK_IF_PROPER_OUI_HOME;
             case 19:return OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE;
             case 20:return OPatchPatchPrereq.CHECK_SYSTEM_SPACE; 
             case 21:return OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION; 
             case 22:return OPatchPatchPrereq.CHECK_COMPONENTS; 
             case 23:return OPatchPatchPrereq.CHECK_PATCHING_MODEL;
             case 24:return OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES;
             case 25:return OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME;
             case 26:return OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES;
             case 27:return OPatchPatchPrereq.CHECK_USER_ADMIN_PRIVILEGE;
             case 28:return OPatchPatchPrereq.CHECK_INSTALLED_ONE_OFFS;
             case 29:return OPatchPatchPrereq.CHECK_ROLLBACKABLE;
             case 30:return OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS;
             case 31:return OPatchPatchPrereq.CHECK_DB_INSTANCE_UP;
             case 32:return OPatchPatchPrereq.CHECK_ROLLBACK_SID;
             case 33:return OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE;
             case 34:return OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS;
             case 35:return OPatchPatchPrereq.CHECK_FUSION_APPS_COMPATIBLE;
             case 36:return OPatchPatchPrereq.CHECK_CONFLICT_WITH_PATCHSET_UPDATE;
             case 37:return OPatchPatchPrereq.CHECK_MULTIPLE_TRANSLATION_PATCHES;
             case 38:return OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS;
             case 39:return OPatchPatchPrereq.CHECK_NAPPLY_REPORT_PREREQS;
             case 40:return OPatchPatchPrereq.CHECK_IF_ALL_NO_OPERATION_PATCHES;
             case 41:return OPatchPatchPrereq.CHECK_IF_SOME_NO_OPERATION_PATCHES;
             case 42:return OPatchPatchPrereq.CHECK_IF_REQUIRED_DELETE_ACTION_EXIST;
             case 43:return OPatchPatchPrereq.CHECK_OPATCH_OH_COMPATIBLE;
         }

         return null;
     }

    /**
     * Returns the raw code that getInstance maps back, so getInstance(c.getValue()) returns c
     * itself for each constant.
     */
    public int getValue()
    {
        return value;
    }

    public String toString()
    {
        // Array lookup by code: CHECK_SYSTEM_SPACE has code 20 and prints "CheckSystemSpace",
        // while a code of 44 or -1 throws ArrayIndexOutOfBoundsException.
        return valueStr[value];
    }
}
