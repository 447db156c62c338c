package oracle.opatch;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;

/*
 * Static helpers that build maps of copy-action and copy-file versions from installed and
 * inactive one-off patches, and that check whether a file is later deleted by another patch.
 */
public class OPatchSessionHelper
{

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
                // The delete list is cast without a check; any other list type throws
                // ClassCastException.
                for (DeleteAction ai : (LinkedList<DeleteAction>) pc.getDeleteList())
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

}
