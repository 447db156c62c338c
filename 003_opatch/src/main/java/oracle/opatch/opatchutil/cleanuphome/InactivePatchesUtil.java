/*
 * Groups the inventory's superseded RU/BP patches into chains, reports them, and deletes the
 * inactive ones at the front of each chain beyond a configured retain count.
 * getOrderedInactivePatches reads a relation map from the read services.
 * findOrderedInactivePatches and processInactiveRU turn that map into TreeSet chains whose last
 * element the code treats as the active patch, and updateOverlays then attaches overlay patches to
 * chain members. deletePatches must go through preValidation first, which builds the chains, reads
 * the retain count into keepIP and fills toDeleteList. It then backs up inventory files, deletes
 * patches through deletePatch and verifies the result, copying the backup back if deletion or
 * verification throws.
 */
package oracle.opatch.opatchutil.cleanuphome;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIVersion;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PrereqSession;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;

public class InactivePatchesUtil
{
    /**
     * Relation map read from the inventory, keyed by patch; null means it has not been read yet or
     * was cleared by verifyAfter, and getOrderedInactivePatches will fetch it.
     */
    private HashMap<IPatch, NPatchRelations> relationsMap = null;

    /**
     * One TreeSet per chain, ordered by IPatch's own ordering. The code treats the first size-1
     * elements as inactive RUs, deleted from the front, and last() as the active patch. A
     * non-empty list marks the chains as already built.
     */
    private List<TreeSet<IPatch>> ruChains = null;

    /**
     * Patch id to IPatch for every patch placed in a chain, including the chain's last patch,
     * since the far ends of each relation go into the chain as well; updateOverlays uses it to
     * find the patches an overlay points at.
     */
    private HashMap<String, IPatch> allInactiveRus = null;

    /**
     * Oracle home captured once at construction; backup, restore and deleteSubsetOUIRefs build
     * their paths from it, while deletePatch and getOrderedInactivePatches ask OPatchEnv again.
     */
    private String OH = null;
    /**
     * Set only by saveInventoryBeforeDeleteInactivePatches;
     * restoreInventoryAfterDeleteInactivePatchesFailed refuses to run while it is null.
     */
    private Path backupPath = null;

    /**
     * Fetched on first use by getOrderedInactivePatches and replaced with a fresh instance in
     * verifyCupDb.
     */
    private IIPMReadServices readServices = null;
    /**
     * Write services taken from IPM at construction; every inventory removal, re-add and save in
     * this class goes through this one instance.
     */
    private IIPMRWServices rwServices = null;

    /**
     * Ids of patches fully removed by deletePatch in this instance; an overlay shared by several
     * deleted RUs is deleted once and skipped afterwards.
     */
    private Set<String> deletedPatches = null;

    /**
     * Chains that preValidation found to hold more inactive patches than keepIP; the print, delete
     * and verify steps read only these.
     */
    private List<TreeSet<IPatch>> toDeleteList = null;

    /**
     * Number of inactive patches kept at the end of each chain, just before the last one; stays -1
     * until preValidation reads it from config, and every delete count is size - 1 - keepIP.
     */
    private int keepIP = -1;

    /**
     * Keys are patches that list overlay ids and also have a non-empty relation collection; each
     * value holds those ids, that is, the patches the key overlays.
     */
    private HashMap<IPatch, Collection<String>> allOverlays = null; //all the patches with overlays

    /**
     * Only the lists, maps and write services are set up here; the relation map and read services
     * are loaded later by getOrderedInactivePatches.
     */
    public InactivePatchesUtil()
    {
        this.OH = OPatchEnv.getOracleHome();

        this.ruChains = new ArrayList<>();
        this.allInactiveRus = new HashMap<>();

        this.deletedPatches = new HashSet<>();

        this.toDeleteList = new ArrayList<>();

        this.rwServices = IPM.INSTANCE.getRWServices();

        this.allOverlays = new HashMap<>();
    }

    /**
     * Builds the chains on demand; print and preValidation call it before reading ruChains. A
     * failure to obtain read services surfaces as a RuntimeException carrying only the message.
     */
    private void getOrderedInactivePatches() throws RuntimeException
    {
        OLogger.debug("Entered InactivePatchesUtil:getOrderedInactivePatches() method...");

        // Chains already built: return without re-reading. When the home has no inactive patches
        // the list stays empty, so each call walks the relation map again.
        if (this.ruChains.size() != 0)
            return;

        // The read services are fetched only if no instance is held yet; after verifyCupDb the
        // instance it created is reused.
        if (relationsMap == null)
        {
            if (readServices == null)
            {
                try
                {
                    readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
                }
                catch (Throwable e)
                {
                    OLogger.log(OLogger.SEVERE, e.getMessage());
                    OLogger.printStackTrace(e);
                    throw new RuntimeException(e.getMessage());
                }
            }

            relationsMap = readServices.getRelationsMap();
        }

        // getRelationsMap may return null; stop here rather than fail inside the traversal.
        if(relationsMap == null)
        {
            throw new RuntimeException ("Error: relation map is null.");
        }

        findOrderedInactivePatches(relationsMap);

        OLogger.debug("Finished InactivePatchesUtil:getOrderedInactivePatches() method");
    }

