package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Static helpers for a patch session: merging snowball copy and delete versions across patches,
 * hashing a patch set and the home inventory, comparing dotted versions, and building the patchgen
 * command.
 */
public class OPatchSessionHelper
{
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
    IndexPair hash = new IndexPair(pohHash,piHash);
    return hash;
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

}
