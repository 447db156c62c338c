package oracle.opatch.ipm;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.nextgen.inventory.OracleHomeInventoryHelper;

/**
 * Holds the Oracle Home inventory lock as either a reader or a writer. On NextGen homes this pairs
 * the helper lock with an OUI inventory session.
 */
public class OHILock {

    private static OHILock instance = null;
    private static OUIInventorySession ouiSession = null; 
    private String instanceOHPath = null;
    private boolean isWriterLock = false;
    private boolean isNextGen = false;
    
    private OHILock(String oracleHomePath, OUIInventorySession iSession, boolean isNG, boolean isWriter) {
        instanceOHPath = oracleHomePath;
        ouiSession = iSession;
        isNextGen = isNG;
        isWriterLock = isWriter;
    }
    
    /**
     * Throws NullPointerException for a null or empty path and IllegalArgumentException for a
     * missing path. Otherwise the shared instance is replaced by a new lock.
     */
    public static OHILock lock(String oracleHomePath, boolean isReadOnly) throws Throwable {
        
        // isOracleHomeValid either returns true or throws, so this branch runs on every call that
        // does not throw.
        if(isOracleHomeValid(oracleHomePath)) {
            OUIInventorySession iSession = null;
            boolean isNextGen = isNextGenLockSupported();
            boolean isWriter = false;
    
            if(isReadOnly) {
                iSession = grabReaderLock(oracleHomePath, isNextGen);
            } else {
                iSession = grabWriterLock(oracleHomePath, isNextGen);
                isWriter = true;
            }
    
            instance = new OHILock(oracleHomePath, iSession, isNextGen, isWriter);
        }
        
        return instance;
    }

    /**
     * On NextGen the helper lock is taken before the OUI session is opened. If that fails, the
     * error is rethrown and no session is opened; if opening the session fails, the helper lock is
     * released and the error rethrown.
     */
    private static OUIInventorySession grabReaderLock(String oracleHomePath, boolean isNextGen) throws Throwable {
        if(isNextGen) {
            try {
                OracleHomeInventoryHelper.grabReaderLock(oracleHomePath);
            } catch (Throwable e) {
                OLogger.debug(new StringBuffer("OHILock::grabReaderLock() unable to acquire OHI RO lock."));
                throw e;
            }
        }
        try {
            ouiSession = OUISessionManager.getOUIInventorySession(true, OPatchEnv.getCallerVersion(), oracleHomePath);
        } catch (Throwable e) {
            if(isNextGen) {
                OracleHomeInventoryHelper.releaseReaderLock(oracleHomePath);
            }
            throw e;
        }
    
        return ouiSession;
    }

    private static OUIInventorySession grabWriterLock(String oracleHomePath, boolean isNextGen) throws Throwable {
        if(isNextGen) {
            boolean locked = false;
            try {
                OracleHomeInventoryHelper.grabWriterLock(oracleHomePath);
                locked = true;
                // The session flag is true under NextGen and false in the non-NextGen branch
                // below.
                ouiSession = OUISessionManager.getOUIInventorySession(true, OPatchEnv.getCallerVersion(), oracleHomePath);
                OLogger.printlnOnLog("[LOCK INFO] : OHILOCK GRABWRITERLOCK USING NGAPI ORACLEHOMEINVENTORYHELPER.GRABWRITERLOCK()");
            } catch (Throwable e) {
                OLogger.debug(new StringBuffer("OHILock::grabReaderLock() unable to acquire OHI RW lock."));
                if(locked) {
                    OracleHomeInventoryHelper.releaseWriterLock(oracleHomePath);
                }
                throw e;
            }
        } else {
            ouiSession = OUISessionManager.getOUIInventorySession(false, OPatchEnv.getCallerVersion(), oracleHomePath);
        }
        
        return ouiSession;
    }

    public void release() {      
        if(instanceOHPath != null) {
            // The helper lock is released only under NextGen, with the reader or writer choice
            // matching what lock() took.
            if(isNextGen) {
                if(isWriterLock) {
                    OLogger.printlnOnLog("[LOCK INFO] : OHILOCK RELEASEWRITERLOCK ");
                    OracleHomeInventoryHelper.releaseWriterLock(instanceOHPath);
                } else {
                    OracleHomeInventoryHelper.releaseReaderLock(instanceOHPath);
                }
            }
            // The saved OUI session is ended in both modes, after any helper lock has been
            // released; it is this lock's only while no later lock() has replaced it.
            if(instance == this) {
                OUISessionManager.endSavedSession();
                ouiSession = null;
                instance = null;
            }
            instanceOHPath = null;
        }
    }
    
    protected OUIInventorySession getCurrentOUISession() {
        return ouiSession;
    }
    
    protected String getOracleHomePath() {
        return instanceOHPath;
    }

    protected boolean isWriterLock() {
        return isWriterLock;
    }

    private static boolean isOracleHomeValid(String oracleHomePath) throws NullPointerException, IllegalArgumentException {
        // null or empty string
        if(oracleHomePath == null || oracleHomePath.equals("")) {
            throw new NullPointerException("OHILocker::isOracleHomeValid() got a null oracleHomePath");
        }
        
        // make sure the OH exists in the file system.
        Path testHome = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath);

        // Files.exists also returns false when existence cannot be determined, and such a path is
        // rejected too.
        if (!Files.exists(testHome)) {
            throw new IllegalArgumentException("The given Oracle Home path \"" + oracleHomePath + "\" does not exist.");
        }
        
        return true;
    }
    
    /**
     * This method is to use reflection to correctly load the
     * OracleHomeInventoryHelper which is not valid for any Oracle Home other
     * than Next Generation.
     *
     * @return
     * 		true if the Oracle Home is next generation and the OracleHomeInventoryHelper can successfully be loaded
     * 		false otherwise
     */
    private static boolean isNextGenLockSupported() {

        // Class.forName confirms the helper can be loaded. If it cannot, locking falls back to the
        // OUI session alone instead of failing.
        if ( OPatchEnv.isNextGen() ) {
            try {
                Class.forName("oracle.sysman.nextgen.inventory.OracleHomeInventoryHelper");                
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        return false;
    }
}
