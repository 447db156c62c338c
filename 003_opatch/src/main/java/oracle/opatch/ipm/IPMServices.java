package oracle.opatch.ipm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.ConflictMap;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictMap;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Read and read-write services over the inventory of one home (see HomeInventory for the files).
 * The inventory is read on first use and again after destroy(). Changes are kept in memory until
 * savePatchesToInventory or saveInstallInventory writes them; a save on services that do not hold
 * the home's lock takes the write lock, and closeHomeOpResetLock (or release) drops it.
 */
public class IPMServices implements IIPMRWServices {

    private final String oracleHomePath;
    // the kind of lock lock() takes: write for read-write services
    private final boolean writer;
    private HomeInventory inventory = null;
    private OHILock lock = null;
    private boolean homeOpLock = false;
    private final Map<String, OneOffEntry> entries = new HashMap<String, OneOffEntry>();
    // changes not written yet: patches to record (with their directory), ids to drop
    private final Map<String, PatchObject> toSave = new LinkedHashMap<String, PatchObject>();
    private final Set<String> toDrop = new HashSet<String>();
    // entries taken out by remove(), so that add() of the same patch keeps its state
    private final Map<String, HomeInventory.Record> removed = new HashMap<String, HomeInventory.Record>();

    IPMServices(String oracleHomePath, boolean writer) {
        this.oracleHomePath = oracleHomePath;
        this.writer = writer;
    }

    /**
     * Read services over the home's loaded inventory: the registered ones when they are for this
     * home, else new ones, registered in IPM unless the registered ones hold their home locked.
     * Reading takes no lock.
     */
    public static IIPMReadServices openRead(String oracleHomePath) {
        IPMServices current = IPM.INSTANCE.registered();
        if (current != null && current.isFor(oracleHomePath)) {
            current.ensureLoaded();
            return current;
        }
        IPMServices s = new IPMServices(oracleHomePath, false);
        s.ensureLoaded();
        if (current == null || !current.isLocked()) {
            IPM.INSTANCE.register(s);
        }
        return s;
    }

    /**
     * Read-write services over the home's inventory, holding the home's write lock, read anew
     * under the lock and registered in IPM. Services that already hold the lock are returned as
     * they are.
     */
    public static IIPMRWServices openReadWrite(String oracleHomePath) throws Throwable {
        IPMServices s = IPM.INSTANCE.registered();
        if (s != null && s.isFor(oracleHomePath) && s.writer && s.isLocked()) {
            return s;
        }
        s = new IPMServices(oracleHomePath, true);
        s.lock(oracleHomePath);
        try {
            s.ensureLoaded();
        } catch (RuntimeException e) {
            s.release();
            throw e;
        }
        IPM.INSTANCE.register(s);
        return s;
    }

    private boolean isFor(String path) {
        if (oracleHomePath == null || path == null) {
            return false;
        }
        return Paths.get(oracleHomePath).toAbsolutePath().normalize()
                .equals(Paths.get(path).toAbsolutePath().normalize());
    }

    private void ensureLoaded() {
        if (inventory == null) {
            inventory = HomeInventory.read(oracleHomePath);
            entries.clear();
            toSave.clear();
            toDrop.clear();
            removed.clear();
        }
    }

    // ---- read services ----

    /** The entry of a recorded patch, read from the patch directory given or the home's copy. */
    private OneOffEntry entry(HomeInventory.Record r) {
        OneOffEntry e = entries.get(r.id);
        if (e == null) {
            PatchObject po = toSave.get(r.id);
            if (po == null) {
                po = PatchObject.getInstance(HomeInventory.oneOffDir(oracleHomePath, r.id).toString());
            }
            e = new OneOffEntry(po, r.applied);
            entries.put(r.id, e);
        }
        return e;
    }

    /** Entries of the recorded patches in apply order: all, or only the active or inactive ones. */
    private OneOffEntry[] entries(Boolean inactive) {
        ensureLoaded();
        List<OneOffEntry> result = new ArrayList<OneOffEntry>();
        for (HomeInventory.Record r : inventory.oneoffs) {
            if (inactive == null || inactive.booleanValue() == r.isInactive()) {
                result.add(entry(r));
            }
        }
        return result.toArray(new OneOffEntry[0]);
    }

