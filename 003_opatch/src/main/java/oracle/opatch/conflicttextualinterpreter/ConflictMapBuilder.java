/*
 * Builds a conflict map between patches by first indexing every bug and file of a patch collection
 * into maps from a bug or path to the set of patches that touch it. It then walks each patch's
 * entries to find partner patches and records conflict, superset, subset or generic relations in a
 * ConflictMap. The public build methods fix the order of work: optional CUP patch-level checks, a
 * new ConflictMap, the index, better-patch selection, the bug phase, and then the file phase,
 * which may clear bug conflicts that CBCC resolves. Archive and class entries, entries with a
 * colon inside the path, and directory entries ending in '!@!' are linked by path prefix, so
 * nested paths share patch sets. One lazily created instance keeps the maps between calls and
 * reuses them when the same collection object is passed again.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.CopyAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccEngine;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccException;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccPatch;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccPatchImpl;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchlevel.CheckPatchLevel;
import oracle.opatch.patchlevel.FileVersion;
import oracle.opatch.patchlevel.PatchLevelRelation;

public final class ConflictMapBuilder  implements IConflictMapBuilder
{

    /**
     * Singleton returned by getInstance; destroyObject sets it to null so the next call starts
     * with new, empty maps.
     */
    private static IConflictMapBuilder conflictMapBuilder = null;


  /**
   * Per-patch factor for checkBugsMap's initial capacity: with 3 patches the map starts at 3 * 64
   * = 192.
   */
  private final int DEFAULT_BUGS_SIZE = 64;

  /**
   * Initial capacity for path StringBuilders; getCopyAction uses 512 and combine2patches uses half
   * of it, 256.
   */
  private final int DEFAULT_FILES_SIZE = 512;


  /**
   * Key: bugs/files, value: all the IPatch that have this bugs/files
   */
  private HashMap<String, HashSet<IPatch>> checkBugsMap;
  /**
   * A TreeMap, so keys iterate in sorted order; collectContainerDir scans all of them for prefix
   * matches against a directory.
   */
  private TreeMap<String, HashSet<IPatch>> checkFilesMap;
  /**
   * Holds paths with a colon past any Windows drive letter, such as an entry inside an archive.
   * Its values are the same HashSet objects stored in checkFilesMap, so a patch added through one
   * map shows in the other. It is sorted so that collectContainerFilesMap can take a key range
   * with subMap.
   */
  private TreeMap<String, HashSet<IPatch>> containerActionMap;
  /**
   * Holds plain paths without such a colon; it shares value sets with checkFilesMap in the same
   * way as containerActionMap.
   */
  private TreeMap<String, HashSet<IPatch>> copyActionMap;
  /**
   * Keyed by triplet ID, each value is the union of all patches that share at least one bug with
   * that patch, the patch itself included; fileConflictMap does the same for files.
   */
  private HashMap<String, HashSet<IPatch>> bugConflictsMap;
  private HashMap<String, HashSet<IPatch>> fileConflictMap;
  /**
   * Last collection passed to initConflictMapBuilder, compared by reference to decide whether the
   * maps must be rebuilt.
   */
  private Collection<IPatch> oldPi;

  /**
   * Set once collectContainerFilesMap or collectContainerDir links two entries by prefix;
   * buildFilesConflict expands overlaps only when either flag is true, and this class never resets
   * them.
   */
  private boolean container = false;
  private boolean dirContainer = false;
  /**
   * Cached across all builds after the first file check in CUP mode, from whether the alias info
   * file exists; destroyObject does not reset it.
   */
  private static Boolean isAliasEnabled = null;

  /**
   * Stores the patch pairs already checked in buildFilesConflict, so each pair is checked only once.
   */
  private static HashSet<String> processedPatches = null;

  /**
   * Creates the builder on first use and returns the same object afterwards, so map state persists
   * between build calls until destroyObject.
   */
  public static IConflictMapBuilder getInstance()
  {
    if (conflictMapBuilder == null)
    {
      conflictMapBuilder = new ConflictMapBuilder();
    }
    return conflictMapBuilder;
  }


  private ConflictMapBuilder()
  {
  }

  /**
   * For a directory entry ending in '!@!', this links the directory with every indexed path inside
   * it or containing it. Example with '/' as separator: dir "/oh/lib" and key "/oh/lib/a.so" match
   * the first branch, so the patch is added to the key's set. Only the set of the first matching
   * key is copied into temp. After the scan, the bare directory path is stored under that copy in
   * checkFilesMap and in the copy or container map. With no match, the maps are left unchanged.
   */
  private void collectContainerDir(String file, IPatch patch)
  {
    if(!file.endsWith("!@!"))
    {
      return;
    }
    String dir = file.substring(0,file.length()-3);
    Set<Entry<String, HashSet<IPatch>>> filesSet = checkFilesMap.entrySet();
    Iterator<Entry<String, HashSet<IPatch>>> filesIter = filesSet.iterator();
    String newFile = "";
    HashMap<String, HashSet<IPatch>> temp = new HashMap<String, HashSet<IPatch>>();
    while(filesIter.hasNext())
    {
      Entry<String, HashSet<IPatch>> fileEntry=filesIter.next();
      String key = fileEntry.getKey();
      // The length check keeps the directory's own key out; the separator after dir stops
      // "/oh/lib" from matching "/oh/library".
      if(dir.length()!=key.length() && key.startsWith(dir+File.separator))
      {
        newFile = new String(key);
        dirContainer = true;
        checkFilesMap.get(newFile).add(patch);
        if (!temp.containsKey(dir)){
          HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
          for (IPatch tmp: checkFilesMap.get(newFile)){
            tempPatchIds.add(tmp);
          }
          temp.put(dir, tempPatchIds);
        }
      }
      else if(dir.length()!=key.length() && dir.startsWith(key+File.separator))
      {
        newFile = dir.substring(0,key.length());
        dirContainer = true;
        checkFilesMap.get(newFile).add(patch);
        if (!temp.containsKey(dir)){
          HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
          for (IPatch tmp: checkFilesMap.get(newFile)){
            tempPatchIds.add(tmp);
          }
          temp.put(dir, tempPatchIds);
        }
      }
    }
    Set<Entry<String, HashSet<IPatch>>> tempSet = temp.entrySet();
    Iterator<Entry<String, HashSet<IPatch>>> tIter = tempSet.iterator();
    while(tIter.hasNext())
    {
      Entry<String, HashSet<IPatch>> tEntry = tIter.next();
      String key = tEntry.getKey();
      HashSet<IPatch> addPatchIds = new HashSet<IPatch>();
      for (IPatch t : temp.get(key)){
        addPatchIds.add(t);
      }
      // temp holds at most the single key dir, so this loop runs zero or one time, and the new set
      // replaces any earlier checkFilesMap entry for dir.
      checkFilesMap.put(dir, addPatchIds);
      // A colon in the directory path (past the drive on Windows) routes the entry to
      // containerActionMap; otherwise it goes to copyActionMap.
      if (!dir.contains(":") || (OPatchEnv.isWindows() && !dir.matches("[a-zA-Z]:[\\\\\\/](.*):(.*)?")))
      {
        copyActionMap.put(dir, addPatchIds);
      }
      else
      {
        containerActionMap.put(dir, addPatchIds);
      }
    }
  }


  //This method is called before put file entry into checkFilesMap
  private void collectContainerFilesMap (String file, IPatch patch)
  {
    // Only archive, object and class paths take part, meaning names ending in .a, .o, .class,
    // .jar, .ear or .war; any other path returns with no change.
    if (!file.endsWith(".a") && !file.endsWith(".o") && !file.endsWith(".class") && !file.endsWith(".jar") && !file.endsWith(".ear") && !file.endsWith(".war"))
    {
      return;
    }

    SortedMap<String, HashSet<IPatch>> subMap;
    boolean copyActionFile = false;
    // The pattern is a drive letter, a colon, a slash or backslash, then text containing a second
    // colon, so on Windows only a path with a colon after the drive counts as a container entry.
    Pattern WIN_PATH_PATTERN = Pattern.compile("[a-zA-Z]:[\\\\\\/](.*):(.*)?");
    Matcher m = WIN_PATH_PATTERN.matcher(file);
    // A plain path searches containerActionMap for entries inside it, and a container path
    // searches copyActionMap for the archive that holds it. The range runs from "" to file plus
    // the highest char, so it includes keys that start with file, such as
    // "/oh/lib/x.jar:a/B.class" for "/oh/lib/x.jar".
    if (!OPatchEnv.isWindows() && !file.contains(":"))
    {
      copyActionFile = true;
      subMap = containerActionMap.subMap("", file + '\uffff');
    }
    else if (OPatchEnv.isWindows() && !m.matches())
    {
      copyActionFile = true;
      subMap = containerActionMap.subMap("", file + '\uffff');
    }
    else
    {
      subMap = copyActionMap.subMap("", file + '\uffff');
    }


    String newFile = "";
    boolean copyOnly = false;
    String shortString = "";
    String longString = "";
    HashMap<String, HashSet<IPatch>> temp = new HashMap<String, HashSet<IPatch>>();
    for (String key: subMap.keySet())
    {
      // When the searched file is plain, keys without a colon are skipped; copyOnly is reset at
      // the end of each pass.
      if (copyActionFile && !key.contains(":") )
      {
        copyOnly = true;
      }

      // Either string may be the prefix. Example: file "/oh/lib/x.jar:a/B.class" and key
      // "/oh/lib/x.jar" make the key the shortString, and the match adds the patch to the
      // archive's set.
      if (!copyOnly && file.length() != key.length())
      {
        if (file.length() > key.length())
        {
          shortString = key;
          longString = file;
        }
        else
        {
          shortString = file;
          longString = key;
        }
        if (longString.startsWith(shortString))
        {
          newFile = new String(key);
          container = true;
          // This relies on every action-map key also being a checkFilesMap key, which holds
          // because both maps are filled together. Only the first matching key's set is copied
          // into temp.
          checkFilesMap.get(newFile).add(patch);
          if (!temp.containsKey(file))
          {
            HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
            for (IPatch tmp : checkFilesMap.get(newFile))
            {
              tempPatchIds.add(tmp);
            }
            temp.put(file, tempPatchIds);
          }
        }
      }
      copyOnly = false;
    }
    Set<Entry<String, HashSet<IPatch>>> tempSet = temp.entrySet();
    Iterator<Entry<String, HashSet<IPatch>>> tIter = tempSet.iterator();
    while (tIter.hasNext())
    {
      Entry<String, HashSet<IPatch>> tEntry = tIter.next();
      String key = tEntry.getKey();
      HashSet<IPatch> addPatchIds = new HashSet<IPatch>();
      for (IPatch t : temp.get(key))
      {
        addPatchIds.add(t);
      }
      // The file gets a copy of the matched set, patch included, so collectBugsAndFilesMap then
      // finds the key present and does not put its own single-patch set.
      checkFilesMap.put(file, addPatchIds);
      if (copyActionFile)
      {
        copyActionMap.put(file, addPatchIds);
      }
      else
      {
        containerActionMap.put(file, addPatchIds);
      }
    }
  }
  //Collects the bugs and files of the given patches; files are skipped when
  //OPatchEnv.getSessionType() equals to 'lsinventory','lspatches','lsinv'
  private void collectBugsAndFilesMap (Collection<IPatch> pis, boolean fromOH)
  {
    OLogger.justlog (OLogger.INFO, "collectBugsAndFilesMap begins");
    IPatch patch;
    Collection<String> bugs;
    Collection<String> files;
    for (Iterator<IPatch> i = pis.iterator(); i.hasNext();)
    {
      patch = i.next();
      bugs = patch.getBugs();
      files = patch.getFiles();
      HashSet<IPatch> belongPatchIds;
      // With fromOH false every bug becomes a key. With fromOH true a patch is added only under
      // bugs already indexed, so Oracle home patches join only bugs that the incoming patches
      // carry.
      for (String bug : bugs)
      {
        if (fromOH && checkBugsMap.containsKey(bug))
        {
          checkBugsMap.get(bug).add(patch);
        }
        else if (!fromOH)
        {
          if (checkBugsMap.containsKey(bug))
          {
            checkBugsMap.get(bug).add(patch);
          }
          else
          {
            belongPatchIds = new HashSet<IPatch>();
            belongPatchIds.add(patch);
            checkBugsMap.put(bug, belongPatchIds);
          }
        }
      }

      // In listing sessions files are not indexed at all. buildOH skips buildFilesConflict for the
      // same three session types, because its lookups into checkFilesMap expect every file to be
      // present.
      String sessionType = OPatchEnv.getSessionType();
      if (sessionType.equals("lsinventory") || sessionType.equals("lspatches") || sessionType.equals("lsinv"))
      {
        continue;
      }
      else
      {
        for (String file : files)
        {
          String fileOrDir = "";
          // Oracle home patches are added only to existing file entries, though the prefix helpers
          // may still create entries for them.
          if (fromOH)
          {
            // The three-character '!@!' suffix marks a directory entry; the bare path is the key,
            // and the marked form is what collectContainerDir expects.
            if (file.endsWith("!@!"))
            {
              fileOrDir = file.substring(0, file.length() - 3);
            }
            else
            {
              fileOrDir = file;
            }
            if (checkFilesMap.containsKey(fileOrDir))
            {
              checkFilesMap.get(fileOrDir).add(patch);
            }

            collectContainerFilesMap(fileOrDir, patch);
            if (file.endsWith("!@!"))
            {
              collectContainerDir(file, patch);
            }
          }
          else
          {
            if (!fromOH)
            {
              if (file.endsWith("!@!"))
              {
                fileOrDir = file.substring(0, file.length() - 3);
              }
              else
              {
                fileOrDir = file;
              }
              if (checkFilesMap.containsKey(fileOrDir))
              {
                checkFilesMap.get(fileOrDir).add(patch);
              }
              // This runs before the entry is created. If a prefix link is found, the helper
              // stores the merged set under fileOrDir, and the containsKey test below then leaves
              // that set in place.
              collectContainerFilesMap(fileOrDir, patch);
              if (file.endsWith("!@!"))
              {
                collectContainerDir(file, patch);
              }
              if (!checkFilesMap.containsKey(fileOrDir))
              {
                belongPatchIds = new HashSet<IPatch>();
                belongPatchIds.add(patch);
                checkFilesMap.put(fileOrDir, belongPatchIds);

                Pattern winJarActionPattern = Pattern.compile("[a-zA-Z]:[\\\\\\/](.*):(.*)?");
                Matcher m = winJarActionPattern.matcher(fileOrDir);
                // Uses the same routing rule as collectContainerFilesMap; the one set object goes
                // into both checkFilesMap and the chosen action map.
                if (!OPatchEnv.isWindows() && !fileOrDir.contains(":"))
                {
                  copyActionMap.put(fileOrDir, belongPatchIds);
                }
                else if (OPatchEnv.isWindows() && !m.matches())
                {
                  copyActionMap.put(fileOrDir, belongPatchIds);
                }
                else
                {
                  containerActionMap.put(fileOrDir, belongPatchIds);
                }
              }
            }
          }
        }
      }
    }
    OLogger.justlog (OLogger.INFO, "collectBugsAndFilesMap ends");
  }


  /**
   * Builds the index on first use and rebuilds it only when a different collection object arrives;
   * passing the same object again skips collection even if its contents changed. The conflict maps
   * keyed by triplet ID are cleared along with the rest.
   */
  private void initConflictMapBuilder (Collection<IPatch> pis)
  {
    // if this is the first initialization.
    if (oldPi == null)
    {
      checkBugsMap = new HashMap<String, HashSet<IPatch>>(pis.size()*DEFAULT_BUGS_SIZE);
      checkFilesMap = new TreeMap<String, HashSet<IPatch>>();
      bugConflictsMap = new HashMap<String, HashSet<IPatch>>(pis.size());
      fileConflictMap = new HashMap<String, HashSet<IPatch>>(pis.size());
      containerActionMap = new TreeMap<String, HashSet<IPatch>>();
      copyActionMap = new TreeMap<String, HashSet<IPatch>>();
      collectBugsAndFilesMap(pis, false);
    }
    else if (oldPi != pis)
    {
      checkBugsMap.clear();
      checkFilesMap.clear();
      bugConflictsMap.clear();
      fileConflictMap.clear();
      containerActionMap.clear();
      copyActionMap.clear();
      collectBugsAndFilesMap(pis, false);
    }
    oldPi = pis;
  }

  /**
   * Returns true when pi lists pc among the patches it overlays, when a composite pi is overlaid
   * by pc, or when both have the same patch ID.
   */
  private boolean canIgnoreConflict (IPatch pi, IPatch pc)
  {
    boolean ignore = pi.getOverlaysID().contains(pc.getPatchId());
    if (!ignore && pi.isComposite())
    {
      ignore = pc.getOverlaysID().contains(pi.getPatchId());
    }
    if (!ignore && pi.getPatchId().equals(pc.getPatchId()))
    {
      ignore = true;
    }
    return ignore;
  }

  /**
   * Build the bugs conflict
   * If the bugs of p_i and p_j partially overlap, they are a conflict;
   * otherwise the one with more bugs is the superset of the other.
   */
  private void buildBugsConflict (Collection<IPatch> pis, ConflictMap conflictMap, boolean inter)
  {
    for (IPatch pi : pis)
    {
      String tripletId = pi.getTripletId();
      Collection<String> bugs = pi.getBugs();
      HashSet<IPatch> conflictPatches;
      for (String bug : bugs)
      {
        // Every bug of these patches was indexed by initConflictMapBuilder, so the lookup finds a
        // set that contains pi itself; a size above 1 means another patch shares the bug.
        conflictPatches = checkBugsMap.get(bug);

        if (conflictPatches.size() > 1)
        {
          if (bugConflictsMap.containsKey(tripletId))
          {
            bugConflictsMap.get(tripletId).addAll(conflictPatches);
          }
          else
          {
            bugConflictsMap.put(tripletId, new HashSet<IPatch>(checkBugsMap.get(bug)));
          }
        }
      }

      if (bugConflictsMap.containsKey(tripletId))
      {
        conflictPatches = bugConflictsMap.get(tripletId);
        for (IPatch conflictPatch : conflictPatches)
        {
          // Skips pi itself, pairs of composite patches, and an Oracle home patch with pi's own
          // patch ID.
          if (conflictPatch == pi)
          {
            continue;
          }
          else if (pi.isComposite() && conflictPatch.isComposite())
          {
            continue;
          }
          else if (conflictPatch.isInOh() && conflictPatch.getPatchId().equals(pi.getPatchId()))
          {
            continue;
          }
          else
          {
            // In CUP mode, a declared superset link records a generic superset/subset pair in both
            // directions and skips the overlap count, while a declared overlay link skips the pair
            // entirely.
            if (OPatchEnv.isCUPSupported())
            {
              if (conflictPatch.getOneOffEntry().getSupersetPatchIDs().contains(pi.getPatchId()))
              {
                conflictMap.addGenericRelation(pi, conflictPatch, NPatchRelationDefinition.RelationDefinition.SUPERSET);
                conflictMap.addGenericRelation(conflictPatch, pi, NPatchRelationDefinition.RelationDefinition.SUBSET);
                continue;
              }
              else if (pi.getOneOffEntry().getSupersetPatchIDs().contains(conflictPatch.getPatchId()))
              {
                conflictMap.addGenericRelation(conflictPatch, pi, NPatchRelationDefinition.RelationDefinition.SUPERSET);
                conflictMap.addGenericRelation(pi, conflictPatch, NPatchRelationDefinition.RelationDefinition.SUBSET);
                continue;
              }
              else if (Arrays.asList(conflictPatch.getOneOffEntry().getOverLayPatchIDs()).contains(pi.getPatchId())
                        || Arrays.asList(pi.getOneOffEntry().getOverLayPatchIDs()).contains(conflictPatch.getPatchId()))
              {
                continue;
              }
            }
          }

          Set<String> sameBugs = new HashSet<String>(pi.getBugs());
          sameBugs.retainAll(conflictPatch.getBugs());

          int piLen = pi.getBugs().size();
          int pcLen = conflictPatch.getBugs().size();
          int prLen = sameBugs.size();

          // Worked numbers: pi bugs {1,2,3} and pc bugs {2,3,4} share 2, which is fewer than both
          // 3 and 3, so it is a conflict. pi {1,2,3} and pc {2,3} share 2, equal to pc's size, so
          // pi is the superset. Equal sets give equal sizes and add no relation.
          if (prLen > 0 && prLen < piLen && prLen < pcLen)
          {
            // The overlapping bugs are fewer than the bugs of both Pi and Pc: it's a bug conflict
            NPatchRelations relations = conflictMap.getRelations(pi);
            // A generic relation, from selectBetterPatchAgainstOH or the CUP branch above,
            // outranks the overlap, so no conflict is recorded.
            if (relations.isGenericRelation(conflictPatch))
            {
              continue;
            }
            ArrayList<String> sameBugsArr = new ArrayList<String>(sameBugs);
            conflictMap.addConflictRelation(pi, conflictPatch, true, sameBugsArr);
            // The reverse direction is written here only for Oracle home patches; for incoming
            // patches the outer loop reaches it when pc takes the role of pi.
            if (conflictPatch.isInOh())
            {
              conflictMap.addConflictRelation(conflictPatch, pi, true, sameBugsArr);
            }
          }
          else if (prLen > 0)
          {
            // here decide which one is the superset
            ArrayList<String> sameBugsArr = new ArrayList<String>(sameBugs);
            if (piLen > pcLen)
            {
              conflictMap.addSupersetRelation(pi, conflictPatch, sameBugsArr);
              if (conflictPatch.isInOh())
              {
                conflictMap.addSubsetRelation(conflictPatch, pi, sameBugsArr);
              }
            }
            else if (piLen < pcLen)
            {
              conflictMap.addSubsetRelation(pi, conflictPatch, sameBugsArr);
              if (conflictPatch.isInOh())
              {
                conflictMap.addSupersetRelation(conflictPatch, pi, sameBugsArr);
              }
            }
          }
        }
      }
    }
  }


  /**
   * Builds an order-independent key for a pair by concatenating the two patch IDs, larger string
   * first by compareTo. Example: "200" and "1000" compare on their first chars, '2' over '1',
   * giving "2001000" in either order.
   */
  private String combine2patches(IPatch pi, IPatch conflictPatch){
    StringBuilder sb = new StringBuilder(DEFAULT_FILES_SIZE/2);
    String piID = pi.getPatchId();
    String conflictPatchID = conflictPatch.getPatchId();
    if (piID.compareTo(conflictPatchID) > 0){
      sb.append(piID);
      sb.append(conflictPatchID);
    } else {
      sb.append(conflictPatchID);
    sb.append(piID);
    }
    return sb.toString();
  }
  /**
   * Build the files conflict
   * If the files of p_i and p_j overlap and CBCC cannot resolve them, they are a conflict.
   */
  private void buildFilesConflict(Collection <IPatch> pis, ConflictMap conflictMap, boolean inter)
  {
    OLogger.justlog (OLogger.INFO, "[OPSR-TIME] buildFilesConflict begins");
    // processedPatches is rebuilt on each call, so duplicate checks cover one build only. Each
    // unordered pair is examined once, when the first of its two patches is pi, and the reverse
    // conflict is written only when the partner is in the Oracle home.
    processedPatches = new HashSet<String>();
    for (IPatch pi : pis)
    {
      String tripletId = pi.getTripletId();
      Collection<String> files = pi.getFiles();
      HashSet<IPatch> conflictPatches;
      for (String file : files)
      {
        String trueFile = "";
        if (file.endsWith("!@!"))
        {
          trueFile = file.substring(0,file.length()-3);
        }
        else
        {
          trueFile = file;
        }
        // Strips the directory marker the same way the index does; the lookup expects every file
        // of pi to be indexed.
        conflictPatches = checkFilesMap.get(trueFile);
        if (conflictPatches.size() > 1)
        {
          if (fileConflictMap.containsKey(tripletId))
          {
            fileConflictMap.get(tripletId).addAll(conflictPatches);
          }
          else
          {
            fileConflictMap.put(tripletId, new HashSet<IPatch>(checkFilesMap.get(trueFile)));
          }
        }
      }

      if (fileConflictMap.containsKey(tripletId))
      {
        conflictPatches = fileConflictMap.get(tripletId);
        for (IPatch conflictPatch : conflictPatches)
        {
          if (conflictPatch == pi)
          {
            continue;
          }

          String pair = combine2patches (pi, conflictPatch);
          if (processedPatches.contains(pair)) {
            continue;
          } else {
            processedPatches.add(pair);
          }
          if (pi.isComposite() && conflictPatch.isComposite())
          {
            continue;
          }
          else
          {
            if (OPatchEnv.isCUPSupported())
            {
              if (conflictPatch.getOneOffEntry().getSupersetPatchIDs().contains(pi.getPatchId()))
              {
                conflictMap.addGenericRelation(pi, conflictPatch, NPatchRelationDefinition.RelationDefinition.SUPERSET);
                conflictMap.addGenericRelation(conflictPatch, pi, NPatchRelationDefinition.RelationDefinition.SUBSET);
                continue;
              }
              else if (pi.getOneOffEntry().getSupersetPatchIDs().contains(conflictPatch.getPatchId()))
              {
                conflictMap.addGenericRelation(conflictPatch, pi,  NPatchRelationDefinition.RelationDefinition.SUPERSET);
                conflictMap.addGenericRelation(pi, conflictPatch, NPatchRelationDefinition.RelationDefinition.SUBSET);
                continue;
              }
              else if (Arrays.asList(conflictPatch.getOneOffEntry().getOverLayPatchIDs()).contains(pi.getPatchId())
                        || Arrays.asList(pi.getOneOffEntry().getOverLayPatchIDs()).contains(conflictPatch.getPatchId()))
              {
                continue;
              }
            }
          }

          // sameFiles starts as the exact intersection of the raw entries, directory markers
          // included.
          Set<String> sameFiles = new HashSet<String>(pi.getFiles());
          sameFiles.retainAll(conflictPatch.getFiles());

          if(container || dirContainer) //only when container files or directories were found
          {
            // Directory entries in the overlap are swapped for bare paths. Then every file of pi
            // whose index set holds both patches is added, which catches overlaps made only
            // through prefix links. Class, object and directory entries need a partner entry that
            // is a strict prefix of them, so "/oh/lib/x.jar:a/B.class" is added against
            // "/oh/lib/x.jar". Other files are added as they are.
            Set<String> myFiles = pi.getFiles();
            Iterator<String> iter = sameFiles.iterator();
            Set<String> needToAdd = new HashSet<String>();
            while(iter.hasNext())
            {
              String file = iter.next();
              //if the same file is dir, remove the !@! and later will find out all files in the dir conflict
              if (file.endsWith("!@!"))
              {
                String trueFile = file.substring(0,file.length()-3);
                iter.remove();
                needToAdd.add(trueFile);
              }
            }
            if(needToAdd.size() > 0)
            {
              sameFiles.addAll(needToAdd);
            }
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Number of files in patch (myFiles of the outer loop):\t" + myFiles.size());
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Number of files in other patch (conflictPatch's files of the inner loop):\t" + conflictPatch.getFiles().size());


            for(String myFile : myFiles)
            {
              String myTrueFile = "";
              if (myFile.endsWith("!@!"))
              {
                myTrueFile = myFile.substring(0,myFile.length()-3);
              }
              else
              {
                myTrueFile = myFile;
              }
              //want to figure out which files not in the sameFiles and are contained by dir
              Set<IPatch> myPatches = checkFilesMap.get(myTrueFile);
              if(myPatches.contains(pi) && myPatches.contains(conflictPatch))
              {
                if( myTrueFile.endsWith(".o") || myTrueFile.endsWith(".class") || myFile.endsWith("!@!"))
                {
                  for(String conflictfile : conflictPatch.getFiles())
                  {
                    if(conflictfile.endsWith("!@!"))
                    {
                      conflictfile = conflictfile.substring(0,conflictfile.length()-3);
                    }
                    if(conflictfile.length() != myTrueFile.length() && myTrueFile.startsWith(conflictfile))
                    {
                      sameFiles.add(myTrueFile);
                    }
                  }
                }
                else
                {
                  sameFiles.add(myTrueFile);
                }
              }
            }
          }
          boolean conflict;
          if (OPatchEnv.isCUPSupported()) {
            // Decided once for the class: the alias feature is on when the alias info file exists
            // under the current Oracle home.
            if(isAliasEnabled == null) {
              String aliasInfoFileLoc = OPatchEnv.getMaintenanceAliasInfoFileLoc(OPatchEnv.getOracleHome());
              File aliasInfoFile = new File(aliasInfoFileLoc);
              if (aliasInfoFile.exists()) {
                isAliasEnabled = true;
                OLogger.justlog(OLogger.INFO, "Alias feature is used. checkFileVersionConflict method is called.");
              } else {
                isAliasEnabled = false;
                OLogger.justlog(OLogger.INFO, "Alias feature is not used. checkFileVersionConflict method is not called.");
              }
            }
            if(isAliasEnabled) {
              // With the alias feature on, a false result drops the pair entirely; the call also
              // removes same-version files from sameFiles before the count below.
              conflict = checkFileVersionConflict(sameFiles, pi, conflictPatch, inter);
              if (conflict == false) {
                continue;
              }
            }
          }
          int prLen = sameFiles.size();
          if (prLen > 0)
          {
            NPatchRelations relations = conflictMap.getRelations(pi);
            if (relations.isGenericRelation(conflictPatch))
            {
              continue;
            }

            /**
             * Before adding the 'file-level' conflict relation to the conflict map,
             * check CBCC first. If all the overlapped files are resolved by CBCC,
             * p1 and p2 are not considered as conflict.
             */
            OLogger.debug("Files conflict detected. Trigger CBCC check.");
            // CBCC runs on every overlapped file. If the bug phase already marked a conflict, a
            // CBCC resolution removes it in both directions, which is why files are built after
            // bugs. Without a prior conflict, an unresolved overlap adds a file conflict.
            boolean cbccResolved = cbccCheck(sameFiles, pi, conflictPatch);
            boolean bugNConflict = relations.isConflictOf(conflictPatch);
            if (bugNConflict) {
              if (cbccResolved) {
                OLogger.justlog(OLogger.INFO, "Bugs/files conflict detected, CBCC resolved.");
                clearConflictRelation(conflictMap, pi, conflictPatch);
                clearConflictRelation(conflictMap, conflictPatch, pi);
              }
            } else {
              if (cbccResolved) {
                OLogger.justlog(OLogger.INFO, "Files conflict detected, CBCC resolved.");
              } else {
                ArrayList<String> sameFilesArr = new ArrayList<String>(sameFiles);
                conflictMap.addConflictRelation(pi, conflictPatch, false, sameFilesArr);
                if (conflictPatch.isInOh()) {
                  conflictMap.addConflictRelation(conflictPatch, pi, false, sameFilesArr);
                }
              }
            }
          }
        }
      }
    }
    OLogger.justlog (OLogger.INFO, "[OPSR-TIME] buildFilesConflict ends");
  }

  /**
   * For each overlapped path, compares the file versions in the two patches' copy actions; missing
   * version data or different levels count as a conflict. Equal levels are not a conflict for
   * update/upgrade, upgrade/update or upgrade/upgrade subtypes, and those files are removed from
   * sameFiles. Any other pairing at an equal level, such as update/update, stays a conflict.
   * Returns true if at least one file conflicted.
   */
  private boolean checkFileVersionConflict(Set<String> sameFiles, IPatch pi, IPatch conflictPatch, boolean inter) {
    OLogger.justlog (OLogger.INFO, "[OPSR-TIME] checkFileVersionConflict begins");
    Iterator<String> iter  = sameFiles.iterator();
    CopyAction piCA, conflictPatchPA;
    FileVersion piFV, conflictPatchFV;
    boolean conflict = false;
    Set<String> fileSameVersion = new HashSet<String>();

    OLogger.debug("CUP_LOG: Number of overlapped files between: " + pi.getPatchId() + " and: " + conflictPatch.getPatchId() + " before checking file version: " + sameFiles.size());
    while(iter.hasNext()) {
      String file = iter.next();
      piCA = getCopyAction(pi, file);
      piFV = null;
      if (piCA != null) {
        piFV = piCA.getFileVersionObject();
      }
      conflictPatchPA = getCopyAction(conflictPatch, file);
      conflictPatchFV = null;
      if (conflictPatchPA != null) {
        conflictPatchFV = conflictPatchPA.getFileVersionObject();
      }

      // A file with no copy action or no patch level in either patch cannot be compared, so it
      // counts as a conflict.
      if (piFV == null || piFV.getPl() == null || conflictPatchFV == null || conflictPatchFV.getPl() == null) {
        conflict = true;
      } else if (piFV.getPl().compare(conflictPatchFV.getPl()) == PatchLevelRelation.SAME) {
        //Overlapped file with same file version
        if (piFV.getPatchSubType().equalsIgnoreCase("update") && conflictPatchFV.getPatchSubType().equalsIgnoreCase("upgrade")) {
          fileSameVersion.add(file);
          // The copy flag is set only when building against the Oracle home; a pi that is already
          // in the home is not copied again.
          if (inter) {
            if(!pi.isPoh()) {
              //pi is not in the Oracle home, do copy
              piCA.setCopyFlagBasedOnFileVersion(true);
              OLogger.printlnOnLog("CUP_LOG: Pi PLO patch:" + pi.getPatchId() + " and CUP patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. Do copy");
            }else {
              //pi is POH patch
              piCA.setCopyFlagBasedOnFileVersion(false);
              OLogger.printlnOnLog("CUP_LOG: Poh PLO patch:" + pi.getPatchId() + " and poh CUP patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. No copy");
            }
          }
          continue;
        }

        if (piFV.getPatchSubType().equalsIgnoreCase("upgrade") && conflictPatchFV.getPatchSubType().equalsIgnoreCase("update")) {
          fileSameVersion.add(file);
          if (inter) {
            // For upgrade over update: pi outside the home with the partner inside gets no copy,
            // both outside means pi's file is copied, and pi in the home gets no copy.
            if (!pi.isPoh() && conflictPatch.isPoh()) {
              //pi is cup patch, poh is PLO patch, don't do copy for pi
              piCA.setCopyFlagBasedOnFileVersion(false);
              OLogger.printlnOnLog("CUP_LOG: Pi CUP patch:" + pi.getPatchId() + " and poh PLO patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. No copy");
            } else if (!pi.isPoh() && !conflictPatch.isPoh()) {
              //neither pi nor conflicted patch is in the Oracle home
              piCA.setCopyFlagBasedOnFileVersion(true);
              OLogger.printlnOnLog("CUP_LOG: Pi CUP patch:" + pi.getPatchId() + " and pi PLO patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. Do copy(PLO file will overwrite this one later)");
            } else {
              //pi is POH patch
              piCA.setCopyFlagBasedOnFileVersion(false);
              OLogger.printlnOnLog("CUP_LOG: Poh CUP patch:" + pi.getPatchId() + " and poh PLO patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. No copy");
            }
          }
          continue;
        }
        if (piFV.getPatchSubType().equalsIgnoreCase("upgrade") && conflictPatchFV.getPatchSubType().equalsIgnoreCase("upgrade")) {
          //copy the file only once
          fileSameVersion.add(file);
          if (inter) {
            // The shared registry in OPatchEnv lets the first of several upgrade patches copy the
            // file while the rest skip it.
            if (OPatchEnv.isFileAlreadyCopied(file)) {
              piCA.setCopyFlagBasedOnFileVersion(false);
              OLogger.printlnOnLog("CUP_LOG: CUP patch:" + pi.getPatchId() + " and other CUP patch:" +
                          conflictPatch.getPatchId() +  " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. No copy(Already copied");
            }else {
              //file not copied, need to copy
              piCA.setCopyFlagBasedOnFileVersion(true);
              OPatchEnv.addFileAlreadyCopied(file);
              OLogger.printlnOnLog("CUP_LOG: CUP patch:" + pi.getPatchId() + " and other CUP patch:" +
                          conflictPatch.getPatchId() + " have overlapped file:" + file
                      + " with same file version:" + piFV.getPl().toString() + " . No conlfict. Doo copy(Copy one time");
            }
          }
          continue;
        }

        // Reached for equal levels whose subtype pairing is not one of those listed above.
        conflict = true;
        OLogger.printlnOnLog("CUP_LOG: Patch:" + pi.getPatchId() + " and other patch:" +
                conflictPatch.getPatchId() + " have overlapped file:" + file
                + " with same file version:" + piFV.getPl().toString() + " but it's still a file conflict (like both PLO have overlapped file with same file version");

      } else {
        conflict = true;
        OLogger.printlnOnLog("CUP_LOG: Patch:" + pi.getPatchId() + " and other patch:" +
                conflictPatch.getPatchId() + " have overlapped file:" + file + " with different file version:" + piFV.getPl().toString()
                + " and " + conflictPatchFV.getPl().toString() + " and it's a file conflict");
      }
    }

    // Changes the caller's set, so buildFilesConflict's later count and CBCC check see only the
    // files that still differ.
    sameFiles.removeAll(fileSameVersion);
    OLogger.debug("CUP_LOG: Number of overlapped files after checking file version: " + sameFiles.size());
    OLogger.justlog(OLogger.INFO, "[OPSR-TIME] checkFileVersionConflict ends");
    return conflict;
  }

  /**
   * Finds the copy action whose target path, built as Oracle home, separator, its path, separator
   * and copy name, equals file ignoring case. Example: home "/u01/oh", path "lib" and name "x.so"
   * give "/u01/oh/lib/x.so". Returns the first match across all components, or null for a null
   * patch or no match.
   */
  private CopyAction getCopyAction(IPatch patch, String file) {
    CopyAction result = null;
      if (patch != null) {
        PatchComponent[] compArray = patch.getOneOffEntry().getAllComponents();
        List copyList;
        for (PatchComponent c : compArray) {
          copyList = c.getCopyList();
          StringBuilder sb = new StringBuilder(DEFAULT_FILES_SIZE);
          for (Object o : copyList) {
            CopyAction ca = (CopyAction) o;
            // One builder is reused per component, and setLength(0) empties it before each
            // candidate.
            sb.setLength(0);
            sb.append(OPatchEnv.getOracleHome()).append(File.separator).append(ca.getPath()).append(File.separator).append(
                        ca.getCopyName());

            if (file.equalsIgnoreCase(sb.toString())) {
              return ca;
            }
          }
        }
      }
    return result;
  }

  @Override
  public IConflictMap build(String mapFile)
  {
    return null;
  }

  @Override
  public void generate(String mapFile, IConflictMap map)
  {

  }

  /**
   * Builds without an Oracle home. Bugs must be built before files, since the file phase may clear
   * bug conflicts that CBCC resolves, and the map is marked as having no Oracle home patches.
   */
  @Override
  public IConflictMap build(Collection<IPatch> pis)
  {
    if (OPatchEnv.isCUPSupported()) {
      CheckPatchLevel checkPL = new CheckPatchLevel(pis, null);
      checkPL.checkBetweenPi();
    }
    ConflictMap conflictMap = new ConflictMap(pis);

    initConflictMapBuilder(pis);

    // Select the better patches before building the bugs and files conflicts.
    ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();
    // Passing an empty list means selection runs against no Oracle home patches.
    builderUtil.selectBetterPatchAgainstOH(pis, new ArrayList<IPatch>(), conflictMap);

    builderUtil = null;

    buildBugsConflict(pis, conflictMap, false);
    buildFilesConflict(pis, conflictMap, false);

    conflictMap.collectRelationsToTopLevelPSU();
    conflictMap.setPohExist(false);
    return conflictMap;
  }

  @Override
  public IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs)
  {
    if (OPatchEnv.isCUPSupported()) {
      CheckPatchLevel checkPL = new CheckPatchLevel(pis, pohs);
      checkPL.checkBetweenPiAndPoh();
    }
    /*
     * Inactive patches are added to pohs so that their relations with
     * the active patches can be built.
     */
    OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
    Map<IPatch, Collection<IPatch>> inactivePatchesMap = new HashMap<IPatch, Collection<IPatch>>();
    if (instance != null) {
      for(IPatch inactivePatch : instance.getSubsetIPatches()) {
        //add inactive patch, mapped to its superset patches
        IPatch patch = new Patch(inactivePatch.getOneOffEntry(), true);
        inactivePatchesMap.put(patch, instance.getSupersetPatches(inactivePatch));
        pohs.add(patch);
      }
    }

    ConflictMap conflictMap = new ConflictMap(pis, pohs);

    // pis must be indexed first. pohs are then collected with fromOH true and join only bugs and
    // files that pis already indexed, apart from entries the prefix helpers create.
    initConflictMapBuilder(pis);

    collectBugsAndFilesMap(pohs, true);

    // Select the better patches against the Oracle home before building the bugs and files conflicts.
    ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();
    builderUtil.selectBetterPatchAgainstOH(pis, pohs, conflictMap);
    builderUtil = null;

    buildBugsConflict(pis, conflictMap, true);
    buildFilesConflict(pis, conflictMap, true);
    buildInactiveRelations(inactivePatchesMap, pohs, conflictMap);

    conflictMap.collectRelationsToTopLevelPSU();
    conflictMap.setPohExist(true);
    return conflictMap;
  }

  @Override
  public IConflictMap buildOH(Collection<IPatch> pohs) {
    // Checks patch levels among the Oracle home patches in CUP mode before anything is merged.
    if (OPatchEnv.isCUPSupported()) {
      CheckPatchLevel checkPL = new CheckPatchLevel(null, pohs);
      checkPL.checkBetweenPoh();
    }
    ArrayList<IPatch> psus = new ArrayList<IPatch>();
    ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();
    HashMap<String, IPatch> pohMap = new HashMap<String, IPatch>(pohs.size());
    // Sub-patches are linked to their PSUs, and overlay and prerequisite relations are recorded
    // through pohMap, before the sub-patches are removed.
    builderUtil.addSubPatchToPSU(pohs, pohMap);
    builderUtil.buildOverlayAndPrereqRelation(pohs, pohMap);

    /*
     * Collect the bugs and files of the sub patches into their top-level PSU entry,
     * then remove all the sub patches from pohs and build the conflict map.
     */

    Collection<IPatch> subPatchList = new ArrayList<IPatch>();
    for(IPatch poh : pohs) {
      if (poh.isTopLevelPSU()) {
        psus.add(poh);
        for (IPatch subPatch : poh.getSubPatches()) {
          // Merges into the PSU's own bug and file collections, so each top-level PSU then carries
          // every sub-patch entry; pohs itself is changed by the removeAll below.
          poh.getBugs().addAll(subPatch.getBugs());
          poh.getFiles().addAll(subPatch.getFiles());
          subPatchList.add(subPatch);
        }
      }
    }
    pohs.removeAll(subPatchList);

    ConflictMap conflictMap = new ConflictMap(pohs);

    // Indexed with fromOH false, so these patches create their own keys.
    initConflictMapBuilder(pohs);


    buildBugsConflict(pohs, conflictMap, false);
    String sessionType = OPatchEnv.getSessionType();
    if (!sessionType.equals("lsinventory") && !sessionType.equals("lspatches") && !sessionType.equals("lsinv"))
    {
      buildFilesConflict(pohs, conflictMap, false);
    }


    // build the relation between the top-level PSUs
    if (psus.size() >= 2) {
      // toArray fills the two-slot array when there are exactly two PSUs and returns a new, larger
      // array when there are more.
      IPatch[] psusArray = new IPatch[2];
      psusArray = psus.toArray(psusArray);
      CompositePatchCategorizer.buildPSURelation(psusArray, conflictMap);
    }
    return conflictMap;
  }

  private void buildInactiveRelations(Map<IPatch, Collection<IPatch>> inactivePatchesMap, Collection<IPatch> pohs, ConflictMap conflictMap) {
    // For each inactive patch, finds Oracle home patches whose ID matches one of its superset
    // patches and records a subset/superset pair with an empty entry list and the trailing true
    // flag.
    for (IPatch inactivePatch : inactivePatchesMap.keySet()) {
      for (IPatch supersetPatch : inactivePatchesMap.get(inactivePatch)) {
        for (IPatch poh : pohs) {
          if (poh.getPatchId().equals(supersetPatch.getPatchId())) {
            //add inactive patch as subset into conflict map, skip conflict checking
            conflictMap.addSubsetRelation(inactivePatch, poh, new ArrayList<String>(), true);
            //add superset patch information with skip conflict checking
            conflictMap.addSupersetRelation(poh, inactivePatch, new ArrayList<String>(), true);
          }
        }
      }
    }
  }


  /**
   * Drops the singleton so the next getInstance builds a new instance; the static processedPatches
   * and isAliasEnabled are left as they are.
   */
  public static void destroyObject()
  {
    if (conflictMapBuilder != null)
    {
      conflictMapBuilder = null;
    }
  }

  /**
   * Casts both patches to Patch to wrap them for the CBCC engine, then resolves each overlapped
   * file in turn. The first CbccException stops the loop and returns false; if every file
   * resolves, or the set is empty, it returns true.
   */
  private boolean cbccCheck(Set<String> sameFiles, IPatch p1, IPatch p2) {
    CbccPatch cbccPatch1 = new CbccPatchImpl((Patch)p1);
    CbccPatch cbccPatch2 = new CbccPatchImpl((Patch)p2);
    try {
      CbccEngine cbccEngine = CbccEngine.getInstance();
      Iterator<String> iter = sameFiles.iterator();
      while (iter.hasNext()) {
        String samefile = iter.next();
        cbccEngine.resolve(samefile, cbccPatch1, cbccPatch2);
      }
    } catch (CbccException e) {
      OLogger.debug("CBCC cannot resolve: " + e.getMessage());
      return false;
    }
    return true;
  }

  private void clearConflictRelation(ConflictMap conflictMap, IPatch pi, IPatch conflictPatch) {
    // Clears pi's conflict with conflictPatch only when one is recorded; buildFilesConflict calls
    // this once for each direction.
    NPatchRelations relations = conflictMap.getRelations(pi);
    if (relations.isConflictOf(conflictPatch)) {
      OLogger.debug("Clear the conflict between (" + pi.getPatchId() + ") and (" + conflictPatch.getPatchId() + ")");
      conflictMap.clearConflictRelation(pi, conflictPatch);
    }
  }
}
