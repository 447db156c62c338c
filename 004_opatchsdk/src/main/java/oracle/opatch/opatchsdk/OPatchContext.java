package oracle.opatch.opatchsdk;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;

/**
 * SDK context over one Oracle home and its inventory. One context is shared until
 * destroyContextReference() is called.
 */
public class OPatchContext {

    private static OPatchContext context = null;

    private final String oracleHome;

    private final String invPtrLoc;

    private String customScratchWorkingdirectory;

    private OPatchContext(String oracleHome, String invPtrLoc) {
        this.oracleHome = oracleHome;
        this.invPtrLoc = invPtrLoc;
    }

    /**
     * The shared context for oracleHome, read through the inventory pointer invPtrLoc
     * (null or empty for the default pointer). The run's settings (OPatchEnv) take the home and
     * the pointer. A shared context of another home or pointer is replaced.
     *
     * @throws OPatchException if the home or its inventory cannot be read
     */
    public static synchronized OPatchContext getInstance(String oracleHome, String invPtrLoc)
            throws OPatchException {
        if (oracleHome == null || oracleHome.isEmpty() || !Files.isDirectory(Paths.get(oracleHome))) {
            throw new OPatchException("The Oracle home \"" + oracleHome + "\" does not exist.");
        }
        String ptr = (invPtrLoc == null || invPtrLoc.isEmpty()) ? null : invPtrLoc;
        OPatchEnv.setOption("oh", oracleHome);
        OPatchEnv.setOption("invPtrLoc", ptr);
        if (context == null || !context.oracleHome.equals(oracleHome) || !Objects.equals(context.invPtrLoc, ptr)) {
            OPatchContext c = new OPatchContext(oracleHome, ptr);
            c.readServices();
            context = c;
        }
        return context;
    }

    /**
     * Drops the shared context, so the next getInstance builds a new one.
     */
    public static synchronized void destroyContextReference() {
        context = null;
    }

    /**
     * Directory where SDK operations on this context write their logs and scratch files.
     */
    public void setCustomScratchWorkingdirectory(String dir) {
        this.customScratchWorkingdirectory = dir;
    }

    /** The directory set by setCustomScratchWorkingdirectory, or null. */
    public String getCustomScratchWorkingdirectory() {
        return customScratchWorkingdirectory;
    }

    /** The home's inventory as it is now: read anew unless a session holds the home locked. */
    private IIPMReadServices readServices() throws OPatchException {
        try {
            IIPMReadServices current = IPM.INSTANCE.getReadServices();
            if (!current.isLocked()) {
                current.destroy();
            }
            return PrereqSession.getReadServices(oracleHome);
        } catch (Throwable t) {
            throw new OPatchException(t.getMessage(), t);
        }
    }

    /**
     * All patches installed and active in the home, in apply order.
     */
    public OPatchPatch[] getInstalledActivePatches() throws OPatchException {
        List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        try {
            for (OneOffEntry e : readServices().getInstalledPatches()) {
                patches.add(new OPatchPatch(PatchObject.getInstance(oracleHome, e.getID())));
            }
        } catch (RuntimeException e) {
            throw new OPatchException(e.getMessage(), e);
        }
        return patches.toArray(new OPatchPatch[0]);
    }

    /**
     * The installed active patch with this id, or null when there is none.
     */
    public OPatchPatch getInstalledActivePatch(String patchID) throws OPatchException {
        for (OPatchPatch p : getInstalledActivePatches()) {
            if (p.getPatchId().equals(patchID)) {
                return p;
            }
        }
        return null;
    }
}