    public OneOffEntry[] getInstalledPatches() {
        return entries(Boolean.FALSE);
    }

    public OneOffEntry[] getInactivePatches() {
        return entries(Boolean.TRUE);
    }

    public OneOffEntry[] getInstalledPatchesIncludeInactive() {
        return entries(null);
    }

    /** The inactive patches, oldest first. */
    public OneOffEntry[] getInactivePSUTrain() {
        return entries(Boolean.TRUE);
    }

    public OneOffEntry getLatestTranslationPatch(String originalPatchId, String language) {
        OneOffEntry latest = null;
        for (OneOffEntry e : getInstalledPatches()) {
            if (e.getPatchID().equals(originalPatchId) && e.getPatchLanguage().equalsIgnoreCase(language)
                    && (latest == null || e.getAppliedDate().after(latest.getAppliedDate()))) {
                latest = e;
            }
        }
        return latest;
    }

    /**
     * ConflictMapBuilder.buildOH over every recorded patch, inactive ones included, plus the
     * recorded relation of each inactive patch to the patch that supersedes it (subset of it).
     */
    public HashMap<IPatch, NPatchRelations> getRelationsMap() {
        ensureLoaded();
        List<IPatch> pohs = new ArrayList<IPatch>();
        Map<String, IPatch> byId = new HashMap<String, IPatch>();
        for (HomeInventory.Record r : inventory.oneoffs) {
            Patch p = new Patch(entry(r), true);
            pohs.add(p);
            byId.put(r.id, p);
        }
        IConflictMap map = ConflictMapBuilder.getInstance().buildOH(pohs);
        HashMap<IPatch, NPatchRelations> relations = map.getRelationsMap();
        if (map instanceof ConflictMap) {
            for (HomeInventory.Record r : inventory.oneoffs) {
                IPatch from = byId.get(r.id);
                IPatch to = byId.get(r.supersededBy);
                if (r.isInactive() && to != null && relations.containsKey(from) && relations.containsKey(to)) {
                    ((ConflictMap) map).addSubsetRelation(from, to, new ArrayList<String>(), true);
                    ((ConflictMap) map).addSupersetRelation(to, from, new ArrayList<String>(), true);
                }
            }
        }
        return relations;
    }

    public String getAdditionalOracleHomeProperty(String name) {
        ensureLoaded();
        return inventory.getProperty(name);
    }

    public boolean isInventoryLoaded() {
        return inventory != null;
    }

    public boolean isOracleHomeInfoExist() {
        return oracleHomePath != null && Files.isRegularFile(HomeInventory.compsFile(oracleHomePath));
    }

    public boolean isLocked() {
        return lock != null;
    }

    /** Locks the home for reading, or for writing when these are read-write services; no-op when locked. */
    public void lock(String oracleHomePath) throws Throwable {
        if (lock == null) {
            lock = OHILock.lock(oracleHomePath, !writer);
        }
    }

    /** Drops the lock; nothing happens when none is held. */
    public void release() {
        if (lock != null) {
            lock.release();
            lock = null;
        }
        homeOpLock = false;
    }

    public void destroy() {
        release();
        IPM.INSTANCE.unregister(this);
        inventory = null;
    }

    // ---- read-write services ----

    /** A date after every recorded one, so that the apply order and the date order agree. */
    private Date nextAppliedDate() {
        Date d = new Date();
        for (HomeInventory.Record r : inventory.oneoffs) {
            if (!d.after(r.applied)) {
                d = new Date(r.applied.getTime() + 1);
            }
        }
        return d;
    }