    /**
     * Build the chains of inactive RUs and record the overlays of the patches
     *
     * @param relationsMap
     * @throws RuntimeException
     */
    private void findOrderedInactivePatches(HashMap<IPatch, NPatchRelations> relationsMap) throws RuntimeException
    {
    	OLogger.debug("Entered InactivePatchesUtil:findOrderedInactivePatches() method...");

        try
        {
            // The relation map is a HashMap, so patches are visited in no fixed order; an RU may
            // be met before or after the patches it relates to are chained, and processInactiveRU
            // handles both cases.
            Iterator<Entry<IPatch, NPatchRelations>> it = relationsMap.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry<IPatch, NPatchRelations> entry = it.next();

                IPatch key = entry.getKey();
                NPatchRelations value = entry.getValue();

                Collection<String> overlays = key.getOverlaysID();

                Collection<NPatchRelation> subsets = value.getSubsets();

                // A patch listing overlay ids is taken as an overlay, not an RU: it is set aside
                // and never enters a chain itself. It is attached in updateOverlays, which needs
                // the full set of chained patches first.
                if(overlays != null && overlays.size() > 0 && subsets != null && subsets.size() > 0)
                {
                    //record all the overlay records which will be updated once we have found all the inactive RUs
                    this.allOverlays.put(key, overlays);
                    continue;
                }

                // A patch with a null or empty collection is only logged as active; it gets into a
                // chain only as the to() end of some other patch's relations.
                if(subsets != null && subsets.size() > 0)
                {
                    //found a inactive RU
                    //checking if it is part of a chain?
                    processInactiveRU(key, subsets);
                }
                else
                {
                    //found the active RU
                    OLogger.justlog(OLogger.INFO, "Found active RU/BP " + key.getPatchId());
                }
            }

            // Runs after the loop because allInactiveRus is complete only then; an overlay met
            // early in the walk could otherwise point at an RU not yet chained.
            updateOverlays();
        }
        catch(Throwable e)
        {
            OLogger.justlog(OLogger.SEVERE, "Failed in findOrderedInactivePatches method");
            // Any failure, including one from processInactiveRU or updateOverlays, leaves as a
            // RuntimeException with the original message, which callers of print and preValidation
            // then see.
            throw new RuntimeException(e.getMessage());
        }

        OLogger.debug("Finished InactivePatchesUtil:findOrderedInactivePatches() method...");

