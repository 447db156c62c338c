package oracle.opatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.NRollback;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.twophase.ExitTwoPhaseException;
import oracle.opatch.twophase.TwoPhaseOperations;

/**
 * Two-phase (CAS) patching: phase one prepares the operation, phase two commits it.
 *
 * Phase one runs the operation's checks and plan without changing the home (report mode) and
 * keeps the plan, the patch IDs, in &lt;home&gt;/.patch_storage/two_phase/&lt;operation&gt;.properties
 * (OPatchOverCASUtil.getCacheDirectory). Phase two carries out that plan. Phase two without a
 * plan throws ExitTwoPhaseException: the caller then runs the operation the legacy way.
 */
public enum OPatchOverCAS {
    INSTANCE;

    /** Phase one. Throws ExitTwoPhaseException when the operation must run the legacy way. */
    public void prepareTwoPhasePatching(TwoPhaseOperations operation) throws ExitTwoPhaseException {
        String oh = home();
        String ids;
        String previous = OPatchEnv.getOption("report");
        OPatchEnv.setOption("report", "");
        try {
            if (operation == TwoPhaseOperations.NAPPLY) {
                NApplyData data = NApply.legacy_process(oh);
                StringBuilder sb = new StringBuilder();
                for (OneOffEntry e : data.getApOneOffs()) {
                    sb.append(sb.length() == 0 ? "" : ",").append(e.getID());
                }
                ids = sb.toString();
            } else {
                String[] rb = OPatchUtilHelper.getPatchesToRollback();
                NRollback.legacy_process(oh, rb);
                ids = String.join(",", rb);
            }
        } catch (FailedPrereqException e) {
            throw new ExitTwoPhaseException("Phase one failed: " + e.getMessage(), e);
        } finally {
            OPatchEnv.setOption("report", previous);
        }
        if (ids.isEmpty()) {
            throw new ExitTwoPhaseException("Phase one found nothing to do.");
        }
        Properties p = new Properties();
        p.setProperty("OPERATION", operation.name());
        p.setProperty("PATCH_IDS", ids);
        Path f = planFile(oh, operation);
        try {
            Files.createDirectories(f.getParent());
            try (OutputStream out = Files.newOutputStream(f)) {
                p.store(out, "two-phase plan");
            }
        } catch (IOException e) {
            throw new ExitTwoPhaseException("Cannot keep the phase one plan: " + e.getMessage(), e);
        }
        OLogger.println("Phase one done: " + operation.name().toLowerCase() + " of " + ids
            + " is prepared.");
    }

    /** Phase two: commits what phase one prepared. */
    public void commitTwoPhasePatching() throws ExitTwoPhaseException {
        String oh = home();
        // Phase two, and the legacy run without a plan, change the home with its backups,
        // scripts and make actions, which the CAS flow skips.
        OPatchEnv.setCASFlow(false);
        TwoPhaseOperations op = OPatchEnv.getNRollbackSessionName()
            .equals(OPatchEnv.getSessionName()) ? TwoPhaseOperations.NROLLBACK
            : TwoPhaseOperations.NAPPLY;
        Path f = planFile(oh, op);
        if (!Files.isRegularFile(f)) {
            throw new ExitTwoPhaseException("No phase one plan for " + op.name().toLowerCase()
                + " in \"" + f.getParent() + "\".");
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            throw new ExitTwoPhaseException("Cannot read the phase one plan: " + e.getMessage(), e);
        }
        String ids = p.getProperty("PATCH_IDS", "");
        OLogger.println("Phase two: " + op.name().toLowerCase() + " of " + ids + ".");
        if (op == TwoPhaseOperations.NAPPLY) {
            OPatchEnv.setOption("id", ids);
            try {
                NApply.legacy_process(oh);
            } catch (FailedPrereqException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            NRollback.legacy_process(oh, ids.split(","));
        }
        try {
            Files.deleteIfExists(f);
        } catch (IOException e) {
            OLogger.printlnOnLog("Cannot remove " + f + ": " + e.getMessage());
        }
    }

    /** Removes the CAS state left by this session. */
    public void cleanupCAS() {
        String oh = OPatchEnv.getOracleHome();
        if (oh != null && OPatchEnv.isCASCleanupNeeded()) {
            OPatchOverCASUtil.cleanupCache(oh);
        }
    }

    private static String home() throws ExitTwoPhaseException {
        String oh = OPatchEnv.getOracleHome();
        if (oh == null) {
            throw new ExitTwoPhaseException("No Oracle home for two-phase patching.");
        }
        return oh;
    }

    private static Path planFile(String oh, TwoPhaseOperations op) {
        return Paths.get(OPatchOverCASUtil.getCacheDirectory(oh),
            op.name().toLowerCase() + ".properties");
    }
}
