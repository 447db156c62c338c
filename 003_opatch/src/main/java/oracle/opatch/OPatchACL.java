package oracle.opatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;

import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.NSession;

/**
 * Gate for calls into the patch sessions and logger settings. The first argument of every call
 * is the caller itself; only the util sessions (NApply, NRollback) and OPatchSessionHelper may
 * pass, any other caller gets IllegalAccessException.
 */
public class OPatchACL {

    private static void checkCaller(Object caller) throws IllegalAccessException {
        if (!(caller instanceof NSession) && !(caller instanceof OPatchSessionHelper)) {
            throw new IllegalAccessException("OPatchACL: access denied for "
                + (caller == null ? "null" : caller.getClass().getName()));
        }
    }

    /** Sets the local flag (OPatchEnv) for the following per-patch sessions. */
    public static void setLocal(Object caller, boolean local) throws IllegalAccessException {
        checkCaller(caller);
        OPatchEnv.setLocal(local);
    }

    /** Applies one patch through the given ApplySession. */
    public static void processApply(Object caller, ApplySession session, String patchLoc,
                                    String oracleHomePath, PatchObject po, HashSet actions)
        throws IllegalAccessException {
        checkCaller(caller);
        session.process(patchLoc, oracleHomePath, po, actions);
    }

    /** Verifies the applied patches through the given ApplySession. */
    public static void verifyApply(Object caller, ApplySession session, IIPMRWServices rwServices,
                                   String oracleHomePath, PatchObject[] patches)
        throws IllegalAccessException {
        checkCaller(caller);
        session.verify(rwServices, oracleHomePath, patches);
    }

    /** Rolls back one patch through the given RollbackSession. */
    public static void processRollback(Object caller, RollbackSession session, String patchLoc,
                                       String patchID, String oracleHomePath, PatchObject po)
        throws IllegalAccessException {
        checkCaller(caller);
        session.process(patchLoc, patchID, oracleHomePath, po);
    }

    /**
     * Calls the public static OLogger method of that name with args (null means none), e.g.
     * "setLogFileLevel", "disableConsoleOutput", "enableConsoleOutput".
     */
    public static void invokeOLogger(Object caller, String methodName, Object[] args)
        throws IllegalAccessException {
        checkCaller(caller);
        int count = (args == null) ? 0 : args.length;
        for (Method m : OLogger.class.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != count
                || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            try {
                m.invoke(null, args);
                return;
            } catch (IllegalArgumentException e) {
                // arguments do not fit this overload, try the next one
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new RuntimeException(t.getMessage(), t);
            }
        }
        throw new IllegalAccessException("OPatchACL: OLogger has no method " + methodName
            + " taking " + count + " argument(s)");
    }
}