    /**
     * Apply (rollback false): records each patch as applied now; the installed patches the apply
     * makes inactive (OracleHomeConflictMap's to-inactive map: id to superseding id) are marked
     * so. Rollback: drops each patch's entry; a patch that the rollback makes active again
     * (superseded by a patch that goes, or in the to-active map) is marked active.
     */
    public void processPatches(PatchObject[] patches, boolean rollback) {
        ensureLoaded();
        if (!rollback) {
            for (PatchObject po : patches) {
                HomeInventory.Record old = inventory.find(po.getPatchID());
                // the same patch applied again keeps the home's copy of its metadata: its
                // composite.xml lists every composite it is active for
                boolean same = old != null && entry(old).equals(po.toOneOffEntry(oracleHomePath));
                drop(po.getPatchID());
                inventory.oneoffs.add(new HomeInventory.Record(po.getPatchID(), nextAppliedDate(), ""));
                if (!same) {
                    toSave.put(po.getPatchID(), po);
                }
                toDrop.remove(po.getPatchID());
            }
            Map<String, String> toInactive = OracleHomeConflictMap.getInstance().getToInActivePatchMap();
            for (HomeInventory.Record r : inventory.oneoffs) {
                if (toInactive.containsKey(r.id)) {
                    r.supersededBy = toInactive.get(r.id);
                }
            }
        } else {
            Set<String> ids = new HashSet<String>();
            for (PatchObject po : patches) {
                ids.add(po.getPatchID());
                drop(po.getPatchID());
            }
            Map<String, String> toActive = OracleHomeConflictMap.getInstance().getToActivePatchMap();
            for (HomeInventory.Record r : inventory.oneoffs) {
                if (ids.contains(r.supersededBy) || toActive.containsKey(r.id)) {
                    r.supersededBy = "";
                }
            }
        }
    }

    /** Takes the entry of patchID out; returns it, or null when there is none. */
    private HomeInventory.Record drop(String patchID) {
        HomeInventory.Record r = inventory.find(patchID);
        if (r != null) {
            inventory.oneoffs.remove(r);
            entries.remove(patchID);
            toSave.remove(patchID);
            toDrop.add(patchID);
        }
        return r;
    }

    /** Writes comps.xml and the patches' folders under inventory/oneoffs. */
    public void savePatchesToInventory() throws IOException {
        ensureLoaded();
        if (lock == null) {
            try {
                lock = OHILock.lock(oracleHomePath, false);
            } catch (Throwable t) {
                throw new IOException(t.getMessage(), t);
            }
            homeOpLock = true;
        }
        for (String id : toDrop) {
            HomeInventory.deleteMetadata(oracleHomePath, id);
        }
        for (Map.Entry<String, PatchObject> e : toSave.entrySet()) {
            HomeInventory.copyMetadata(e.getValue().getPatchLocation(), oracleHomePath, e.getKey());
        }
        inventory.write(oracleHomePath);
        toDrop.clear();
        toSave.clear();
        removed.clear();
        OLogger.justlog(OLogger.INFO, "Saved the inventory of " + oracleHomePath);
    }

    /** Records the patch again after remove(): with the state it had, else as applied now. */
    public void add(PatchObject patch) {
        ensureLoaded();
        String id = patch.getPatchID();
        HomeInventory.Record old = removed.remove(id);
        HomeInventory.Record current = drop(id);
        if (old == null) {
            old = current;
        }
        Date applied = (old != null) ? old.applied : patch.toOneOffEntry(oracleHomePath).getAppliedDate();
        inventory.oneoffs.add(new HomeInventory.Record(id, applied, (old != null) ? old.supersededBy : ""));
        inventory.oneoffs.sort(HomeInventory.APPLY_ORDER);
        toSave.put(id, patch);
        toDrop.remove(id);
    }

    public void remove(PatchObject patch) {
        ensureLoaded();
        HomeInventory.Record r = drop(patch.getPatchID());
        if (r != null) {
            removed.put(r.id, r);
        }
    }

    public void saveInstallInventory() throws IOException {
        savePatchesToInventory();
    }

    /** Drops the write lock a save took; the lock of the session that opened these services stays. */
    public void closeHomeOpResetLock() {
        if (homeOpLock) {
            release();
        }
    }

    public HomeOperationsExt getHomeOperations() {
        return new HomeOperationsExt();
    }
}
