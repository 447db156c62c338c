package oracle.opatch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public class OPatchSessionHelper
{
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
     * Every element of patches must be a OneOffEntry or the cast throws. An empty set gives false.
     */
    public static boolean hasMiniPatchset(PrereqSet patches){
        boolean result = false;
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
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
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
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
          OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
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
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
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
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(((OneOffEntry)patches.getElement(i)).getID());
            }
        }
        return str.toString();
    }

    public static String getNonMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(((OneOffEntry)patches.getElement(i)).getID());
            }
        }
        return str.toString();
    }

    public static String getHotPatchIDs(PrereqSet patches){
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                str.append(" ");
                str.append(((OneOffEntry)patches.getElement(i)).getID());
            }
        }
        return str.toString();
    }

    public static String getPatchIDs(PrereqSet patches){
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            str.append(" ");
            str.append(((OneOffEntry)patches.getElement(i)).getID());
        }
        return str.toString();
    }

    /**
     * Uses the same non-hot rule as hasNonHotPatch: not online and needing an instance shutdown.
     */
    public static String getNonHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer(OPatchEnv.getBufferSize());
        for(int i=0; i<patches.size(); i++) {
            OneOffEntry oneoff = (OneOffEntry)patches.getElement(i);
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                str.append(" ");
                str.append(((OneOffEntry)patches.getElement(i)).getID());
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

    public static OneOffEntry[] getCompleteDependentRollbackList(String oracleHomePath, String[] rbPatchObjects) throws RuntimeException {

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
        // The result follows installed order, not the order of rbPatchObjects, and includes
        // inactive patches. IDs that are not installed are dropped, and the break keeps a repeated
        // ID from adding a patch twice.
        for(OneOffEntry installedOneOff : installedOneOffs) {

            for(String rbPatchObject : rbPatchObjects) {

                if(rbPatchObject.equals(installedOneOff.getID())) {
                    arrListOfOneOffs.add(installedOneOff);
                    break;
                }

            }
        }

        //convert array list to array of one-offs
        OneOffEntry[] listOfOneOffs = (OneOffEntry[])(OneOffEntry[])arrListOfOneOffs.toArray(new OneOffEntry[arrListOfOneOffs.size()]);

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

            ans = new PatchObject[pObjs.length];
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
}