        OLogger.justlog(OLogger.INFO, "Built sorted map of inactive patches in oracle home");
    }

    /**
     *
     * @param ru
     * @return return TreeSet<IPatch>  if check patch is in chain, otherwise return null
     */
    private TreeSet<IPatch> inChain(IPatch ru)
    {
        // Linear scan of every chain comparing patch ids with equals, so two IPatch objects with
        // the same id count as the same patch even if they are different instances.
        for(TreeSet<IPatch> ts : this.ruChains)
        {
            for(IPatch p : ts)
            {
                if(p.getPatchId().equals(ru.getPatchId()))
                    return ts;
            }
        }

        return null;
    }

    /**
     * extract the supersets from given collection
     *
     * @param supersets
     * @return a list of superset patches.
     */
    private List<IPatch> getSupersets(Collection<NPatchRelation> supersets)
    {
        List<IPatch> result = new ArrayList<>();

        for(NPatchRelation rel : supersets)
        {
            // The to() end of each relation is what ends up beside the RU in its chain.
            IPatch superset = rel.to();
            result.add(superset);
        }

        return result;
    }

    /**
     * check if the give RU is in a chain and process it
     *
     * @param ru
     * @param supersets
     */
    private void processInactiveRU(IPatch ru, Collection<NPatchRelation> supersets)
    {
        //check if the ru is in chain?
        //1) if ru is already in a chain, there is nothing to do;
        //2) if ru is not in chain....
        //   a) if supersets are not in chain, then add ru as a new chain;
        //   b) if any of supersets is in chains, then merge ru to the chain;

        if(inChain(ru) == null)
        {
            // Worked case: A relates to C, B relates to C, and C has no relations. Visiting A, C
            // is in no chain, so pending becomes [A, C] and a new chain {A, C} is made. Visiting
            // B, C is found in that chain, so [C] and B are merged into it, giving {A, B, C} in
            // IPatch order.
            List<IPatch> pendinglist = new ArrayList<>();
            pendinglist.add(ru); //the first element of this pendinglist is the inactive RU.

            TreeSet<IPatch> foundChain = null;

            List<IPatch> supersetsList = getSupersets(supersets);

            // foundChain is overwritten for each superset, so the new-chain test after the loop
            // sees only the last superset's lookup.
            for(IPatch p : supersetsList)
            {
                foundChain = inChain(p);

                if(foundChain == null)
                {
                    pendinglist.add(p);
                }
                else
                {
                    // Merges the whole superset list, not only the one found; the TreeSet drops
                    // elements its ordering considers equal, so repeats do not grow the chain.
                    foundChain.addAll(supersetsList);
                    foundChain.add(ru);

                    for(IPatch pp : supersetsList)
                    {
                        this.allInactiveRus.put(pp.getPatchId(), pp);
                    }

                    this.allInactiveRus.put(ru.getPatchId(), ru);
                }
            }

            // The last lookup found no chain, so ru and its unchained supersets start a chain of
            // their own.
            if(foundChain == null)
            {
                //let add all elements from pending list to ruChains

                TreeSet<IPatch> newchain = new TreeSet<>();
                newchain.addAll(pendinglist);

                this.ruChains.add(newchain);

                for(IPatch pp : pendinglist)
                {
                    this.allInactiveRus.put(pp.getPatchId(), pp);
                }
            }
        }

        OLogger.justlog(OLogger.INFO, "Found inactive RU/BP " + ru.getPatchId());
    }

    /**
     * Iterate allOverlays object and update the inactive RUs in this map/object
     * This can only be done after we have all the inactive RUs found
     */
    private void updateOverlays()
    {
        // Overlay ids that match no chained patch are ignored, so overlays of patches outside any
        // chain are never attached. An overlay listing several ids is added to each matching
        // patch.
        Iterator<Entry<IPatch, Collection<String>>> it = this.allOverlays.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<IPatch, Collection<String>> entry = it.next();

            IPatch key = entry.getKey();

            Collection<String> overlays = entry.getValue();

            Iterator<String> iter = overlays.iterator();

            while(iter.hasNext())
            {
                String ov = iter.next();

                IPatch overlaid = this.allInactiveRus.get(ov);

                if(overlaid != null)
                {
                    //register the overlay on the overlaid inactive RU
                    overlaid.addOverlay(key);
                }
            }
        }
    }

    /**
     * Prints every chain, not only those eligible for delete; the retain count plays no part here.
     */
    public void print()
    {
        getOrderedInactivePatches();

        OLogger.println("\nThe oracle home has the following inactive patch(es) and their respective overlay patches:");

        printChains(this.ruChains);
    }

    private void printChains(List<TreeSet<IPatch>> result)
    {
        if(result == null || result.size() == 0)
        {
            OLogger.println("\nNo Inactive RU/BP patches found in OH");
            return;
        }

        OLogger.println("\nThe number of RU chains is  " + result.size());

        int i = 1;

        for(TreeSet<IPatch> treeset : result)
        {
            // All but the last element are inactive; a chain of 4 prints 3 inactive lines, then
            // the loop breaks and the last element is printed separately as active.
            int inactiveSize = treeset.size() - 1;

            OLogger.println("\n***** There are " + inactiveSize + " inactive RU patches in chain " + i);

            for(IPatch p : treeset)
            {
                if(inactiveSize < 1)
                    break; //skip the active patch, which is the last one in the chain

                List<IPatch> overlays = p.getOverlayList();

                OLogger.println("-Inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() + ", installed on: " +
                                p.getAppliedDate().toString()+
                                ((overlays.size() > 0)?
                                ", with overlays: " + listToString(overlays) : ", with no overlays"));

                inactiveSize--;
            }

            i++;

            // Relies on the chain's ordering placing the active patch last.
            IPatch active = treeset.last();
            List<IPatch> ovs = active.getOverlayList();

            OLogger.println("-Active RU/BP " + active.getPatchId() + ":" + active.getDescription() + ", installed on: " +
                    active.getAppliedDate().toString()+
                    ((ovs.size() > 0)? ", with overlays: " + listToString(ovs) : ", with no overlays"));
        }
    }

    /**
     * Splits each chain into delete, retain and active parts. With a chain of 6 and keepIP 2,
     * inactiveSize is 5 and deletesize 3, so elements 1–3 are "to be deleted" and 4–5 "to be
     * retained". The sixth prints nothing in the loop because both counters are 0, and is printed
     * afterwards as active. CLI only chooses console or log.
     */
    private void printToDeleteChains(List<TreeSet<IPatch>> result, boolean CLI)
    {
        if(result == null || result.size() == 0)
        {
            if(CLI)
                OLogger.println("\nNo Inactive RU/BP patches eligible for delete.");
            else
                OLogger.justlog(OLogger.INFO,"\nNo Inactive RU/BP patches eligible for delete.");

            return;
        }

        int i = 1;

        for(TreeSet<IPatch> treeset : result)
        {
            int inactiveSize = treeset.size() - 1;
            // Never below 1 for chains in toDeleteList, because preValidation keeps only chains
            // with size - keepIP >= 2.
            int deletesize = inactiveSize - keepIP; // the number of the RUs to be deleted in chain i
            int keepsize = keepIP;

            OLogger.println("\n***** There are " + inactiveSize + " inactive RU patches in chain " + i);
            OLogger.println("\n***** " + deletesize + " inactive patches will be deleted");

            for(IPatch p : treeset)
            {
                if(deletesize > 0)
                {
                    List<IPatch> overlays = p.getOverlayList();

                    if(CLI)
                        OLogger.println("-To be deleted inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() + ", installed on: " +
                                        p.getAppliedDate().toString()+
                                        ((overlays.size() > 0)?
                                        ", with overlays: " + listToString(overlays) : ", with no overlays"));
                    else
                        OLogger.justlog(OLogger.INFO, "-To be deleted inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() + ", installed on: " +
                                p.getAppliedDate().toString()+
                                ((overlays.size() > 0)?
                                ", with overlays: " + listToString(overlays) : ", with no overlays"));

                    deletesize--;
                }
                else if(keepsize > 0)
                {
                    List<IPatch> overlays = p.getOverlayList();

                    if(CLI)
                        OLogger.println("-To be retained inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() + ", installed on: " +
                                p.getAppliedDate().toString()+
                                ((overlays.size() > 0)?
                                ", with overlays: " + listToString(overlays) : ", with no overlays"));
                    else
                        OLogger.justlog(OLogger.INFO, "-To be retained inactive RU/BP " + p.getPatchId() + ":" + p.getDescription() + ", installed on: " +
                                p.getAppliedDate().toString()+
                                ((overlays.size() > 0)?
                                ", with overlays: " + listToString(overlays) : ", with no overlays"));

                    keepsize--;
                }
            }

            i++;

            IPatch active = treeset.last();
            List<IPatch> ovs = active.getOverlayList();

            if(CLI)
                OLogger.println("-Active RU/BP " + active.getPatchId() + ":" + active.getDescription() + ", installed on: " +
                        active.getAppliedDate().toString()+
                        ((ovs.size() > 0)? ", with overlays: " + listToString(ovs) : ", with no overlays"));
            else
                OLogger.justlog(OLogger.INFO, "-Active RU/BP " + active.getPatchId() + ":" + active.getDescription() + ", installed on: " +
                        active.getAppliedDate().toString()+
                        ((ovs.size() > 0)? ", with overlays: " + listToString(ovs) : ", with no overlays"));
        }
    }

    /**
     * Joins ids with ", " and drops only the last comma: ["11","22"] builds "11, 22, " and returns
     * "11, 22 " with the trailing space kept; an empty list gives "".
     */
    private String listToString(List<IPatch> list)
    {
        StringBuffer result = new StringBuffer();

        for(IPatch p : list)
        {
            result.append(p.getPatchId() + ", ");
        }

        if(result.length() > 0)
        {
            int i = result.lastIndexOf(",");

            if(i != -1)
            {
                result.deleteCharAt(i);
            }
        }

        return result.toString();
    }

    /**
     * delete all inactive patches
     *
     * @return 0 on success, in report mode or when the user declines, 1 if nothing is eligible for delete, 2 on failure
     */
    public int deletePatches(boolean report, boolean confirm)
    {
    	OLogger.debug("Entered InactivePatchesUtil:deletePatches() method...");

        // CLI is false only when both flags are false; messages then go to the log and not to the
        // console.
        boolean CLI = true;

        if(!report && !confirm)
            CLI = false;

        int numberOfPatchesToDelete = preValidation(CLI);

        // preValidation returns the number of eligible chains. Zero, whether from an unsupported
        // home, a bad config or nothing to delete, yields 1 with nothing backed up.
        if(numberOfPatchesToDelete == 0)
            return 1;

        // Runs before the report and confirm checks so the user sees what would be deleted.
        printToDeleteChains(toDeleteList, CLI);

        if(report)
        {
            OLogger.println("\nOPatch is in report mode. No actual deletion happened. Reporting is done.");
            return 0;
        }

        // With both report and confirm false, deletion proceeds without a prompt.
        if(confirm)
        {
            //get confirmation
            if(!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer()))
            {
                OLogger.println("\nOPatch does not delete any inactive patches on user's request.");
                return 0;
            }
        }

        try
        {
            // The backup is taken only after the report and prompt checks. A failure here returns
            // 2 before any patch is touched, and no restore is attempted.
            saveInventoryBeforeDeleteInactivePatches();
        }
        catch(Exception e){
            OLogger.justlog(OLogger.SEVERE, "Failed to save inventory before deleting inactive patches. Error: " + e.getMessage());
            OLogger.printStackTrace(e);
            return 2;
        }

        try
        {
            // ts is the same TreeSet that was printed, so the same front elements are chosen for
            // deletion.
            for(TreeSet<IPatch> ts : this.toDeleteList)
            {
                int tsSize = ts.size();

                int numberToDelete = tsSize - 1 - this.keepIP; // for instance, there are 10 patches in a ts and only keep 2 of them, then the number to delete is 7

                List<IPatch> keepRUs = new ArrayList<IPatch>();

                // Computed before any deletion, from the elements beyond numberToDelete, so
                // overlays shared with a retained RU or the active patch are protected.
                Set<String> overlaysOfRetainingPatches = getOverlaysOfRetainingPatches(ts);

                // Grows across all deleted patches of this chain, so the removeAll below also
                // strips overlays kept for an earlier patch.
                List<IPatch> overlayToKeep = new ArrayList<IPatch>();

                for(IPatch patch : ts)
                {
                    // Once the count is used up, every remaining element, the retained inactive
                    // ones and the last one, goes into keepRUs; the loop does not break so that
                    // all of them are collected.
                    if(numberToDelete < 1)
                    {
                        //reached the retained RUs at the end of the chain, including the active one
                        keepRUs.add(patch);

                        continue;
                    }

                    List<IPatch> overlays = patch.getOverlayList();

                    for(IPatch overlay : overlays)
                    {
                        String patchid = overlay.getPatchId();

                        // An overlay shared by several deleted RUs is removed once; deletePatch
                        // would also skip it, and this check only changes the log text.
                        if(deletedPatches.contains(patchid))
                        {
                            OLogger.justlog(OLogger.INFO, "Overlay patch: " + patchid + " was already deleted. ");
                            continue;
                        }
                        else if(overlaysOfRetainingPatches.contains(patchid))
                        {
                            //Do not delete overlay, because this overlay is overlaying some retaining patches.
                            OLogger.justlog(OLogger.INFO, "Overlay patch: " + patchid + " will not be deleted because it overlays a retaining patch");
                            overlayToKeep.add(overlay);
                            continue;
                        }

                        // Overlays are removed before the RU they sit on.
                        deletePatch(patchid);

                        if(CLI)
                            OLogger.println("Deleted overlay patch: " + patchid);
                        else
                            OLogger.justlog(OLogger.INFO, "Deleted overlay patch: " + patchid);
                    }

                    deletePatch(patch.getPatchId());

                    // Dropping kept overlays from the deleted patch's list means verifyCupDb,
                    // which checks every overlay on that list, does not require them to be gone.
                    patch.getOverlayList().removeAll(overlayToKeep);

                    if(CLI)
                        OLogger.println("Deleted RU/BP patch: " + patch.getPatchId());
                    else
                        OLogger.justlog(OLogger.INFO, "Deleted RU/BP patch: " + patch.getPatchId());

                    numberToDelete--;
                }

                OLogger.justlog(OLogger.INFO, "Number of kept RUS, including active " + ts.last().getPatchId() + " is " + keepRUs.size());

                // Runs only for homes that are neither CUP-supported nor nextgen; preValidation
                // already rejects non-CUP nextgen homes. Each kept RU, the last one included, is
                // reloaded and rewritten in the inventory.
                if (!OPatchEnv.isCUPSupported() && !OPatchEnv.isNextGenHome())
                {
                    for(IPatch p : keepRUs)
                    {
                        deleteSubsetOUIRefs(p);
                    }
                }
            }//end-of-num-of-toDeleteList iteration

            // verify if the inactive RU got deleted successfully
            verifyAfter(toDeleteList);
        }
        catch(Throwable e)
        {
            // Any throwable from deletion, the OUI reference rewrite or verification lands here,
            // and the inventory files are copied back from the backup. Patch storage directories
            // already removed are not part of the backup. The result is 2 whether or not the
            // restore works.
            OLogger.justlog(OLogger.SEVERE, "Failed deleting inactive patches. Error: " + e.getMessage());
            OLogger.printStackTrace(e);

            OLogger.println("Restoring inventory to the state before deleting...");
            
            try
            {
                restoreInventoryAfterDeleteInactivePatchesFailed();
                OLogger.println("Inventory got restored to the state before deleting.");
            }
            catch(Exception e1)
            {
                OLogger.justlog(OLogger.SEVERE, "Failed to restore inventory to the state before deleting inactive patches. Error: " + e1.getMessage());
                OLogger.printStackTrace(e1);
            }

            return 2;
        }

        OLogger.debug("Finished InactivePatchesUtil:deletePatches() method...");

        return 0;
    }

    /**
     *
     * @return the ids of the overlays of the patches retained in the chain
     */
    private Set<String> getOverlaysOfRetainingPatches(TreeSet<IPatch> chain)
    {
        // With 6 elements and keepIP 2, numberToDelete is 3, count steps past the first three, and
        // the overlay ids of elements 4–6 are collected, the last one included.
        Set<String> result = new HashSet<String>();

        int numberToDelete = chain.size() - 1 - this.keepIP;
        int count = 1;

        for(IPatch patch : chain)
        {
            if(count <= numberToDelete)
            {
                ++count;
                continue;
            }

            List<IPatch> overlays = patch.getOverlayList();

            for(IPatch p : overlays)
            {
                result.add(p.getPatchId());
            }
        }

        return result;
    }

    /**
     * delete subset refs from active subset after deleting inactive overlays
     *
     * @param patch
     * @throws Exception
     */
    private void deleteSubsetOUIRefs(IPatch patch) throws Exception
    {
        try
        {
            // Reloads the patch from the home, rebuilds its one-off entry, then removes and
            // re-adds it through rwServices and saves. Its inventory record is replaced by one
            // built from what loadPatch reads now, and the inventory is saved once per kept patch.
            PatchObject po = PatchObjectUtil.loadPatch(OH, patch.getPatchId());

            po.setOneOffEntryObj(po.toOneOffEntry(OH));

            this.rwServices.remove(po);
            this.rwServices.add(po);

            this.rwServices.saveInstallInventory();

            OLogger.justlog(OLogger.INFO, "Cleaningup OUI references is completed from Inventory");
        }
        catch (Exception e)
        {
            OLogger.justlog(OLogger.SEVERE, "Error while deleting the refs from active list ");
            // Rethrown so that deletePatches treats it as a failure and restores the backup.
            throw e;
        }
    }

    private void verifyAfter(List<TreeSet<IPatch>> toDeleteList) throws Exception
    {
        OLogger.justlog(OLogger.INFO, "Start verifying if inactive patches got deleted successfully..");

        // Clears the cached chain data so a later getOrderedInactivePatches in this instance
        // rebuilds from the inventory as it now stands; allInactiveRus, allOverlays and
        // toDeleteList are left as they are.
        this.relationsMap = null;
        this.ruChains = new ArrayList<>();

        // verify
        try
        {
            // CUP homes branch on the nextgen flag of the home's version info; every other home
            // goes through verifyOldLegacy.
            if (OPatchEnv.isCUPSupported())
            {
                HomeOperationsExt homeOp = IPM.INSTANCE.getRWServices().getHomeOperations();

                boolean isNextGen = homeOp.getVersionInfo().isNextGen();

                if (isNextGen)
                    verifyCupNextgen(toDeleteList);
                else
                    verifyCupDb(toDeleteList);
            }
            else
            {
                verifyOldLegacy(toDeleteList);
            }
        } catch (Exception e)
        {
            // Prints a failure notice and rethrows, which makes deletePatches restore the backup.
            OLogger.println("The action to delete inactive patches was failed.");
            throw e;
        }

        OLogger.justlog(OLogger.INFO, "Finished verifying. The inactive patches got deleted successfully..");
    }

    private void verifyCupNextgen(List<TreeSet<IPatch>> toDeleteList) throws Exception
    {
        // Nextgen CUP homes are not checked; the method returns without error, so verifyAfter logs
        // success.
        OLogger.justlog(OLogger.INFO, "No verifying for nextgen FMW env for now.");
    }

    private void verifyCupDb(List<TreeSet<IPatch>> toDeleteList) throws Exception
    {
        try
        {
            // The IPM read services are destroyed and a new instance is taken, so the list below
            // comes from an instance created after the deletions.
            this.readServices = IPM.INSTANCE.getReadServices();

            // destroy previous readservices instance
            this.readServices.destroy();

            this.readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
        }catch (Throwable e)
        {
            OLogger.log(OLogger.SEVERE, e.getMessage());
            OLogger.printStackTrace(e);
            throw new RuntimeException(e.getMessage());
        }

        // Ids reported inactive now; any id that was due for deletion and still appears makes
        // verification fail.
        OneOffEntry[] inactivePatches = this.readServices.getInactivePatches();

        Set<String> inactiveSet = new HashSet<String>();

        StringBuffer b = new StringBuffer();

        for(OneOffEntry e : inactivePatches)
        {
            inactiveSet.add(e.getPatchID());

            b.append(e.getPatchID() + ",");
        }

        OLogger.justlog(OLogger.INFO, "list of inactive patches after delete:" + b.toString());

        for(TreeSet<IPatch> ts : toDeleteList)
        {
            int tsSize = ts.size();

            int numberToDelete = tsSize - 1 - this.keepIP; // for instance, there are 10 patches in a ts and only keep 2 of them, then the number to delete is 7

            // Walks the same first size-1-keepIP elements that deletePatches removed; the break
            // stops before the retained and last elements.
            for(IPatch p : ts)
            {
                if(numberToDelete < 1)
                {
                    //reached the retained RUs at the end of the chain, including the active one
                    break;
                }

                // Checks the RU and every overlay left on its list; overlays kept for retained
                // patches were already taken off that list.
                if(inactiveSet.contains(p.getPatchId()))
                {
                    throw new Exception("Failed to verify that patch " + p.getPatchId() + " really got deleted.");
                }

                List<IPatch> overlays = p.getOverlayList();

                for(IPatch ov : overlays)
                {
                    if(inactiveSet.contains(ov.getPatchId()))
                    {
                        throw new Exception("Failed to verify that patch " + ov.getPatchId() + " really got deleted.");
                    }
                }

                numberToDelete--;
            }
        }

        OLogger.justlog(OLogger.INFO, "Verifying of delete inactive patches in DB CUP env was completed.");
    }

    private void verifyOldLegacy(List<TreeSet<IPatch>> toDeleteList) throws Exception
    {
        // Non-CUP homes use the same check as DB CUP homes.
        verifyCupDb(toDeleteList);
    }

    /**
     * Check if there chains having any inactive RUs' patches to delete
     *
     * @return the number of chains which has inactive RUs' patches to delete
     */
    private int preValidation(boolean CLI)
    {
        // Checks run in order: build chains, OUI version, home type, retain count, then per-chain
        // eligibility. Each early exit returns 0 and adds nothing to toDeleteList.
        getOrderedInactivePatches();

        String ouiversion = OUIVersion.getOUIVersion();

        OLogger.justlog(OLogger.INFO, "OUI Version:" + ouiversion);

        // Substring match on the version string, so any version text containing "11.2" or "12.1"
        // anywhere is rejected; a null version passes.
        if(ouiversion != null && (ouiversion.contains("11.2") || ouiversion.contains("12.1")))
        {
            if(CLI)
                OLogger.println("This Delete Inactive patches feature is not supported for "+ouiversion+" OUI based homes");
            else
                OLogger.justlog(OLogger.INFO,"This Delete Inactive patches feature is not supported for "+ouiversion+" OUI based homes");

            return 0;
        }

        // Non-CUP nextgen homes are rejected here.
        if(!OPatchEnv.isCUPSupported() && OPatchEnv.isNextGenHome())
        {
            if(CLI)
                OLogger.println("Delete inactive patches operation is not supported for old, non-cup nextgen home.");
            else
                OLogger.justlog(OLogger.INFO,"Delete inactive patches operation is not supported for old, non-cup nextgen home.");

            return 0;
        }

        try
        {
            // A read failure is reported and returns 0, so deletePatches returns 1; keepIP then
            // keeps its previous value.
            this.keepIP = OPatchEnv.getInactivePatchesKeep();
        }
        catch(Exception e)
        {
            if(CLI)
            {
                OLogger.println("Error: failed to get the value of RETAIN_INACTIVE_PATCHES in config file. " + e.toString());
                OLogger.println("The value of RETAIN_INACTIVE_PATCHES in config must be an integer greater than 0.");
            }
            else
            {
                OLogger.justlog(OLogger.INFO,"Error: failed to get the value of RETAIN_INACTIVE_PATCHES in config file. " + e.toString());
                OLogger.justlog(OLogger.INFO,"The value of RETAIN_INACTIVE_PATCHES in config must be an integer greater than 0.");
            }
            OLogger.printStackTrace(e);
            return 0;
        }

        // Zero or a negative value stops the operation, so at least one inactive patch per chain
        // is kept whenever deletion runs.
        if(this.keepIP < 1)
        {
            if(CLI)
            {
                OLogger.println("Warning: The value of parameter RETAIN_INACTIVE_PATCHES set to " + this.keepIP + " is not supported");
                OLogger.println("Please update the value of RETAIN_INACTIVE_PATCHES in OPatch config file OPatch/config/opatch.properties");
                OLogger.println("OPatch does not delete any inactive patches.");
            }
            else
            {
                OLogger.justlog(OLogger.INFO,"Warning: The value of parameter RETAIN_INACTIVE_PATCHES set to " + this.keepIP + " is not supported");
                OLogger.justlog(OLogger.INFO,"Please update the value of RETAIN_INACTIVE_PATCHES in OPatch config file OPatch/config/opatch.properties");
                OLogger.justlog(OLogger.INFO,"OPatch does not delete any inactive patches.");
            }

            return 0;
        }

        //let find the chains which has some inactive RUs to delete
        //a chain is ignored if it has no more inactive RUs than the number to keep

        Iterator<TreeSet<IPatch>> it = this.ruChains.iterator();

        while(it.hasNext())
        {
            TreeSet<IPatch> ts = it.next();

            int tsSize = ts.size();
            IPatch activePatch = ts.last();
            String actId = activePatch.getPatchId();
            String desc = activePatch.getDescription();

            // Logs only and does not skip. With keepIP at least 1, a chain under 3 elements also
            // fails the next test and is skipped there.
            if(tsSize < 3)
            {
                OLogger.justlog(OLogger.INFO, "The chain of active patch "+actId+":"+desc+" has only "+(tsSize-1)+" inactive patches. No inactive RU is eligible for delete.");
            }

            // Eligible when size - keepIP >= 2, that is, at least one patch to delete. With keepIP
            // 2, a chain of 4 (3 inactive) gives 2 and one patch to delete, while a chain of 3
            // gives 1 and is skipped.
            if(tsSize - this.keepIP < 2)
            {
                OLogger.justlog(OLogger.INFO, "The chain of active patch "+actId+":"+desc+" has only "+(tsSize-1)+" inactive patches, and number of RUs to keep is " +
                        this.keepIP + ", therefore no inactive RU is eligible for delete.");
                continue;
            }

            int numberToDelete = tsSize - 1 - this.keepIP;

            OLogger.justlog(OLogger.INFO, "The chain of active patch "+actId+":"+desc+" will have "+numberToDelete+" RUs to be deleted");

            // Appended, not replaced; the list is not cleared between calls.
            this.toDeleteList.add(ts);
        }

        if(this.toDeleteList.size() < 1)
        {
            if(CLI)
                OLogger.println("Warning: No inactive RU is eligible for delete. See log file for more details");
            else
                OLogger.justlog(OLogger.INFO, "Warning: No inactive RU is eligible for delete. See log file for more details");
        }

        // A count of chains, not of patches; deletePatches only tests it for zero.
        return this.toDeleteList.size();
    }

    /**
     * Save the following from ${OH}/inventory into
     * ${OH}/.patch_storage/backup_delete_inactive/{session_id}/inventory before deleting inactive patches:
     * - ContentsXML/comps.xml
     * - ContentsXML/oui-patch.xml
     * - registry.xml
     * - patches (recursively)
     * - oneoffs (recursively)
     *
     * @throws Exception
     */
    private void saveInventoryBeforeDeleteInactivePatches() throws Exception
    {
        //create a timestamp as deletesession_id every time to run delete inactive patches
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        // The id has one-second resolution. A second run within the same second makes
        // createDirectory(sessionPath) fail, which deletePatches reports as a backup failure.
        String deleteSessionID = sdf.format(Calendar.getInstance().getTime());

        // Backup target is OH/.patch_storage/backup_delete_inactive/<session id>/inventory; it is
        // kept in backupPath for the restore step.
        String backup = this.OH + File.separator + ".patch_storage" + File.separator + "backup_delete_inactive" +
                File.separator + deleteSessionID + File.separator + "inventory";

        //create the backup directory
        backupPath = Paths.get(backup);

        Path backupRootPath = Paths.get(this.OH, ".patch_storage", "backup_delete_inactive");

        // createDirectory makes one level only, so OH/.patch_storage must already exist; the
        // backup root is made on the first run and reused afterwards.
        if(!Files.exists(backupRootPath))
        {
            Files.createDirectory(backupRootPath);
        }

        Path sessionPath = Paths.get(backupRootPath.toString(), deleteSessionID);
        // Each level is created separately because createDirectory does not create parents.
        Files.createDirectory(sessionPath);

        Files.createDirectory(backupPath);

        //copy comps.xml
        Path contentsXMLPath = Paths.get(backup, "ContentsXML");
        Files.createDirectory(contentsXMLPath);

        String source = this.OH + File.separator + "inventory";

        String compsxml = "ContentsXML" + File.separator + "comps.xml";
        Path s = Paths.get(source, compsxml);
        Path d = Paths.get(backup, compsxml);
        // comps.xml is copied without an existence check, so a home without it fails the backup
        // and deletePatches returns 2 before deleting anything.
        Files.copy(s, d);

        OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up." );

        String ouipatchxml = "ContentsXML" + File.separator + "oui-patch.xml";
        s = Paths.get(source, ouipatchxml);

        // oui-patch.xml, registry.xml and the patches directory are optional and skipped when
        // absent.
        if(Files.exists(s))
        {
            d = Paths.get(backup, ouipatchxml);
            Files.copy(s, d);

            OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up." );
        }

        String registryxml = "registry.xml";
        s = Paths.get(source, registryxml);

        if(Files.exists(s))
        {
            d = Paths.get(backup, registryxml);
            Files.copy(s, d);

            OLogger.justlog(OLogger.INFO, "File " + s.toString() + " has been backed up." );
        }

        //let copy the inventory/patches recursively
        String patches = "patches";
        s = Paths.get(source, patches);

        if(Files.exists(s))
        {
            d = Paths.get(backup, patches);
            copyDirResursive(s, d);

            OLogger.justlog(OLogger.INFO, "Directory " + s.toString() + " has been backed up." );
        }

        //let copy the inventory/oneoffs recursively
        String oneoffs = "oneoffs";
        s = Paths.get(source, oneoffs);

        d = Paths.get(backup, oneoffs);

        // oneoffs is required: copyDirResursive throws when it is missing, failing the backup.
        copyDirResursive(s, d);

        OLogger.justlog(OLogger.INFO, "Directory " + s.toString() + " has been backed up." );
    }

    /**
     * Merges source into dest rather than mirroring it. Files are copied over with
     * REPLACE_EXISTING, while entries found only in dest are left alone, so a restore overwrites
     * but does not remove what was added after the backup. A missing source throws the inventory
     * message whatever the path.
     */
    private void copyDirResursive(Path source, Path dest) throws Exception
    {
        //check if source exists
        if(!Files.exists(source))
        {
            //if source is not existed, then throw exception
            throw new Exception("Oracle home is invalid. The inventory does not exist.");
        }

        // createDirectory needs dest's parent to exist; the recursion creates each level before
        // descending into it.
        if(!Files.exists(dest))
        {
            Files.createDirectory(dest);
        }

        // try-with-resources closes the stream; a failure is logged with both paths and rethrown
        // unchanged.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(source))
        {
            for(Path lfiles: stream)
            {
                if(Files.isDirectory(lfiles))
                {
                    Path newPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    copyDirResursive(lfiles, newPath);
                }
                else
                {
                    Path destPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    Files.copy(lfiles, destPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (Exception e)
        {
            OLogger.justlog(OLogger.SEVERE, "Failed to copy from path " + source.toString() + " to path " + dest.toString());

            throw e;
        }
    }

    /**
     * Restore the following from backup into ${OH}/inventory:
     *  - ContentsXML/comps.xml
     *  - ContentsXML/oui-patch.xml
     *  - registry.xml
     *  - patches - copied over from backup
     *  - oneoffs - copied over from backup
     *
     * @throws Exception
     */
    private void restoreInventoryAfterDeleteInactivePatchesFailed() throws Exception
    {
        // backupPath is null until a backup has been attempted, and the path may not exist if that
        // attempt failed early; either case aborts the restore.
        if(this.backupPath == null || !Files.exists(backupPath))
            throw new Exception("Failed to restore. Backup for restore does not exist.");

        //restore comps.xml
        Path contentsXml = Paths.get(backupPath.toString(), "ContentsXML");

        // ContentsXML and its comps.xml are required, matching the backup, which always copies
        // comps.xml; a missing comps.xml makes Files.copy throw.
        if(!Files.exists(contentsXml))
            throw new Exception("Failed to restore. Backup directory ContentsXML for restore does not exist.");

        Path compsxml = Paths.get(contentsXml.toString(), "comps.xml");
        Path destCompsxml = Paths.get(this.OH, "inventory", "ContentsXML", "comps.xml");

        Files.copy(compsxml, destCompsxml, StandardCopyOption.REPLACE_EXISTING);

        OLogger.justlog(OLogger.INFO, "File " + destCompsxml.toString() + " has been restored." );

        //restore oui-patch.xml
        Path ouipatchxml = Paths.get(contentsXml.toString(), "oui-patch.xml");

        if(Files.exists(ouipatchxml))
        {
            Path destOuipatchxml = Paths.get(this.OH, "inventory", "ContentsXML", "oui-patch.xml");
            Files.copy(ouipatchxml, destOuipatchxml, StandardCopyOption.REPLACE_EXISTING);

            OLogger.justlog(OLogger.INFO, "File " + destOuipatchxml.toString() + " has been restored." );
        }

        //restore registry.xml
        Path registryxml = Paths.get(backupPath.toString(), "registry.xml");

        if(Files.exists(registryxml))
        {
            Path destRegistryxml = Paths.get(this.OH, "inventory", "registry.xml");
            Files.copy(registryxml, destRegistryxml, StandardCopyOption.REPLACE_EXISTING);

            OLogger.justlog(OLogger.INFO, "File " + destRegistryxml.toString() + " has been restored." );
        }

        //copy the backup of inventory/patches over the current one
        Path patchesDir = Paths.get(backupPath.toString(), "patches");

        // Optional, as in the backup.
        if(Files.exists(patchesDir) || Files.isDirectory(patchesDir))
        {
            Path destPatches = Paths.get(this.OH, "inventory", "patches");
            copyDirResursive(patchesDir, destPatches);

            OLogger.justlog(OLogger.INFO, "Directory " + destPatches.toString() + " has been restored." );
        }

        //copy the backup of ${OH}/inventory/oneoffs over the current one
        Path oneoffs = Paths.get(backupPath.toString(), "oneoffs");

        Path destOneoffs = Paths.get(this.OH, "inventory", "oneoffs");

        // oneoffs is required: copyDirResursive throws if the backup lacks it. Patch storage
        // directories are not part of the backup and are not restored.
        copyDirResursive(oneoffs, destOneoffs);

        OLogger.justlog(OLogger.INFO, "Directory " + destOneoffs.toString() + " has been restored." );
    }

    /**
     * Delete one inactive patch, by patch id
     *
     * @param patchid
     * @throws Throwable
     */
    public void deletePatch(String patchid) throws Throwable
    {
    	// Removes one patch from the inventory, then its inventory/oneoffs directory, then its
    	// patch storage directory. The id is recorded as deleted only after all three steps
    	// succeed, so a patch that failed is tried again on a later call.
    	OLogger.debug("Entered InactivePatchesUtil:deletePatch() method...");

        if(deletedPatches.contains(patchid))
        {
            OLogger.justlog(OLogger.INFO, "Patch: " + patchid + " was already deleted. ");
            return;
        }

        // Loading runs outside the try, so a load failure propagates without the "Failed to
        // delete" message.
        PatchObject patchObject = PatchObjectUtil.loadPatch(OPatchEnv.getOracleHome(), patchid);
        patchObject.setOneOffEntryObj(patchObject.toOneOffEntry(OPatchEnv.getOracleHome()));

        try
        {
            //delete the patch from the inventory, then its directory in inventory/oneoffs and in patch storage
            deleteInactivePatchFromInventory(patchObject);

            // The location comes from OPatchEnv for this id; deleteDirResursive ignores a null,
            // empty or missing path.
            String patch_in_oneoffs = OPatchEnv.getPatchFilemapInfoLoc(OPatchEnv.getOracleHome(), patchid);

            try
            {
                OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs + " in inventory/oneoffs.");
                deleteDirResursive(patch_in_oneoffs);
                OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs + " in inventory/oneoffs is done.");
            }
            catch (Exception e)
            {
                //on windows the failure is only logged, elsewhere it is re-thrown
                if(!OPatchEnv.isWindows())
                {
                    throw e;
                }

                OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_in_oneoffs +
                    " in inventory/oneoffs failed in windows. This behavior is acceptable for now and it wont affect Opatch functionality.");
            }

            // Patch storage is addressed by the cooked id of the patch object, not by the plain
            // id.
            String cookedPatchId = patchObject.getCookedPatchID();

            String patch_loc = OPatchEnv.getPatchStorageDirectoryPath(OPatchEnv.getOracleHome(), cookedPatchId);

            OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_loc + " in patch storage.");
            OPatchSessionHelper.deleteRecurse(patch_loc);
            OLogger.justlog(OLogger.INFO, "Deleting patch " + patch_loc + " in patch storage done.");

            // Reached only if every step above succeeded; deletePatches and later calls use this
            // set to skip the id.
            this.deletedPatches.add(patchid);
        }
        catch (Throwable e)
        {
            // Printed to the console whatever the CLI mode, then rethrown to deletePatches, which
            // restores the backup.
            OLogger.println("Failed to delete inactive patch " + patchid);
            throw e;
        }

        OLogger.debug("Finished InactivePatchesUtil:deletePatch() method...");
    }

    /**
     * Delete an inactive patch object from inventory and save the inventory
     *
     * @param patchObject
     */
    private void deleteInactivePatchFromInventory(PatchObject patchObject) throws Throwable
    {
        String patchid = patchObject.getPatchID();

        OLogger.justlog(OLogger.INFO, "Deleting patch " + patchid + " from inventory.");

        // Set on OPatchEnv before the removal; this class never clears it.
        OPatchEnv.setDeleteInactivePatches(true);

        // Each removal is saved at once, so the inventory changes patch by patch and a failure
        // midway leaves earlier removals saved; deletePatches keeps a backup for that case.
        this.rwServices.remove(patchObject);
        this.rwServices.saveInstallInventory();
        // Reset the Lock for persistence of Home Operation object
        this.rwServices.closeHomeOpResetLock();

        OLogger.justlog(OLogger.INFO, "Deleting patch " + patchid + " from inventory is done.");
    }

    /**
     * Delete a directory and everything in it
     *
     * @param dir
     * @throws Exception
     */
    private void deleteDirResursive(String dir) throws Exception
    {
        // Depth-first delete: files are deleted directly, and directories are emptied through
        // recursive calls and then removed. The first failure is logged and rethrown, leaving
        // whatever was not yet reached.
        OLogger.debug("Entering deleteDirResursive method");

        // Null or empty paths, and paths that do not exist, are logged and skipped rather than
        // treated as errors.
        if(dir == null || dir.length() == 0 || dir.equals(""))
        {
            OLogger.justlog(OLogger.INFO, "Directory " + dir + " is not valid. Ignored deleting");
            return;
        }

        Path dirPath = Paths.get(dir);

        if(!Files.exists(dirPath))
        {
            OLogger.justlog(OLogger.INFO, "Directory " + dir + " does not exist. Ignored deleting");
            return;
        }

        StringBuffer tmpSb = new StringBuffer();

        if(!Files.isDirectory(dirPath))
        {
            try
            {
                Files.deleteIfExists(dirPath);
                OLogger.justlog(OLogger.INFO, "File " + dir + " has been deleted");
            }catch (Exception e)
            {
                OLogger.justlog(OLogger.SEVERE, "Failed to delete file " + dir + " , error " + e.getMessage());

                throw e;
            }
        }
        else
        {
            try
            {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath))
                {
                    //remove the entries one by one, the directory must be empty before it can be deleted
                    for(Path lfiles: stream)
                    {
                        // Child paths are rebuilt as strings from dir and the entry name because
                        // the recursion takes a String.
                        tmpSb = new StringBuffer(dir);
                        tmpSb.append(File.separator);
                        tmpSb.append(lfiles.getFileName().toString());

                        deleteDirResursive(tmpSb.toString());
                    }
                }

                // deleteIfExists does not throw if the directory is already gone, but it throws if
                // the directory is still not empty.
                Files.deleteIfExists(dirPath);

                OLogger.justlog(OLogger.INFO, "Directory " + dir + " has been deleted");
            }
            catch (Exception e)
            {
                OLogger.justlog(OLogger.SEVERE, "Failed to delete file " + dir + " , error " + e.getMessage());

                throw e;
            }
        }

        OLogger.debug("Exited deleteDirResursive method");
    }
}
