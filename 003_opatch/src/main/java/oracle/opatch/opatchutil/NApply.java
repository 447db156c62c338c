/*
 * Runs the multi-patch apply session on a home. process picks between two paths. The two-phase
 * path prepares or commits through OPatchOverCAS and falls back to legacy_process on
 * ExitTwoPhaseException. The direct path stores its NApplyData result in OPatchEnv. legacy_process
 * locks the inventory and fills NApplyData through the napplyhelper steps in a fixed order:
 * validation, conflicts, final lists, merge. It then backs up, applies each patch through the
 * apply session, and runs the consolidated steps, SQL and processRemote. legacy_process_binary
 * repeats only the apply part for a subset of patches, reusing the stored data. Failures after
 * files change call the merged object's restoreOH.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.opatch.ApplySession;
import oracle.opatch.Bug;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyAction;
import oracle.opatch.CopyInventory;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OCMException;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchOverCAS;
import oracle.opatch.OPatchOverCASUtil;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OUIVersion;
import oracle.opatch.OneOffEntry;
import oracle.opatch.OnlinePatchException;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchValidationException;
import oracle.opatch.PatchingFlow;
import oracle.opatch.PatchingModel;
import oracle.opatch.PatchmdXml;
import oracle.opatch.PrereqFailedException;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacFileCreator;
import oracle.opatch.RacProcessor;
import oracle.opatch.Rules;
import oracle.opatch.SymbolFailureException;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.napplyhelper.BuildComposite;
import oracle.opatch.napplyhelper.CheckDuplicate;
import oracle.opatch.napplyhelper.CheckInterConflict;
import oracle.opatch.napplyhelper.CheckIntraConflict;
import oracle.opatch.napplyhelper.CheckMissingComps;
import oracle.opatch.napplyhelper.ConflictReporter;
import oracle.opatch.napplyhelper.CreateMergedPatch;
import oracle.opatch.napplyhelper.EnvValidation;
import oracle.opatch.napplyhelper.GetFinalList;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.napplyhelper.PatchValidation;
import oracle.opatch.napplyhelper.PrintApplyReport;
import oracle.opatch.napplyhelper.ProcessLists;
import oracle.opatch.napplyhelper.RunConsolidatedScripts;
import oracle.opatch.napplyhelper.RunInit;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.CheckNoOpPatchesOption;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqFilterDuplicatePatch;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchprereq.ProcessFileVersions;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchutil.cleanuphome.InactivePatchesUtil;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.twophase.ExitTwoPhaseException;
import oracle.opatch.twophase.TwoPhaseOperations;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * All work is done in static methods. The only instances are throwaway ones created in this class
 * and passed as the first argument to OPatchACL.setLocal, processApply and verifyApply.
 */
public class NApply extends NSession {

  /**
   * Read once when the class loads. It labels log lines, the backup message, session properties,
   * per-patch list updates, RAC file generation and every restore warning.
   */
  private static final String sessionName = OPatchEnv.getNApplySessionName();

  /**
   * Private, so the OPatchACL calls in this class are the only place an instance is made.
   */
  private NApply() {
    super();
  }

  /**
   * Check if there is any one offs.
   * @param patchesToApply
   *        The patches to be applied
   */
  private static void checkEmptyPatchList( OneOffEntry[] patchesToApply ) {
    // A null array and an empty one are treated alike: the message is logged at debug level and
    // then thrown, so no apply starts.
    if (patchesToApply == null  || patchesToApply.length == 0) {
      StringBuffer buff = new StringBuffer(
          OLogger.getString("OUI-67306", new Object[] {"NApply", "apply"}));
      OLogger.debug(buff);
      throw new RuntimeException(buff.toString());
    }
  }

  /**
   * Builds the hint shown on a conflict: a rerun command with the given ids comma-joined after
   * -id, followed by options copied from the original command. Example: ids {"11","12"} give "...
   * napply <base> -id 11,12" plus the copied tokens. An empty list leaves nothing after -id.
   */
  private static String getNApplyCmdToRunAgain( String[] list) {
    // The patch base directory comes from OUSession, not from the original command text, so the
    // hint points at the directory this session used.
    String patchLoc = OUSession.getPatchBaseDir();
    StringBuffer tryAgainCmd = new StringBuffer(OPatchEnv.getBufferSize());
    tryAgainCmd.append("<ORACLE_HOME>/OPatch/opatch napply ");
    tryAgainCmd.append(patchLoc);
    tryAgainCmd.append(" -id ");
    for (int i = 0; i < list.length; i++) {
      String id = list[i];
      if (i != 0)
        tryAgainCmd.append(",");
      tryAgainCmd.append(id);
    }
    //check org cmds and append them after this if any
    String orgCmd = OPatchEnv.getOriginalCommand();
    StringTokenizer tk = new StringTokenizer(orgCmd);
    // Tokens are counted from 1. The first two (program and command word) are dropped and each
    // later token is copied, except that -id and the value after it are skipped, so the new id
    // list is the only one. Example: "opatch napply -id 1,2 -silent" contributes only " -silent".
    // The continue skips the counter step, which is harmless once past the first two tokens.
    int i = 1;
    while (tk.hasMoreTokens()) {
      String token = tk.nextToken();
      if (i > 2) {
        if (token.equals("-id")) {
          tk.nextToken();
          continue;
        }
        else {
          tryAgainCmd.append(" ").append(token);
        }
      }
      i++;
    }

    // Only text is returned; nothing is run here. The idfile hint covers command lines too long to
    // paste.
    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    buff.append("Conflict with patches in OracleHome detected. "
          + "Please run OPatch again as\n");
    buff.append(tryAgainCmd.toString());
    buff.append("\n\n");
    buff.append("If the command is too long, please paste the patch id list"
        + " in a file and");
    buff.append("\n");
    buff.append("invoke with 'idfile' option. Please refer "
          + "'opatch napply -help' for ");
    buff.append("\n");
    buff.append("'idfile' option.");
    return buff.toString();
  }

  /**
   * Chooses between two-phase and direct napply. Two-phase runs only when the patching flow is
   * TWO_PHASE and this is not a report run. If both phase flags are set, phase one runs and then
   * phase two.
   */
  protected static void process( String oracleHomePath)
      throws RuntimeException, Error, FailedPrereqException {

    if (PatchingFlow.TWO_PHASE.equals(OPatchEnv.getPatchingFlow()) && !OPatchEnv.isReport()) {
      OPatchEnv.setCASFlow(true);
      OLogger.printlnOnLog("NApply::CAS enabled, OPatch runs with two-phase patching.");

      try {
        try {
          if (OPatchEnv.isCASPhase1()) {
            OLogger.printlnOnLog("NApply:: OPatch runs phase one.");
            OPatchOverCAS.INSTANCE.prepareTwoPhasePatching(TwoPhaseOperations.NAPPLY);
          }
  
          if (OPatchEnv.isCASPhase2()) {
            OLogger.printlnOnLog("NApply:: OPatch runs phase two.");
            OPatchOverCAS.INSTANCE.commitTwoPhasePatching();
            // After a phase-two commit the CAS cache for this home is cleaned before the finally
            // block clears the flags.
            OPatchOverCASUtil.cleanupCache(oracleHomePath);
          }
        } catch (Exception e) {
          // ExitTwoPhaseException leaves the two-phase path. Its message is logged and, outside
          // SDK mode, the direct process runs instead; in SDK mode nothing more happens. Any other
          // exception becomes a RuntimeException that keeps the cause and the original stack
          // trace.
          if (e instanceof ExitTwoPhaseException) {
            OLogger.printlnOnLog(e.getMessage());
            if (! OPatchEnv.isOPatchSDKMode()) {
                legacy_process(oracleHomePath);
            }
          } else {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
          }
        } finally {
          // Runs whatever happened above. Both phase flags and the CAS flow flag are cleared here,
          // so a fallback to legacy_process has already run with the CAS flow still on. CAS
          // cleanup runs when flagged or while the init counter is positive, and lowers the
          // counter by one each time.
          OPatchEnv.unsetCASPhase1();
          OPatchEnv.unsetCASPhase2();
          OPatchEnv.setCASFlow(false);
          if (OPatchEnv.isCASCleanupNeeded() || OPatchEnv.getCASInitCounter() > 0) {
            OPatchOverCAS.INSTANCE.cleanupCAS();
            OPatchEnv.decrementCASInitCounter();
          }
        }
      } catch (Throwable e) {
        throw e;
      }
    } else {
      // On the direct path the CAS flow is switched off first. legacy_process checks this flag to
      // decide whether init, consolidated scripts, restore backups and consolidated make run.
      OPatchEnv.setCASFlow(false);
      if (OPatchEnv.isReport()) {
        OLogger.printlnOnLog("NApply::Report mode, OPatch runs with legacy process.");
      } else {
        OLogger.printlnOnLog("NApply::no CAS enabled, OPatch runs with legacy process.");
      }
      NApplyData data = legacy_process(oracleHomePath);
      // Stored so that legacy_process_binary can take it from OPatchEnv.getNapplyData instead of
      // preparing the data again.
      OPatchEnv.setNapplyData(data);
    }
  }

  /**
   * In SDK mode the patches come from objects collected earlier by the prereq step. A null list
   * becomes a null array, which makes the main overload read the patches from the patch directory.
   * When the main overload ends with an exception, the inventory lock it took is released here.
   */
  public static NApplyData legacy_process( String oracleHomePath)
      throws RuntimeException, Error, FailedPrereqException {

    // The report-mode timing markers bracket the whole call, so the end marker is not written when
    // an exception escapes.
    if (OPatchEnv.isReport()) {
      OLogger.justlog(OLogger.INFO,"[OPSR-TIME] Napply session in report mode - Start");
    }

    NApplyData data = null;

    try {
      if (OPatchEnv.isOPatchSDKMode()) {
          List<PatchObject> pos = NApplyData.getPrereqPatchObject();
          // The list is copied into an array in its own order; a null list stays null.
          PatchObject[] patchObjs = pos == null ? null : pos.toArray(new PatchObject[pos.size()]);
          data = legacy_process(oracleHomePath, patchObjs);
      } else {
        data = legacy_process(oracleHomePath, null);
      }
    } catch (Throwable t) {
      // After the release the original Throwable is rethrown unchanged, so callers see the same
      // type.
      OPatchSessionHelper.releaseInventory(IPM.INSTANCE.getRWServices());
      throw t;
    }

    if (OPatchEnv.isReport()) {
      OLogger.justlog(OLogger.INFO,"[OPSR-TIME] Napply session in report mode - End");
    }

    return data;
  }

  /**
   * Full napply: checks, conflict analysis, merge, backup, per-patch apply, consolidated make and
   * SQL, remote nodes and reports. A null piList means the patches are read from the patch base
   * directory. The inventory is locked here and released on each normal return (on an exception,
   * by legacy_process(String)).
   */
  public static NApplyData legacy_process( String oracleHomePath, PatchObject[] piList)
      throws RuntimeException, Error, FailedPrereqException {

    // Shared message buffer. Each later use clears it with setLength(0) or replaces it with a new
    // buffer.
    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    if (OPatchEnv.isOPatchDebug()) {
      buff.append("NApply::process() on \"");
      buff.append(oracleHomePath);
      buff.append("\"");
      OLogger.debug(buff);
    }

    // Only an SDK phase-one report under the CAS flow runs the prereq list up front. Its results
    // go to OUSession, and only a FailedPrereqException or a wrapped unexpected failure stops the
    // session here.
    if (OPatchEnv.isReport() && OPatchEnv.isCASFlow() && OPatchEnv.isOPatchSDKMode() && OUSession.isPhaseOneReport()) {
        runPreSDKApplyPrereqs(oracleHomePath, piList);
    }

    // data is filled in place by the helper steps below and returned at the end. serializer reads
    // cached file versions in the FA two-phase case, and proc checks and later updates those
    // cached files.
    NApplyData data = new NApplyData();
    NApplyDataSerializer serializer = new NApplyDataSerializer();
    ProcessFileVersions proc = new ProcessFileVersions();
    // Marks the session as napply in OPatchEnv before any helper runs.
    OPatchEnv.setNApply(true);
    OneOffEntry[] patchesToApply = new OneOffEntry[0];
    OneOffEntry[] OHOneOffs = new OneOffEntry[0];
    PatchObject[] apPatchObjects = new PatchObject[0];
    IIPMRWServices rwServices = null;
    RacProcessor.MinDowntimeNodeSelection selects = null;
    PrereqSet patchesToBeMerged = new PrereqSet();
    // Saved so the local flag can be put back after the per-patch apply switches it on.
    boolean isLocal = OPatchEnv.isLocal();

    StringBuffer dBuff = new StringBuffer(OPatchEnv.getBufferSize());

    OLogger.println(OLogger.getString("OUI-67910"));

    // The inventory lock is held from here. Each return in this method releases it first;
    // exceptions leave it to legacy_process(String).
    rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
    // Kept in data for the helpers and for the copy made for the duplicate check. A composite set
    // under model code 2 is refused after validation.
    data.setModelCode(PatchingModel.returnModelCode(oracleHomePath));
    int modelCode = data.getModelCode();
    // The user's force-conflict choice is saved because the flag is turned off before the conflict
    // matrix is built and put back before the recheck. fc also decides whether installed patches
    // are captured before and after for the bug report.
    boolean fc = OPatchEnv.isForceConflict();
    if (fc) {
      try {
        // Snapshot of installed patches for the force-conflict report. Any Throwable becomes a
        // RuntimeException with the same message and stack trace but without the cause.
        OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        data.setBeforePohs(OHOneOffs);
      } catch (Throwable e) {
        OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
        RuntimeException re = new RuntimeException(e.getMessage());
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }

    // Times the whole prerequisite phase. It ends once the auto-rollback prereqs have run, before
    // OCM processing and the shutdown prompt.
    MethodTrackerObj preReqTrackerObj = MethodTracker.getTracker(TrackerTags.PREREQ);
    preReqTrackerObj.start();

    OLogger.justlog(OLogger.INFO,"[OPSR-TIME] Running prerequisite checks");

    /*
     * System perspective checks
     */
    if (OPatchEnv.isSkipDuplicate() || OPatchEnv.isSkipSubset()) {
      // Skipping duplicates or subsets only draws a warning here; the session goes on.
      OLogger.warn("OUI-67738");
    }

    // These run outside the try below, so their exceptions pass through unwrapped and without an
    // error code. The lock is then released by legacy_process(String).
    EnvValidation.validate(oracleHomePath);
    
    PrereqAPI.checkDBInstances();

    try {
      /*
       * get a list of patches in the patch dir.
       */
      if (OPatchEnv.isOPatchDebug()) {
        dBuff.append("N-Apply: get a list of patches.");
        OLogger.debug(dBuff);
      }

      // With no list given, the patches are read from the patch directory by session name.
      // Otherwise each PatchObject is turned into an entry for this home, in the given order.
      if (piList == null) {
        patchesToApply = OPatchUtilHelper.getPatchesToApply(oracleHomePath, sessionName);
	  } else {
		  OneOffEntry[] inPatch = new OneOffEntry[piList.length];
		  for(int i = 0; i < piList.length; i++){
			  inPatch[i] = piList[i].toOneOffEntry(oracleHomePath);
		  }
		  patchesToApply = inPatch;
	  }

      // Without CUP support, any incoming patch whose subtype is "upgrade", in any case, stops the
      // session before the CLI prereqs. The exception passes through the catch below, which wraps
      // it and sets error code 215.
      if(!OPatchEnv.isCUPSupported()) {
        for(OneOffEntry p : patchesToApply) {
          String  subType = p.getSubType();
          if(subType.equalsIgnoreCase("upgrade") || subType.equalsIgnoreCase("upgrade")) {
             throw new RuntimeException("CUP feature not available, but incoming patches has CUP patches");
          }
        }
      }

      // In CLI mode the initial apply prereqs run on PatchObjects rebuilt from the entries, before
      // any online filtering.
      if( OPatchEnv.isOPatchCLIMode()) {
		  OLogger.printlnOnLog("OPatch invoked in CLI. Run Init Prereqs");
	      PatchObject[] IncomingPatchObjects =
                    OPatchUtilHelper.getPatchesToApply(oracleHomePath, patchesToApply, sessionName);
		  OPatchSessionHelper.runInitialApplyPrereqs(oracleHomePath, IncomingPatchObjects);
      }

	  // Online sessions split the entries three ways: online patches, offline patches that need no
	  // instance shutdown, and offline patches that do.
	  ArrayList<OneOffEntry> onlinePatchList =  new ArrayList<OneOffEntry>();
	  ArrayList<OneOffEntry> offlinePatchList = new ArrayList<OneOffEntry>();
      ArrayList<OneOffEntry> offlinePatchList_noSD = new ArrayList<OneOffEntry>();
		
	  // Only the first two groups stay, online ones first. Example: A online, B offline without
	  // shutdown and C offline with shutdown give [A, B], and C is listed as skipped for a
	  // separate offline session.
	  if(OPatchEnv.isOnline() ) {
	
		  for(OneOffEntry pEntry: patchesToApply){
			  if(pEntry.isOnlinePatch()){
				  onlinePatchList.add(pEntry);
			  }else {
                  if(!pEntry.isInstanceShutdown()) {
                      offlinePatchList_noSD.add(pEntry);
                  } else {
                      offlinePatchList.add(pEntry);
                  }
              }
		  }
		
		  OLogger.println("OPatch Apply Session is Online.\n");	

		  if(onlinePatchList.size() > 0){
			  OLogger.println("The following online patch(es) will be applied: ");
		
			  for(OneOffEntry onlineP : onlinePatchList){
				  OLogger.print(onlineP.getPatchID() + " ");
			  }
 			OLogger.println("\n");	
		}

		if(offlinePatchList_noSD.size() > 0) {
            OLogger.println("The following special offline patch(es) (which are applicable when the system is up) will be applied in this session: ");

            for(OneOffEntry offlineP : offlinePatchList_noSD) {
                OLogger.print(offlineP.getPatchID() + " ");
            }
            OLogger.println("\n");
        }
		if(offlinePatchList.size() > 0 ){

			OLogger.println("The following offline patch(es) will be skipped: ");

			for(OneOffEntry offlineP : offlinePatchList){
				OLogger.print(offlineP.getPatchID() + " ");
			}
			OLogger.println("This(these) offline patch(es) need to be applied in a separate offline patching session when the system is down");
			OLogger.println("\n");

			if(onlinePatchList.size() == 0){
				OLogger.println("There are no online patch(es) present in current session \n");
			}
		}				

		// The array is sized for both lists before the offline no-shutdown entries are appended,
		// so toArray fills it in place in that order.
		OneOffEntry[] onlineP = new OneOffEntry[onlinePatchList.size() + offlinePatchList_noSD.size()];
        onlinePatchList.addAll(offlinePatchList_noSD);
        onlinePatchList.toArray(onlineP);
		patchesToApply = onlineP;
      }
	  // data now holds the list the helper steps read. Later steps may replace it, and
	  // patchesToApply is re-read from data where that matters.
	  data.setPatchesToApply(patchesToApply);

      // When FA two-phase is supported the mode flag is set. If validateResult confirms the cached
      // file versions for the installed and incoming patches, the hash-match flag lets later steps
      // use them. OHOneOffs is still empty here unless force conflict filled it.
      if (OPS.INSTANCE.getSupportServices().isSupport(Feature.FA_TWO_PHASE)) {
            OPatchEnv.setFATwoPhase();
            
            if(proc.validateResult(oracleHomePath, OHOneOffs, patchesToApply)) {
                OPatchEnv.setHashMatch();
                OLogger.printlnOnLogAndVerbose("NApply SDK:Hash matches for FA snowball two-phase patching. " +
                    "Use pre-computed FVs.\n");
            }
      }

      // Validation runs before the composite check. For a composite set the sub-patches and the
      // identical installed patches are recorded; the latter are used when the active XML field is
      // updated near the end.
      PatchValidation pv = new PatchValidation(data);
      pv.validatePatch(data);

      BuildComposite bc = new BuildComposite(data);
      bc.checkComposite(data);
      if (data.isComposite()) {
        bc.buildCompositeArray(data);
        data.setCompositeIdenticalPatches( CompositePatchObject.GetIdenticalPatch(
                 data.getCompositeSubArray(), oracleHomePath));
      }
    }
    catch (Exception e) {
      // Online, symbol and validation exceptions pass through as they are. Any other exception
      // becomes a RuntimeException with cause and stack, and error code 215 is set first.
      if(e instanceof OnlinePatchException){
          throw (OnlinePatchException)e;
      }
      if(e instanceof SymbolFailureException){
        throw (SymbolFailureException)e;
      }
      if(e instanceof PatchValidationException){
        throw (PatchValidationException)e;
      }
      RuntimeException re = new RuntimeException(e.getMessage(), e);
      re.setStackTrace(e.getStackTrace());
      OPatchStateManagerFactory.getInstance().setErrorCode(215);
      throw re;
    }

    // A composite set is refused under model code 2. This check runs only after validation and the
    // composite build succeeded.
    if ((data.isComposite() == true) &&
        modelCode == 2)
    {
        throw new RuntimeException(OLogger.getString("OUI-67927"));
    }

    // One empty action set per current entry, stored in data before the instance-level checks run.
    HashSet[] filteredPatchActions = null;
    filteredPatchActions = new HashSet[patchesToApply.length];
    for (int i = 0; i < patchesToApply.length; i++) {
      filteredPatchActions[i] = new HashSet();
    }
    data.setPatchActions(filteredPatchActions);

    // prereqs INSTANCE Level
    try {
      // Instance-level checks run on PatchObjects built from the current entries: SID addition
      // first, then the WLS patch profile.
      PatchObject[] initialApplyPatchObjects = OPatchUtilHelper.getPatchesToApply(oracleHomePath,
                                                                                  patchesToApply, sessionName);
	  	OPatchSessionHelper.checkIfSidAddition(oracleHomePath, initialApplyPatchObjects);
	  	try {
	  		OPatchSessionHelper.getWlsPatchProfile(initialApplyPatchObjects);
	  	}catch (RuntimeException e) {
	  		throw e;
	  	}

      // Duplicate entries are filtered out and the filtered list is stored back in data. Any
      // exception in this block becomes a RuntimeException with cause and stack.
      patchesToApply = PrereqFilterDuplicatePatch.filterDupPi(patchesToApply);
      data.setPatchesToApply(patchesToApply);

    }catch (Exception e) {
      RuntimeException re = new RuntimeException(e.getMessage(), e);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }

    // prereqs ORACLE_HOME level
    CheckMissingComps checkMc = new CheckMissingComps(data);
    // The missing-component check works on data. True means nothing is left to apply, so the lock
    // is released and data is returned as it is.
    boolean nothingToApply = checkMc.doMcCheck(oracleHomePath, data);
    if (nothingToApply) {
      //nothing to do
      OPatchSessionHelper.releaseInventory(rwServices);
      return data;
    }
    // Re-read so the rest of the method works on whatever list the missing-component check left in
    // data.
    patchesToApply = data.getPatchesToApply();

    // Conflicts among the incoming patches themselves are checked only outside snowball mode.
    if(!OPatchEnv.isSnowBall()){
        CheckIntraConflict intra = new CheckIntraConflict(data);
        intra.doIntraCheck(oracleHomePath, data);
    }

    // Regressed dependents are recorded for the incoming list before the conflict matrix is built.
    PrereqAPI.setRegressedDependents(oracleHomePath, data.getPatchesToApply());

    CheckInterConflict inter = new CheckInterConflict(data);
    // passed holds the recheck result. checkAgain starts true and is cleared only on a PASSED
    // result, or, with regressed patches installed, when no conflicting patch outside both the
    // regressed and incoming sets is found.
    boolean passed = false;
    boolean checkAgain = true; //to display again the conflict report

    // always force to check patch conflict
    OPatchEnv.setForceConflict(false);

    inter.getAllRes(oracleHomePath, data); //data gets ConflictMatrixOutput

    // This matrix output drives both the duplicate check and the conflict decision below.
    ConflictMatrixOutput interOutput = data.getInterOutput();
    //adjust data accordingly
    ArrayList patchesCanGoForDup = null;
    // The duplicate check runs on a copy of the list. A patch is left out only when it is not
    // composite, is in the can-go list and its ID is in the worse-patch list. Example: a
    // non-composite P that can go and is worse is left out; a composite Q is always kept.
    ArrayList worsePatchesForDup = null;
    patchesToBeMerged = new PrereqSet(interOutput.getListOfPatchesToBeMerged());
    patchesCanGoForDup = new ArrayList(Arrays.asList(interOutput.getListOfPatchesThatCanGoNow()));
    worsePatchesForDup = new ArrayList(interOutput.getListOfWorsePatches());
    ArrayList patchesToApplyForDup = new ArrayList();
    for (OneOffEntry patchToApply : patchesToApply) {
      if (patchToApply.getIsComposite() || !patchesCanGoForDup.contains(patchToApply) ||
            !worsePatchesForDup.contains(patchToApply.getID())) {
        patchesToApplyForDup.add(patchToApply);
      }
    }
    OneOffEntry[] patchesToApplyForDupArr = new OneOffEntry[patchesToApplyForDup.size()];
    patchesToApplyForDup.toArray(patchesToApplyForDupArr);
    // A separate NApplyData, so building composites for the duplicate check does not change data.
    NApplyData dataToCheckDup = new NApplyData();
    dataToCheckDup.setModelCode(data.getModelCode());
    dataToCheckDup.setPatchesToApply(patchesToApplyForDupArr);
    try {
      BuildComposite bcDup = new BuildComposite(dataToCheckDup);
      bcDup.checkComposite(dataToCheckDup);
      if (dataToCheckDup.isComposite()) {
        bcDup.buildCompositeArray(dataToCheckDup);
        dataToCheckDup.setCompositeIdenticalPatches( CompositePatchObject.GetIdenticalPatch(
            dataToCheckDup.getCompositeSubArray(), oracleHomePath));
      }
    }
    catch (Exception e) {
      RuntimeException re = new RuntimeException(e.getMessage(), e);
      re.setStackTrace(e.getStackTrace());
      OPatchStateManagerFactory.getInstance().setErrorCode(215);
      throw re;
    }

    // check duplicate first
    CheckDuplicate dup = new CheckDuplicate(dataToCheckDup);
    // Returns early only when duplicates were found and no patch was left out of the copy.
    // Example: with 3 incoming and 1 left out the lengths are 2 and 3, so the session goes on even
    // if the check finds duplicates.
    if (dup.check(oracleHomePath, dataToCheckDup)
       && patchesToApplyForDupArr.length == patchesToApply.length) {
      OPatchSessionHelper.releaseInventory(rwServices);
      return data;
    }

    // A result other than FAILED, or any result under force conflict, avoids the regressed-patch
    // path. Only PASSED clears checkAgain, so other results still show the report and ask the
    // user.
    if (!interOutput.getResult().equals(PrereqResult.ExecuteStatus.FAILED) //successful
          || fc) {

      if (interOutput.getResult().equals(PrereqResult.ExecuteStatus.PASSED)) {
        checkAgain = false;
      }
    }
    else {
      // result == FAILED, but not force conflict
      boolean conflictExistsForDifferentPatch = false;
      // FAILED without force conflict. When regressed patches are installed, the conflicting
      // patches are examined, but only when more than one patch is in the conflict list.
      boolean ignoreConflict = false;
      if (OPatchEnv.getRegressedPatchinPoh().length > 0) {
        OLogger.printlnOnLog("Checking if regressed patches are conflicting with corrected patch");
        ConflictMatrixOutput output = data.getInterOutput();
        OneOffEntry[] patchesWithConflict = output.getListOfPatchesToBeMerged();
        PrereqSet conflictRegressedPatchesToBeRollback = new PrereqSet(OPatchEnv.getRegressedPatchinPoh());
        PrereqSet conflictPatchesToBeRollback = new PrereqSet(interOutput.getListOfPatchesThatNeedToBeRollback());
        PrereqSet incomingPatches = data.getCanGoPatches();

        if (patchesWithConflict.length > 1) {
          for (int i = 0; i < patchesWithConflict.length; i++) {
            if (conflictRegressedPatchesToBeRollback.contains(patchesWithConflict[i])) {
              OLogger.printlnOnLog("Patch " + patchesWithConflict[i].getID()
                                   + " conflicts with regressed patches. Adding patch "
                                   + patchesWithConflict[i].getID()
                                   + " to auto-rollback list");
              OLogger.printlnOnConsole("Regressed patch [ "
                                       + patchesWithConflict[i].getID()
                                       + " ] found and it will be auto-rolled back");
              if (!conflictPatchesToBeRollback.contains(patchesWithConflict[i])) {
                conflictPatchesToBeRollback.add(patchesWithConflict[i]);
                ignoreConflict = true;
              }
            }
            else if (!incomingPatches.contains(patchesWithConflict[i])) {
              OLogger.printlnOnLog("Patch [ " + patchesWithConflict[i].getID()
                                   + " ] does not conflict"
                                   + " with regressed patches.");
              conflictExistsForDifferentPatch = true;
            }
          }
        }
        // Rollback and can-go flags are recomputed from the set sizes after the rollback set
        // changed.
        if (ignoreConflict) {
          data.setRollbackPatches(conflictPatchesToBeRollback);
          data.setRollbackFlag(data.getRollbackPatches().size() != 0);
          data.setCanGoFlag(data.getCanGoPatches().size() != 0);
        }
        //Should not proceed only when conflicting patches does not
        // conflict with regressed patch
        if (conflictExistsForDifferentPatch) {
          // Failure is reported, but checkAgain stays true, so the user is still asked below and
          // the check is redone.
          ConflictReporter.processFailUI(data);
          ConflictReporter.processFailMessage(data);
        } else {
          checkAgain = false;
        }
      }
      else {
        // Without installed regressed patches a FAILED result is reported, then the prompt and
        // recheck below follow.
        ConflictReporter.processFailUI(data);
        ConflictReporter.processFailMessage(data);
      }
    }

    // Shows the report and asks, defaulting to yes; declining stops with PrereqFailedException.
    // Otherwise force conflict is restored to the user's choice and doInterCheck redoes the check,
    // updating data. A failed recheck only prints its message, and the can-go flag below decides
    // whether anything is applied.
    if (checkAgain) {
      ConflictReporter.processFailUI(data);

      if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer())) {
        throw new PrereqFailedException("NApply stops on user's request.");
      }
      OPatchEnv.setForceConflict(fc);
      passed = inter.doInterCheck(oracleHomePath, data); //update data
      if (!passed) {
        ConflictReporter.processFailMessage(data);
      }
    }//checkAgain

    // The success view runs only when no recheck was needed.
    if (!checkAgain) { // not checkAgain
      ConflictReporter.processSucceedUI(data, checkAgain);
    }

    // Nothing can be applied, so the lock is released and data is returned without any change to
    // the home.
    if (data.getCanGoFlag() == false) {
      OPatchSessionHelper.releaseInventory(rwServices);
      return data;
    }

    // Flags read once after conflict resolution. hasPatchToApply and hasAutoRollback steer the
    // debug messages below, and hasAutoRollback also steers the regressed merge.
    boolean hasMerge = data.getMergedFlag();
    boolean hasNotNeed = data.getNotNeedFlag();
    boolean hasPatchToApply = data.getCanGoFlag();
    boolean hasAutoRollback = data.getRollbackFlag();

    // Every installed regressed patch ends up in the rollback set. With an existing rollback set,
    // the missing ones are added and the set is sorted. Otherwise the sorted regressed set becomes
    // the rollback set and the flag follows its size.
    if (OPatchEnv.getRegressedPatchinPoh().length > 0) {
      PrereqSet regressedPatchesToBeRollback
          = new PrereqSet(OPatchEnv.getRegressedPatchinPoh());
      if (hasAutoRollback) {
        PrereqSet patchesToBeAutoRolledBack = data.getRollbackPatches();
        for (int r = 0; r < regressedPatchesToBeRollback.size(); r++) {
          if (!patchesToBeAutoRolledBack.contains(regressedPatchesToBeRollback.getElement(r))) {
            OLogger.printlnOnLog("Adding regressed patch [ "
                                 + regressedPatchesToBeRollback.getElement(r).getID()
                                 + " ] to auto-rollback list");
            OLogger.printlnOnConsole("Regressed patch [ "
                                     + regressedPatchesToBeRollback.getElement(r).getID()
                                     + " ] found and it will be auto-rolled back");
            patchesToBeAutoRolledBack.add(regressedPatchesToBeRollback.getElement(r));
          }
        }
        patchesToBeAutoRolledBack.sort();
        data.setRollbackPatches(patchesToBeAutoRolledBack);
      }
      else {
        regressedPatchesToBeRollback.sort();
        for (int r = 0; r < regressedPatchesToBeRollback.size(); r++) {
          OLogger.printlnOnLog("Adding regressed patch [ "
                               + regressedPatchesToBeRollback.getElement(r).getID()
                               + " ] to auto-rollback list");
          OLogger.printlnOnConsole("Regressed patch [ "
                                   + regressedPatchesToBeRollback.getElement(r).getID()
                                   + " ] found and it will be auto-rolled back");
        }
        data.setRollbackPatches(regressedPatchesToBeRollback);
        data.setRollbackFlag(data.getRollbackPatches().size() != 0);
      }
    }

    // With FA two-phase on, five cached file-version files under the prereq result directory fill
    // static maps in CopyAction and DeleteAction. The fv_oh map is one instance given to both
    // classes. If any read fails the mode is switched off, which also skips the cached-file update
    // at the end of this method.
    if (OPatchEnv.isFATwoPhase()) {
          try {
              // prepare the data for copy action
              OLogger.printlnOnLog("NApply: Parsed cached FVs for copying files in ApplySession...\n");
              CopyAction.setHashMapEnv(new HashMap(serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_delta.txt")));
              DeleteAction.setEnvDeleteActVer(new HashMap(serializer.deserializeFileVersionList(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_delta_delete.txt")));
              HashMap fvOhMap = new HashMap(serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_oh.txt"));
              CopyAction.setHashMap(fvOhMap);
              CopyAction.setIHashMap(new HashMap(serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_pi_merge.txt")));
              // prepare the data for delete action
              DeleteAction.setiDeleteActVer(new HashMap(serializer.deserializeFileVersionList(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_pi_delete.txt")));
              DeleteAction.setCopyFileVer(fvOhMap);
          } catch (Exception e) {
              OLogger.printlnOnLog("NApply: Unable to read file/versions data from cached files, unset two-phase patching mode");
              OPatchEnv.unsetFATwoPhase();
          }
    }

    try {
      // OCM options are validated with the lock held; an OCMException passes through.
      OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
    } catch (OCMException e) {
        throw e;
    }

    // Init scripts run only outside the CAS flow. The same flag also skips the consolidated
    // scripts, the restore backups, consolidated make and each patch's pre/post/init steps.
    if (!OPatchEnv.isCASFlow()) {
        RunInit init = new RunInit(data);
        init.runInit(oracleHomePath, data);
    }

    // INSTANCE + ORACLE_HOME level prereqs finished
    // start the process

    ProcessLists pl = new ProcessLists(data);
    // Rollback processing runs first, then the can-go list. Together they fill the proceed list
    // and the auto-rollback message shown at debug level.
    pl.processRollback(oracleHomePath, data);
    pl.processCanGo(data);
    if (hasPatchToApply) {
      dBuff = new StringBuffer("These patches can be applied:");
      dBuff.append(data.getProceedList());
      OLogger.debug(dBuff);
    }
    if (hasAutoRollback) {
      dBuff = new StringBuffer("If OPatch proceeds, these patches ");
      dBuff.append("will be rolled back:").append(data.getHasAutoRollbackMsg());
      OLogger.debug(dBuff);
    }

    dBuff = new StringBuffer("N-Apply: get the PatchObjects");
    OLogger.debug(dBuff);

    GetFinalList gf = new GetFinalList(data);
    gf.getFinal(oracleHomePath, data); //data gets apPo, apOneoffs

    // do all the prereqs INSTANCE and ORACLE_HOME level again
    try {
      // The final PatchObjects from GetFinalList are checked again with all apply prereqs, and
      // patchesToApply is re-read from data for this run. FailedPrereqException passes through;
      // other exceptions are wrapped with cause and stack.
      PatchObject[] filteredPatchObjects = data.getApPatchObjects();
      String[] filteredPatchLocs = OPatchUtilHelper.getPatchLocs(filteredPatchObjects);
      patchesToApply = data.getPatchesToApply();

      OLogger.debug("Run all the prereqs related to apply.");
      OPatchSessionHelper.runApplyPrereqs(oracleHomePath, patchesToApply, filteredPatchObjects,
                                          filteredPatchLocs);
        
    } catch (FailedPrereqException fpe) {
      throw fpe;
    } catch (Exception e) {
      RuntimeException re = new RuntimeException(e.getMessage(), e);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }

    if (hasPatchToApply) {

      // Final patches go to the session report and are listed on the console.
      OUSession.addNApplyPatchesToReport(data.getApPatchObjects());
      OLogger.println("OPatch continues with these patches: " + data.getFinalList());
    }

    //  process start here
    if (OPatchSessionHelper.hasNonHotPatch(data.getCanGoPatches()) &&
          OPatchSessionHelper.hasHotPatch(data.getRollbackPatches()) &&
           OPatchEnv.isAutoRollbackSubsets()) {
      // Only a message: rolling back online patches while applying offline ones is allowed when
      // auto-rollback of subsets is on.
      OLogger.print("It's ok to rollback online patch while applying off line patch");
    }

    // Second confirmation, after all prereqs and before any change to the home. Declining throws
    // ExitOPatchException.
    if (!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer())) {
      throw new ExitOPatchException("NApply stops on user's request.");
    }

    // go ahead to merge and upgrade

    CreateMergedPatch cmp = new CreateMergedPatch(data);
    // The merged patch object made here supplies the cooked patch ID that names the storage and
    // backup locations. It also handles the shutdown prompt, restore, consolidated steps and
    // startup below.
    cmp.merge(oracleHomePath, data); //data gets mergeptch id, mpo
    MergedPatchObject mPo = data.getMpo();
    // arbPatchObjects feed the rollback lines in the interim inventory, the triggered IDs in
    // session properties, rollback SQL and remote processing.
    PatchObject[] arbPatchObjects = data.getArbPatchObjects();
    ArrayList patchesMerged = data.getPatchesMerged();

    buff.setLength(0);
    buff.append("\n").append(sessionName).append(": backed-up files are under \"");
    // The backup location is only logged at FINE here.
    String loc = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, data.getMpo().getCookedPatchID());
    buff.append(loc).append("\"\n");
    OLogger.log(OLogger.FINE, buff.toString());

    // Consolidated scripts from the merged data run outside the CAS flow only.
    if (!OPatchEnv.isCASFlow()) {
        RunConsolidatedScripts rcs = new RunConsolidatedScripts(data);
        rcs.runScripts(oracleHomePath, data);
    }

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: step 7, do remaining Prereqs except ");
      dBuff.append("component checking.");
      OLogger.debug(dBuff);
    }

    // Auto-rollback prereqs run only when there are auto-rollback one-offs. They check those
    // patches against the final apply one-offs.
    OneOffEntry[] autorbOneOffs = OPatchUtilHelper.getAutoRollbackOneOffs();
    if (autorbOneOffs != null && autorbOneOffs.length > 0) {
      if (OPatchEnv.isOPatchDebug()) {
        buff.setLength(0);
        buff.append("Run all the prereqs related to autorollback");
        OLogger.debug(buff);
      }
      OPatchSessionHelper.runAutoRollbackPrereqs(oracleHomePath,
                                                 OPatchUtilHelper.getAutoRollbackOneOffs(),
                                                 OPatchUtilHelper.getAutoRollbackPatchObjects(oracleHomePath),
                                                 data.getApOneOffs());
    }

    OLogger.printlnOnConsole(OLogger.getString("OUI-67911"));
    OLogger.justlog(OLogger.INFO,"[OPSR-TIME] " + OLogger.getString("OUI-67911"));

    preReqTrackerObj.end();



    try {
     // An OCMException stops the session; any other failure in OCM processing is ignored.
     OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
    } catch (OCMException excep) {
        throw excep;
    } catch (Exception e) {
      // do nothing
    }

    dBuff = new StringBuffer("N-Apply: step 8, prompt for shutdown ");
    OLogger.debug(dBuff);
    try {
      // One shutdown prompt covers all patches, and its node selection is later passed to
      // processRemote. A decline is reported and rethrown.
      selects = mPo.promptForShutdown(oracleHomePath, rwServices);
    }
    catch (ExitOPatchException e) {
      buff.setLength(0);
      buff.append("UtilSession: NApply exits on user's request.");
      OLogger.println(buff.toString());
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }

    String cookedPatchID = mPo.getCookedPatchID();

    //back up the inventory directory so it can be restored
    String invBackupLoc = OPatchUtilHelper.getBackupLoc(oracleHomePath, cookedPatchID);
    // The whole inventory directory of the home is copied under a backup location named by the
    // cooked patch ID before any patch is applied. An IOException becomes a RuntimeException with
    // its cause.
    OLogger.justlog(OLogger.INFO,"Backing up complete OH/inventory directory to :"+ invBackupLoc);
    try{
       Files.createDirectories(Paths.get(invBackupLoc));
       CopyInventory cpInv = new CopyInventory();
       Path srcInv = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, "inventory");
       Path destInv = WrapperFactory.getNioServiceWrapper().getPath(invBackupLoc, "inventory");
       cpInv.copyDir(srcInv.toFile(), destInv.toFile());
       OLogger.justlog(OLogger.INFO,"Copied \n from -> "+ srcInv + "\n to -> " + destInv);
    }catch (IOException e){
       throw new RuntimeException(e.getMessage(), e);
    }

    OLogger.println(OLogger.getString("OUI-67912"));

    try {
      // Restore backups cover only the can-go patches and the auto-rollback patches, named by
      // triplet ID. They are taken outside the CAS flow only.
      OPatchUtilHelper.createUtilSessionPatchStorageLocation(oracleHomePath,
                                                             cookedPatchID);
      ArrayList<String> patchListToApply = new ArrayList<String>();
      ArrayList<String> patchListToRollback = new ArrayList<String>();

//      logic : only backup for patches listed in the canGoPatches
      for (OneOffEntry patchToApply :
           data.getCanGoPatches().getAllElements()) {
        patchListToApply.add(patchToApply.getTripletID());
      }
//      logic : only backup for patches listed in the autoRollbackPatches
      for (OneOffEntry patchToRollback :
           data.getRollbackPatches().getAllElements()) {
        patchListToRollback.add(patchToRollback.getTripletID());
      }

      if (!OPatchEnv.isCASFlow()) {
        mPo.backupForRestore(oracleHomePath, rwServices,
		                            patchListToApply.toArray(new String[0]),
		                            patchListToRollback.toArray(new String[0]));
      }

    }
    catch (RuntimeException e) {
      throw e;
    }

  //Run backupForRestore for CUP Components
    if (!OPatchEnv.isCASFlow()) {
        // CUP components of every final patch object get their own restore backup, again outside
        // the CAS flow only.
        for( PatchObject po : data.getApPatchObjects()) {
            CUPAdapter cupAdapter = new CUPAdapter(po);
            for (CUPPatchComponent cupComponent : cupAdapter.getCUPPatchComponentList()) {
              cupComponent.backupForRestore();
            }
        }
    }

    // backuprlib
    OPatchUtilHelper.setupRLibBackupDir(oracleHomePath, cookedPatchID);

      // Final patch objects are read again for the apply loop and the steps after it.
      apPatchObjects = data.getApPatchObjects();

      //record the session properties
      if (Rules.SystemWrite_continue() ||
            Rules.OUIWrite_continue())
      {

        // Session properties record the cooked patch ID, the apply IDs and the triggered rollback
        // IDs. They are written when system or OUI writes are allowed.
        String[] patchIDs = new String[apPatchObjects.length];
        for (int i = 0; i < apPatchObjects.length; i++) {
          patchIDs[i] = apPatchObjects[i].getPatchID();
        }

        String[] triggeredPatchIDs = new String[arbPatchObjects.length];
        for (int j = 0; j < arbPatchObjects.length; j++) {
          triggeredPatchIDs[j] = arbPatchObjects[j].getPatchID();
        }

        OPatchSessionHelper.createSessionProperties(oracleHomePath, sessionName,
            mPo.getCookedPatchID(), patchIDs, triggeredPatchIDs);
      }
    try {
      // Local mode is switched on for the per-patch apply. The saved value is put back just before
      // processRemote, and a denied call is ignored.
      OPatchACL.setLocal(new NApply(), true);
    }
    catch (IllegalAccessException e) {
      // do nothing
    }

    // This storage location is named in every restore warning below.
    String psLoc = OPatchUtilHelper.getUtilSessionPatchStorageLocation(
        oracleHomePath, mPo.getCookedPatchID());

    //create interim inventory
    buff = new StringBuffer("\nNApply: begins applying each patch...");
    OLogger.debug(buff);

    // Set true at the start of each loop pass, before the patch's checks, so every failure inside
    // the loop restores.
    boolean doRestore = false;
    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: Step 10) Create interim_inventory.txt ");
      OLogger.debug(dBuff);
    }
    // Both the interim and the record inventory files start empty for this session. A failed
    // delete is only logged at debug level.
    String sInterim = OPatchEnv.getInterimInventoryFileLoc(oracleHomePath);
    String rInterim = OPatchEnv.getRecordInventoryFileLoc(oracleHomePath);
    Path fInterim = null;
    fInterim = WrapperFactory.getNioServiceWrapper().getPath(sInterim);
    if (Files.exists(fInterim)) { //clean before use
       try {
         Files.delete(fInterim);
       }catch (Exception e) {
          OLogger.debug(e.getMessage());
       }
    }
    Path frInterim = null;
    frInterim = WrapperFactory.getNioServiceWrapper().getPath(rInterim);
    if (Files.exists(frInterim)) { //clean before use
       try {
         Files.delete(frInterim);
       }catch (Exception e) {
          OLogger.debug(e.getMessage());
       }
    }

    BufferedWriter interimWrite = null;
    try {
      // Recorded entries go into both files first. The interim file is then opened for append in
      // UTF-8 and gets one line per apply patch and per rollback patch, each as id:action:bug ids.
      // A patch with no bugs gets an empty bug field. Any exception while writing is dropped and
      // the session goes on.
      OPatchSessionHelper.writeRecordedEntries(fInterim, "napply", rwServices);
      OPatchSessionHelper.writeRecordedEntries(frInterim, "napply", rwServices);
      interimWrite = Files.newBufferedWriter(fInterim, Charset.forName("UTF-8"),
                                             StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      String comment = "# napply: list of patches to be applied.\n";

      interimWrite.write(comment);

      StringBuffer line;

      for (int i = 0; i < apPatchObjects.length; i++) {
        line = new StringBuffer(OPatchEnv.getBufferSize());

        PatchObject po = apPatchObjects[i];
        String id = po.getPatchID();
        line.append(id).append(":").append("apply").append(":");

        // 5685804:4567832,678329
        Bug[] bugs = po.getBugsToFix();
        for (int j = 0; j < bugs.length; j++) {
          String bID = bugs[j].getBugID();
          line.append(bID);
          if (j < bugs.length - 1) {
            line.append(",");
          }
        }
        line.append("\n");
        interimWrite.write(line.toString());
        interimWrite.flush();
      }

      comment = "# napply: list of patches to be auto-rolled back.\n";
      interimWrite.write(comment);

      for (int i = 0; i < arbPatchObjects.length; i++) {
        line = new StringBuffer(OPatchEnv.getBufferSize());

        PatchObject po = arbPatchObjects[i];
        String id = po.getPatchID();
        line.append(id).append(":").append("rollback").append(":");

        // 5685804:4567832,678329
        Bug[] bugs = po.getBugsToFix();
        for (int j = 0; j < bugs.length; j++) {
          String bID = bugs[j].getBugID();
          line.append(bID);
          if (j < bugs.length - 1) {
            line.append(",");
          }
        }
        line.append("\n");
        interimWrite.write(line.toString());
        interimWrite.flush();
      }
      interimWrite.close();
    }
    catch (Exception e) {
    }
    finally {
      // Closes the writer if the try ended early. After the normal path it is already closed, and
      // a second close of a BufferedWriter has no effect.
      try {
        if (interimWrite != null) {
          interimWrite.close();
        }
      } catch (IOException e) {
      }
    }

    if (OPatchEnv.isOPatchDebug()) {

      dBuff.setLength(0);
      dBuff.append("N-Apply: Step 11, apply each patch ");
      OLogger.debug(dBuff);
    }

    // For the CAS repository flow, the memento name comes from a key built on the first final
    // patch and "napply".
    if(PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) 
    {
      OPatchPatchKey opKey = new OPatchPatchKey(apPatchObjects[0],"napply");
      OPatchEnv.PATCH_MEMENTO_WRAPPER.setPatchMementoName(opKey.toString());
    }

    for (int i = 0; i < apPatchObjects.length; i++) {
      // A failure restores the home, in the 1st patch too: it may have changed files before it
      // failed.
      doRestore = true;
      PatchObject po = apPatchObjects[i];
      String patchID = po.getPatchID();
      String patchLoc = po.getPatchLocation();

      // Shutdown and startup prompts are left to the merged patch object, which asks once for all
      // patches. The other per-patch checks and restore file creation are switched off too.
      po.disableFuserCheck();
      po.disablePromptForShutdown();
      po.disablePromptForStartup();
      po.disableRestoreFileCreation();
      po.disableSystemCommandCheck();

      if (OPatchEnv.isOPatchDebug()) {

        buff.setLength(0);
        buff.append("\nUser specify system property APPLY_MAKE, ");
        buff.append("OPatch won't disableMakeAction or disableRenerateLibrary ");
        buff.append("for NApply.\n");
        OLogger.debug(buff);
      }

      // Unless APPLY_MAKE is set, make and library regeneration are deferred to the consolidated
      // steps after the loop, so each runs once for all patches.
      if ( ! OPatchEnv.isApplyMake() ) { //don't do inside of applySession
        po.disableMakeAction();
        po.disableRegenerateLibrary();
      }

      // In the CAS flow each patch's pre, post and init steps are switched off.
      if (OPatchEnv.isCASFlow()) {
          po.disablePrePostInit();
          if (OPatchEnv.isOPatchDebug()) {
              buff.setLength(0);
              buff.append("N-Apply: Disable all pre/post/init of patch if CAS is enabled. ");
              OLogger.debug(buff);
          }
      }


      buff.setLength(0);
      buff.append("\nApplying patch ").append(patchID).append("...\n");


      //write base bug to stdout
      OLogger.justlog(OLogger.INFO, buff.toString());
      Bug[] bugsToFix = po.getBugsToFix();
      // An empty bug list fails the session with message OUI-67132. Restore runs only from the
      // second patch on.
      if (bugsToFix.length == 0) {
        if (OPatchEnv.isOPatchDebug()) {
          dBuff.setLength(0);
          dBuff.append("N-Apply: patch ").append(patchID).append(" has no basebug info.");
          OLogger.debug(dBuff);
        }
        String msg = OLogger.getString("OUI-67132");
        RuntimeException re = new RuntimeException(msg);
        // The patches before this one are in the home already: they are taken out again.
        if (i > 0) {
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc,
              mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements()));
        }
        throw re;
      }

      StringBuffer tBuf = new StringBuffer(OPatchEnv.getBufferSize());

      //this takes a little time. put in verbose mode.
      for (int nBugs = 0; nBugs < bugsToFix.length; nBugs++) {
        // One line per bug with its id and description, shown only in verbose output.
        Bug b = bugsToFix[nBugs];
        tBuf.append("   ").append(b.getBugID()).append(": ");
        tBuf.append(b.getDesc()).append('\n');
      }

      String msg = OLogger.getString("OUI-67216", new Object[]{po.getPatchID(),
                                                               tBuf.toString()});
      OLogger.verbose(OPatchSession.UTIL, new StringBuffer(msg));

      if (OPatchEnv.isOPatchDebug()) {
        buff.setLength(0);
        buff.append("calling ApplySession::process() ");
        buff.append(" with a PatchObject.");
        OLogger.debug(buff);
      }

      // Updating the session's patch list is best effort; a failure does not stop the apply.
      try {
        OPatchUtilHelper.createAndUpdatePatchList(oracleHomePath, mPo.getCookedPatchID(),
                                                  po, sessionName);
      }catch (Exception e) {
      }

      //create ApplySession
      ApplySession applySession = OPatchSession.APPLY;
      try {
        // Each patch is applied through the shared apply session, with an empty set as the last
        // argument. A denied reflective call becomes a RuntimeException with the permission
        // message.
        OPatchACL.processApply(new NApply(), applySession, patchLoc, oracleHomePath, po, new HashSet());
      } catch (IllegalAccessException e) { //thrown by Reflection if Permission denied
        buff.setLength(0);
        buff.append("NApply doesn't have permission to invoke ApplySession::process(). ");
        buff.append(e.getMessage());
        RuntimeException re = new RuntimeException(buff.toString(), e);
        re.setStackTrace(e.getStackTrace());
        throw re;
      } catch (RuntimeException e) { //including prereq check failure
        // A RuntimeException restores the home for the can-go patches. If restore fails it becomes
        // an Error; otherwise the original exception is rethrown. doRestore is already true at
        // this point.
        OLogger.warn("OUI-67124", new Object[]{e.getMessage()});
        if (doRestore) {
          buff.setLength(0);
          buff.append("Some patches have been processed --> treat as Error.");
          OLogger.debug(buff);
          boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
          if (!ok) {
            Error err = new Error(e.getMessage(), e);
            err.setStackTrace(e.getStackTrace());
            throw err;
          }
          throw e;
        }
        else { //doRestore not set, but need to notify user
          throw e;
        }
      } catch (Error e) { //something went wrong.
        // An Error also restores. A failed restore rethrows the Error; a good one turns it into a
        // RuntimeException with the same stack.
        OLogger.warn("OUI-67124", new Object[]{e.getMessage()});
        boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
        OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
        if (!ok) {
          throw e;
        }
        else { //ok -> restore is fine
          RuntimeException re = new RuntimeException(e.getMessage(), e);
          re.setStackTrace(e.getStackTrace());
          throw re;
        }
      } finally {
        // A one-second pause follows each patch, whether it succeeded or not.
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    }

    // The inventory is updated once for all final patches, after the loop, when OUI writes are
    // allowed. A failure is logged as severe and wrapped.
    if (Rules.OUIWrite_continue()) {
      try {
        rwServices.processPatches(apPatchObjects, false);
        rwServices.savePatchesToInventory();
      } catch (Exception e) {
        OLogger.justlog(OLogger.SEVERE, e.getMessage());
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    OLogger.log(OLogger.FINE, "\nDone applying all patches.\n");

    //call mPo.verify on each patch
    // verify if not two-phase patching
    if (!OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)) {

        // Verification runs only when the CAS feature is not supported. A RuntimeException from it
        // is warned and rethrown without restore; only an Error triggers restore.
        ApplySession applySession = OPatchSession.APPLY;
        try {
          OPatchACL.verifyApply(new NApply(), applySession, rwServices, oracleHomePath, apPatchObjects);
        } catch (IllegalAccessException e) { //thrown by Reflection if Permission denied
            buff.setLength(0);
            buff.append("NApply doesn't have permission to invoke ApplySession::process(). ");
            buff.append(e.getMessage());
            RuntimeException re = new RuntimeException(buff.toString(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
          } catch (RuntimeException e) { //including prereq check failure
        OLogger.warn("OUI-67124", new Object[]{e.getMessage()});
        throw e;
          } catch (Error e) { //something went wrong.
        OLogger.warn("OUI-67124", new Object[]{e.getMessage()});
            boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
            OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
            if (!ok) {
              throw e;
            } else { //ok -> restore is fine
              RuntimeException re = new RuntimeException(e.getMessage(), e);
              re.setStackTrace(e.getStackTrace());
              throw re;
            }
          }
     }

    // Consolidated make runs once for all final patches, outside APPLY_MAKE and the CAS flow. Any
    // Throwable restores the home with the one-argument restoreOH, then becomes an Error if
    // restore failed or a RuntimeException if it worked.
    if (!OPatchEnv.isApplyMake() && !OPatchEnv.isCASFlow()) {
      if (OPatchEnv.isOPatchDebug()) {
        dBuff.setLength(0);
        dBuff.append("N-Apply: Step 12, ");
        dBuff.append(" run all consolidated makes.");
        dBuff.append(" OPatch run this step only when user doesn't specify 'APPLY_MAKE' ");
        OLogger.debug(dBuff);
      }

      //create a merged patch object to invoke consolidated make
      try {

        PatchObject[] patchesTouched = new PatchObject[patchesMerged.size()];
        patchesMerged.toArray(patchesTouched);

        mPo.invokeConsolidatedMake(oracleHomePath, apPatchObjects);
      }
      catch (Throwable e) {
        boolean ok = mPo.restoreOH(oracleHomePath);
        OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
        if (!ok) {
          Error err = new Error(e.getMessage(), e);
          err.setStackTrace(e.getStackTrace());
          throw err;
        }
        RuntimeException re = new RuntimeException(e.getMessage(), e);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }

    // Consolidated library regeneration runs whatever the APPLY_MAKE and CAS settings are.
    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: Step 12.5, ");
      dBuff.append(" run all consolidated library regenerations.");
      dBuff.append(" OPatch run this step only when user doesn't specify 'APPLY_MAKE' ");
      OLogger.debug(dBuff);
    }

    //create a merged patch object to invoke consolidated regeneration
    mPo.invokeConsolidatedRLib(oracleHomePath, apPatchObjects);

    // With run-SQL on, the rollback SQL of the auto-rollback patches runs first, found through
    // each patch's backup directory. A null or empty path skips a patch. A failing script is
    // logged and warned, and the loop goes on.
    for (int i=0;i<arbPatchObjects.length && OPatchEnv.isRunSql() ;i++) {
       String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(
           oracleHomePath, arbPatchObjects[i].getCookedPatchID());
        PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath,
             originalPatchLoc, false, arbPatchObjects[i].getAllIncludedCopyActions(), arbPatchObjects[i].getPatchID());
       String rollbackSqlPath = rollbackSql.getSqlPath();
       if (rollbackSqlPath!= null  && !rollbackSqlPath.equals("")) {
         try {

            OLogger.println(OLogger.getString("OUI-67272",new Object[]{"auto-rollback",
                         rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
            OPatchSessionHelper.runSqlScript(rollbackSqlPath, arbPatchObjects[i].getPatchInventory().isSqlMigrate());
         } catch (RuntimeException e) {
           OLogger.printStackTrace(e);
           OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
           OLogger.warn(OLogger.getString("OUI-67273",new Object[]{"auto-rollback",
                         rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
         }
       }
    }

    // Apply SQL then runs from each final patch's location, with the same skip and warn rules.
    for (int i=0;i<apPatchObjects.length && OPatchEnv.isRunSql();i++) {
       String pLoc = apPatchObjects[i].getPatchLocation();
       PatchmdXml applySql = new PatchmdXml(oracleHomePath, pLoc, true, apPatchObjects[i].getAllIncludedCopyActions(), apPatchObjects[i].getPatchID());
       String applySqlPath = applySql.getSqlPath();
       if (applySqlPath!= null  && !applySqlPath.equals("")) {
         try {
           OLogger.println(OLogger.getString("OUI-67272",new Object[]{"apply",
                      applySqlPath, apPatchObjects[i].getPatchID()}));
           OPatchSessionHelper.runSqlScript(applySqlPath, apPatchObjects[i].getPatchInventory().isSqlMigrate());
         } catch (RuntimeException e) {
           OLogger.printStackTrace(e);
           OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
           OLogger.warn(OLogger.getString("OUI-67273",new Object[]{"apply",
                      applySqlPath, apPatchObjects[i].getPatchID()}));
         }
       }
    }

    // A failing custom script only warns, naming the SQL script file path.
    try {
        OPatchSession.runCustomScript();
    }
    catch (RuntimeException e) {
      OLogger.printStackTrace(e);
      OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
      OLogger.warn("OUI-67266", new Object[]{OPatchEnv.getSqlScriptFilePath()});
    }

    //remove sidfield of property file: patches/sql.txt
    if (OPatchEnv.isRunSql()) {
      // Rolled-back patches with SQL actions lose their SID entry in the SQL property file.
      for (int i=0;i<arbPatchObjects.length;i++) {
        if (arbPatchObjects[i].isSqlRelatedActions()) {
          OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath, arbPatchObjects[i].getCookedPatchID());
        }
      }
    }

    // The SID list keeps SIDs whose node is the local node or blank, comma-separated. dbNodes must
    // be at least as long as sidArray. Example: SIDs [a, b, c] on nodes [n1, n2, ""] with local n1
    // give "a," and then "a,c".
    String[] sidArray = OPatchEnv.getDBSIDs();
    String[] dbNodes = OPatchEnv.getDBNodes();
    String lNode = OPatchEnv.getLocalNode();
    StringBuffer sidValue = new StringBuffer(OPatchEnv.getBufferSize());

    for (int sidCount = 0;sidArray !=null && sidCount<sidArray.length;sidCount++) {
      if (dbNodes[sidCount].equals(lNode) || dbNodes[sidCount].equals("")) {
              sidValue.append(sidArray[sidCount]);
	if (sidCount!=sidArray.length -1)
		sidValue.append(",");
      }
    }

    // Cuts the comma left when every SID after a kept one was skipped. Example: SIDs [a, b] on
    // [n1, n2] with local n1 give "a," and then "a".
    if (sidValue.toString().endsWith(",")){
      String temp = sidValue.toString().substring(0,sidValue.toString().length()-1);
              sidValue.setLength(0);
      sidValue.append(temp);

    }

    // Each final patch gets a SQL property file entry: RUNSQL true with the SID list when run-SQL
    // is on and the patch has SQL actions, otherwise RUNSQL unknown.
    for (int i = 0; i < apPatchObjects.length; i++) {
       Properties prop = new Properties();
       if (OPatchEnv.isRunSql() && apPatchObjects[i].isSqlRelatedActions()) {
         prop.setProperty("RUNSQL", "true");
         prop.setProperty("SID", sidValue.toString());
       } else {
         prop.setProperty("RUNSQL", "unknown");
       }
       OPatchSessionHelper.setSqlPropertyToFile(prop, oracleHomePath, apPatchObjects[i].getCookedPatchID());
    }

    // Online bookkeeping: SIDs of rolled-back patches on the local node are removed first, then
    // every online final patch is recorded for the local node.
    Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
    OPatchSessionHelper.removeOnlineRollbackSids(onlineProp, arbPatchObjects, OPatchEnv.getLocalNode(), oracleHomePath);
    for (int i=0;i < apPatchObjects.length;i++) {
      if (apPatchObjects[i].isOnlinePatch()) {
        OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath,
                                                    OPatchEnv.getLocalNode(),
                                                    apPatchObjects[i].
                                                    getPatchID());
      }
    }
    if (Rules.SystemWrite_continue()) {
      // For a composite set, the active field is updated across the identical installed patches
      // found earlier. A failure restores the home, then rethrows or escalates to Error as in the
      // loop.
      if (data.isComposite()) {
        try {
          CompositePatchObject.updateActiveXMLField(data.getCompositeIdenticalPatches(),
                                                    oracleHomePath,
                                                    data.getActivePatch());
        }
        catch (RuntimeException e) {
          buff = new StringBuffer(
              "Some patches have been processed --> treat as Error.");
          OLogger.debug(buff);
          boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
          if (!ok) {
            Error err = new Error(e.getMessage(), e);
            err.setStackTrace(e.getStackTrace());
            throw err;
          }
          else { //restore ok
            //then throw orignal exception
            throw e;
          }
        }
      }
    }

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: Step 14, prompt for start-up");
      OLogger.debug(dBuff);
    }

    //start up
    mPo.promptForStartup(oracleHomePath, rwServices);
   
   // After the single startup prompt, the local flag goes back to its value from the start of the
   // method.
   try {
      OPatchACL.setLocal(new NApply(), isLocal);
    }
    catch (IllegalAccessException e) {
      // do nothing
    }

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: calling processRemote()");
      OLogger.debug(dBuff);
    }

    // Remote nodes are patched last, with the shutdown node selection and both patch lists.
    processRemote(oracleHomePath, selects, apPatchObjects, arbPatchObjects, mPo);

    // Cleanup, then lock release; the reports below run without the lock.
    OPatchSessionHelper.cleanup(oracleHomePath);
    OPatchSessionHelper.releaseInventory(rwServices);

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: process() done.");
      OLogger.debug(dBuff);
    }

    //For force conflict
    if (fc) {
      // Snapshot of installed patches after apply, for the force-conflict bug report.
      try {
        OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        data.setAfterPohs(OHOneOffs);
      } catch (Throwable e) {
        OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
        RuntimeException re = new RuntimeException(e.getMessage());
        re.setStackTrace(e.getStackTrace());
      }
    }

    // Applied patches are printed in every run that reaches here. The bug report follows only
    // under force conflict and outside report mode.
    PrintApplyReport pa = new PrintApplyReport(data);
    pa.printAppliedPatches(data);

    //For Force Conflict
    if (fc) {
      if (!OPatchEnv.isReport()) {
          pa.printBugsReport(data);
      }
    }

    OracleHomeConflictMap.printToInActivePatchMessage();

    // patchgen runs for each patch marked to become inactive, except in report mode or in CAS
    // phase one.
    if (!OPatchEnv.isReport() && (!OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {

        Map<String, String> autoInActivePatches = OracleHomeConflictMap.getInstance().getToInActivePatchMap();
        if (autoInActivePatches != null) {
            for (String patchId :autoInActivePatches.keySet()) {
                OPatchSession.runPatchgen(oracleHomePath, patchId, false, false);
            }
        }
    }

    // FA two-phase cached files are updated and cleaned unless this is a report. Both two-phase
    // flags are cleared either way.
    if (OPatchEnv.isFATwoPhase()) {
        if (!OPatchEnv.isReport()) {
            proc.updateCachedFiles(oracleHomePath);
            proc.cleanCachedFiles(oracleHomePath);
        }
        OPatchEnv.unsetHashMatch();
        OPatchEnv.unsetFATwoPhase();
    }

    OLogger.justlog(OLogger.INFO,"[OPSR-TIME] deleteInactivePatchesByDefault begins");
    // Inactive patches are deleted by default only outside report mode, and only for an OUI
    // version at or above the threshold that is23C_DB_or_later checks. The read services are
    // destroyed first.
    if (!OPatchEnv.isReport()) {
        if (OPatchEnv.isDeleteInactivePatchesByDefault()) {
            String ouiversion = OUIVersion.getOUIVersion();
            if (is23C_DB_or_later(ouiversion)) {
                IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
                readServices.destroy();
                InactivePatchesUtil ipu = new InactivePatchesUtil();
                ipu.deletePatches(false, false);
            }
        }
    }
    OLogger.justlog(OLogger.INFO,"[OPSR-TIME] deleteInactivePatchesByDefault ends");

    // The before and after lists were used by the reports above and are emptied in the returned
    // data.
    data.setBeforePohs(new OneOffEntry[0]);
    data.setAfterPohs(new OneOffEntry[0]);

    return data;
  }

  /**
   * The version needs at least five dot-separated numeric parts; its first five are compared one
   * by one with 12.2.0.9.0 and the first part that differs decides. Example: 12.2.0.9.0,
   * 12.2.1.0.0 and 12.2.0.9.0.1 pass, 12.2.0.8.1 fails at the fourth part, and 12.2.0 fails for
   * being short. A non-numeric part throws NumberFormatException.
   */
  private static boolean is23C_DB_or_later(String ouiversion){
     int[] oui23c = new int[]{12,2,0,9,0};
     StringTokenizer ouiStk = new StringTokenizer(ouiversion, ".");
     if(ouiStk.countTokens() < 5) {
        return false;
     }
     int i = 0;
     while(i < oui23c.length) {
        int currentDigit = Integer.parseInt(ouiStk.nextToken());
        if(currentDigit < oui23c[i]) {
           return false;
        }
        if(currentDigit > oui23c[i]) {
           return true;
        }
        i++;
     }
     return true;
  }

  /**
   * Applies only the patches in piList, reusing the NApplyData of an earlier full run from
   * OPatchEnv, or one prepared from piList. No validation, conflict, merge or backup step runs
   * here. The lock taken below is released on each normal return. piList must not be null, and the
   * data must hold a merged patch object.
   */
  public static NApplyData legacy_process_binary( String oracleHomePath, PatchObject[] piList)
      throws RuntimeException, Error {

    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    if (OPatchEnv.isOPatchDebug()) {
      buff.append("NApply::processBinary() on \"");
      buff.append(oracleHomePath);
      buff.append("\"");
      OLogger.debug(buff);
    }

    ProcessFileVersions proc = new ProcessFileVersions();
    OPatchEnv.setNApply(true);
    // Marks the session as apply and not rollback.
    OPatchEnv.setNRollback(false);
    boolean isLocal = OPatchEnv.isLocal();

    StringBuffer dBuff = new StringBuffer(OPatchEnv.getBufferSize());

    IIPMRWServices rwServices = OPatchSessionHelper.lockInventory(oracleHomePath);
    try {
    	// OCM validation and processing run before the data is loaded, with the same rules as the
    	// full run: OCMException stops, other OCM failures are ignored.
    	OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
    } catch (OCMException e) {
      throw e;
    }

    try {
      OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
    } catch (OCMException excep) {
        throw excep;
    } catch (Exception e) {
      // do nothing
    }

    // Data stored by process is preferred; without it, data is prepared from piList.
    NApplyData data = OPatchEnv.getNapplyData();
    if (data == null) {
        data = OPatchUtilHelper.prepareNApplyData(piList);
    }

    OneOffEntry[] patchesToApply = new OneOffEntry[0];
    PatchObject[] apPatchObjects = new PatchObject[0];

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: get a list of patches.");
      OLogger.debug(dBuff);
    }

    // The data's patch list is replaced by the entries built from piList.
    OneOffEntry[] inPatch = new OneOffEntry[piList.length];
    for(int i = 0; i < piList.length; i++){
      inPatch[i] = piList[i].toOneOffEntry(oracleHomePath);
    }
    patchesToApply = inPatch;
    data.setPatchesToApply(patchesToApply);

    boolean fc = OPatchEnv.isForceConflict();
    if (fc) {
        try {
            OneOffEntry[] OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
            data.setBeforePohs(OHOneOffs);
          } catch (Throwable e) {
            OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
          }
    }

    RacProcessor.MinDowntimeNodeSelection selects = null;
    // The merged patch object, final lists and auto-rollback lists all come from the reused data.
    MergedPatchObject mPo = data.getMpo();
    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: step 8, prompt for shutdown ");
      OLogger.debug(dBuff);
    }
    try {
      selects = mPo.promptForShutdown(oracleHomePath, rwServices);
    }
    catch (ExitOPatchException e) {
      buff.setLength(0);
      buff.append("UtilSession: NApply exits on user's request.");
      OLogger.println(buff.toString());
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }

    OLogger.println(OLogger.getString("OUI-67912"));

    try {
      OPatchACL.setLocal(new NApply(), true);
    }
    catch (IllegalAccessException e) {
      // do nothing
    }

    String psLoc = OPatchUtilHelper.getUtilSessionPatchStorageLocation(
        oracleHomePath, data.getMpo().getCookedPatchID());

    if (OPatchEnv.isOPatchDebug()) {

      buff.setLength(0);
      buff.append("\nNApply: begins applying each patch...");
      OLogger.debug(buff);
    }
    boolean doRestore = false;

    // Only patches in both piList and the data's final list are applied, in piList order, compared
    // with equals. Example: piList [A, B, C] and final [B, C, D] give [B, C]. No overlap releases
    // the lock and returns.
    PatchObject[] apPatchObjects_total = data.getApPatchObjects();
    List<PatchObject> applyPatchList_total = new ArrayList<PatchObject>(Arrays.asList(apPatchObjects_total));
    List<PatchObject> applyPatchList = new ArrayList<PatchObject>(Arrays.asList(piList));
    applyPatchList.retainAll(applyPatchList_total);
    apPatchObjects = applyPatchList.toArray(new PatchObject[applyPatchList.size()]);
    if(apPatchObjects.length == 0) {
      OPatchSessionHelper.releaseInventory(rwServices);
      return data;
    }

    String msg = "";

    dBuff = new StringBuffer("N-Apply: Step 11, apply each patch ");
    OLogger.debug(dBuff);

    // Unlike the full run, doRestore turns true only from the second patch. A failure in the first
    // patch is therefore rethrown without restoring the home.
    for (int i = 0; i < apPatchObjects.length; i++) {
      if (i > 0) {
        doRestore = true;
      }
      PatchObject po = apPatchObjects[i];
      String patchID = po.getPatchID();
      String patchLoc = po.getPatchLocation();

      po.disableFuserCheck();
      po.disablePromptForShutdown();
      po.disablePromptForStartup();
      po.disableRestoreFileCreation();
      po.disableSystemCommandCheck();

      if (OPatchEnv.isOPatchDebug()) {
        buff.setLength(0);
        buff.append("\nUser specify system property APPLY_MAKE, ");
        buff.append("OPatch won't disableMakeAction or disableRenerateLibrary ");
        buff.append("for NApply.\n");
        OLogger.debug(buff);
      }

      if ( ! OPatchEnv.isApplyMake() ) { //don't do inside of applySession
        po.disableMakeAction();
        po.disableRegenerateLibrary();
      }

      if(OPatchEnv.isCASFlow()) {
        po.disablePrePostInit();
        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
          buff.append("N-Apply: Disable all pre/post/init of patch if CAS is enabled. ");
          OLogger.debug(buff);
        }
      }

      buff.setLength(0);
      buff.append("\nApplying patch ").append(patchID).append("...\n");


      //write base bug to stdout
      OLogger.justlog(OLogger.INFO, buff.toString());

      Bug[] bugsToFix = po.getBugsToFix();
      if (bugsToFix.length == 0) {
        if (OPatchEnv.isOPatchDebug()) {
          dBuff.setLength(0);
          dBuff.append("N-Apply: patch ").append(patchID).append(" has no basebug info.");
          OLogger.debug(dBuff);
        }
        msg = OLogger.getString("OUI-67132");
        RuntimeException re = new RuntimeException(msg);
        // The patches before this one are in the home already: they are taken out again.
        if (doRestore) {
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc,
              mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements()));
        }
        throw re;
      }

      StringBuffer tBuf = new StringBuffer(OPatchEnv.getBufferSize());

      //this takes a little time. put in verbose mode.
      for (int nBugs = 0; nBugs < bugsToFix.length; nBugs++) {
        Bug b = bugsToFix[nBugs];
        tBuf.append("   ").append(b.getBugID()).append(": ");
        tBuf.append(b.getDesc()).append('\n');
      }

      msg = OLogger.getString("OUI-67216", new Object[] {po.getPatchID(), tBuf.toString()});
      OLogger.verbose(OPatchSession.UTIL, new StringBuffer(msg));

      if (OPatchEnv.isOPatchDebug()) {
        buff.setLength(0);
        buff.append("calling ApplySession::process() ");
        buff.append(" with a PatchObject.");
        OLogger.debug(buff);
      }

      try {
        OPatchUtilHelper.createAndUpdatePatchList(oracleHomePath, mPo.getCookedPatchID(),
                                                  po, sessionName);
      }catch (Exception e) {
      }

      //create ApplySession
      ApplySession applySession = OPatchSession.APPLY;
      try {

        OPatchACL.processApply(new NApply(), applySession, patchLoc, oracleHomePath, po, new HashSet());
      }
      catch (IllegalAccessException e) { //thrown by Reflection if Permission denied
        buff.setLength(0);
        buff.append("NApply doesn't have permission to invoke ApplySession::process(). ");
        buff.append(e.getMessage());
        RuntimeException re = new RuntimeException(buff.toString(), e);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
      catch (RuntimeException e) { //including prereq check failure
          OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
        if (doRestore) {
          if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Some patches have been processed --> treat as Error.");
            OLogger.debug(buff);
          }
          boolean ok = mPo.restoreOH(oracleHomePath,
                                     data.getCanGoPatches().getAllElements());
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
          if (!ok) {
            Error err = new Error(e.getMessage(), e);
            err.setStackTrace(e.getStackTrace());
            throw err;
          }
          throw e;
        }
        else { //doRestore not set, but need to notify user
          throw e;
        }
      }
      catch (Error e) { //something went wrong.
        OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
        boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
        OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

        if (!ok) {
          throw e;
        }
        else { //ok -> restore is fine
          RuntimeException re = new RuntimeException(e.getMessage(), e);
          re.setStackTrace(e.getStackTrace());
          throw re;
        }
      }
      finally {
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
        }
      }
    } // end of applypatches

    if (Rules.OUIWrite_continue()) {
      try {
        rwServices.processPatches(apPatchObjects, false);
        rwServices.savePatchesToInventory();
      }
      catch (Exception e) {
        OLogger.justlog(OLogger.SEVERE, e.getMessage());
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    OLogger.log(OLogger.FINE, "\nDone applying all patches.\n");

    //call mPo.verify on each patch
    ApplySession applySession = OPatchSession.APPLY;
    // Verification here runs without the CAS feature check of the full run, with the same
    // exception rules.
    try {
      OPatchACL.verifyApply(new NApply(), applySession, rwServices, oracleHomePath, apPatchObjects);

    }
    catch (IllegalAccessException e) { //thrown by Reflection if Permission denied
      buff.setLength(0);
      buff.append("NApply doesn't have permission to invoke ApplySession::process(). ");
      buff.append(e.getMessage());
      RuntimeException re = new RuntimeException(buff.toString(), e);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
    catch (RuntimeException e) { //including prereq check failure
        OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
      throw e;
    }
    catch (Error e) { //something went wrong.
        OLogger.warn("OUI-67124", new Object[] {e.getMessage()});
      boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
      OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);

      if (!ok) {
        throw e;
      }
      else { //restore ok
        //then throw orignal exception
        RuntimeException re = new RuntimeException(e.getMessage(), e);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }

    // run all consolidated library regenerations.
    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: Step 12.5, ");
      dBuff.append(" run all consolidated library regenerations.");
      dBuff.append(" OPatch run this step only when user doesn't specify 'APPLY_MAKE' ");
      OLogger.debug(dBuff);
    }
    // No consolidated make step runs in this path, only library regeneration.
    mPo.invokeConsolidatedRLib(oracleHomePath, apPatchObjects);

    // Auto-rollback patches come from the reused data, for SQL, property files and remote
    // rollback.
    PatchObject[] arbPatchObjects = data.getArbPatchObjects();

    for (int i=0;i<arbPatchObjects.length && OPatchEnv.isRunSql() ;i++) {
       String originalPatchLoc = OPatchEnv.getPatchBackupDirectoryPath(
           oracleHomePath, arbPatchObjects[i].getCookedPatchID());
        PatchmdXml rollbackSql = new PatchmdXml(oracleHomePath,
             originalPatchLoc, false, arbPatchObjects[i].getAllIncludedCopyActions(), arbPatchObjects[i].getPatchID());
       String rollbackSqlPath = rollbackSql.getSqlPath();
       if (rollbackSqlPath!= null  && !rollbackSqlPath.equals("")) {
         try {

            OLogger.println(OLogger.getString("OUI-67272",new Object[]{"auto-rollback",
                         rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
            OPatchSessionHelper.runSqlScript(rollbackSqlPath, arbPatchObjects[i].getPatchInventory().isSqlMigrate());
         } catch (RuntimeException e) {
           OLogger.printStackTrace(e);
           OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
           OLogger.warn(OLogger.getString("OUI-67273",new Object[]{"auto-rollback",
                         rollbackSqlPath, arbPatchObjects[i].getPatchID()}));
         }
       }
    }

    for (int i=0;i<apPatchObjects.length && OPatchEnv.isRunSql();i++) {
       String pLoc = apPatchObjects[i].getPatchLocation();
       PatchmdXml applySql = new PatchmdXml(oracleHomePath, pLoc, true, apPatchObjects[i].getAllIncludedCopyActions(), apPatchObjects[i].getPatchID());
       String applySqlPath = applySql.getSqlPath();
       if (applySqlPath!= null  && !applySqlPath.equals("")) {
         try {
           OLogger.println(OLogger.getString("OUI-67272",new Object[]{"apply",
                      applySqlPath, apPatchObjects[i].getPatchID()}));
           OPatchSessionHelper.runSqlScript(applySqlPath, apPatchObjects[i].getPatchInventory().isSqlMigrate());
         } catch (RuntimeException e) {
           OLogger.printStackTrace(e);
           OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
           OLogger.warn(OLogger.getString("OUI-67273",new Object[]{"apply",
                      applySqlPath, apPatchObjects[i].getPatchID()}));
         }
       }
    }

    try {
        OPatchSession.runCustomScript();
    }
    catch (RuntimeException e) {
      OLogger.printStackTrace(e);
      OLogger.printlnOnLog(OLogger.INFO, e.getMessage());
      OLogger.warn("OUI-67266", new Object[]{OPatchEnv.getSqlScriptFilePath()});
    }

    //remove sidfield of property file: patches/sql.txt
    if (OPatchEnv.isRunSql()) {
      for (int i=0;i<arbPatchObjects.length;i++) {
        if (arbPatchObjects[i].isSqlRelatedActions()) {
          OPatchSessionHelper.removeSidFromSqlPropertyFile(oracleHomePath, arbPatchObjects[i].getCookedPatchID());
        }
      }
    }

    // Same SID list rules as in the full run, with the trimmed text put into a new buffer.
    String[] sidArray = OPatchEnv.getDBSIDs();
    String[] dbNodes = OPatchEnv.getDBNodes();
    String lNode = OPatchEnv.getLocalNode();
    StringBuffer sidValue = new StringBuffer("");

    for (int sidCount = 0;sidArray !=null && sidCount<sidArray.length;sidCount++) {
      if (dbNodes[sidCount].equals(lNode) || dbNodes[sidCount].equals("")) {
              sidValue.append(sidArray[sidCount]);
	          if (sidCount!=sidArray.length -1)
		               sidValue.append(",");
      }
    }

    if (sidValue.toString().endsWith(",")){
      String temp = sidValue.toString().substring(0,sidValue.toString().length()-1);
              sidValue = new StringBuffer(temp);
    }

    for (int i = 0; i < apPatchObjects.length; i++) {
       Properties prop = new Properties();
       if (OPatchEnv.isRunSql() && apPatchObjects[i].isSqlRelatedActions()) {
         prop.setProperty("RUNSQL", "true");
         prop.setProperty("SID", sidValue.toString());
       } else {
         prop.setProperty("RUNSQL", "unknown");
       }
       OPatchSessionHelper.setSqlPropertyToFile(prop, oracleHomePath, apPatchObjects[i].getCookedPatchID());
    }

    Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath);
    OPatchSessionHelper.removeOnlineRollbackSids(onlineProp, arbPatchObjects, OPatchEnv.getLocalNode(), oracleHomePath);
    for (int i=0;i < apPatchObjects.length;i++) {
      if (apPatchObjects[i].isOnlinePatch()) {
        OPatchSessionHelper.setOnlinePropertyToFile(oracleHomePath,
                                                    OPatchEnv.getLocalNode(),
                                                    apPatchObjects[i].
                                                    getPatchID());
      }
    }
    if (Rules.SystemWrite_continue()) {
      if (data.isComposite()) {
        try {
          CompositePatchObject.updateActiveXMLField(data.getCompositeIdenticalPatches(),
                                                    oracleHomePath,
                                                    data.getActivePatch());
        }
        catch (RuntimeException e) {
          if (OPatchEnv.isOPatchDebug()) {
            buff.setLength(0);
            buff.append("Some patches have been processed --> treat as Error.");
            OLogger.debug(buff);
          }
          boolean ok = mPo.restoreOH(oracleHomePath, data.getCanGoPatches().getAllElements());
          OPatchUtilHelper.warnRestoreMessage(sessionName, psLoc, ok);
          if (!ok) {
            Error err = new Error(e.getMessage(), e);
            err.setStackTrace(e.getStackTrace());
            throw err;
          }
          else { //restore ok
            //then throw orignal exception
            throw e;
          }
        }
      }
    }

    dBuff = new StringBuffer("N-Apply: Step 14, prompt for start-up");
    OLogger.debug(dBuff);

    //start up
    mPo.promptForStartup(oracleHomePath, rwServices);

    try {
      OPatchACL.setLocal(new NApply(), isLocal);
    }catch (IllegalAccessException e) {
      // do nothing
    }

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: calling processRemote()");
      OLogger.debug(dBuff);
    }
    processRemote(oracleHomePath, selects, apPatchObjects, arbPatchObjects, mPo);

    OPatchSessionHelper.cleanup(oracleHomePath);
    OPatchSessionHelper.releaseInventory(rwServices);

    if (OPatchEnv.isOPatchDebug()) {
      dBuff.setLength(0);
      dBuff.append("N-Apply: process() done.");
      OLogger.debug(dBuff);
    }

    //For force conflict
    if (fc) {
      try {
        OneOffEntry[] OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        data.setAfterPohs(OHOneOffs);
      } catch (Throwable e) {
        OLogger.debug(new StringBuffer("Converting Throwable to RuntimeException"));
        RuntimeException re = new RuntimeException(e.getMessage());
        re.setStackTrace(e.getStackTrace());
      }
    }

    //Set applyPatches to ones requested by user
    OneOffEntry[] apOneOffsTotal = data.getApOneOffs();
    // For the report, the data's apply one-offs are narrowed to the requested patches. Example:
    // total [B, C, D] and piList [B, C] print [B, C]. The full list is put back after the report,
    // so data stays whole for later calls.
    List<OneOffEntry> apOneOffsTotalList = new ArrayList<OneOffEntry>(Arrays.asList(apOneOffsTotal));
    List<OneOffEntry> incomingOneOffList = new ArrayList<OneOffEntry>(piList.length);
    for(int piIndex = 0; piIndex <piList.length; piIndex++) {
        incomingOneOffList.add(piList[piIndex].toOneOffEntry(oracleHomePath));
    }
    incomingOneOffList.retainAll(apOneOffsTotalList);
    data.setApOneOffs(incomingOneOffList.toArray(new OneOffEntry[incomingOneOffList.size()]));

    PrintApplyReport pa = new PrintApplyReport(data);

    pa.printAppliedPatches(data);

    //For Force Conflict
    if (fc) {
      if (!OPatchEnv.isReport()) {
          pa.printBugsReport(data);
      }
    }

    OracleHomeConflictMap.printToInActivePatchMessage();

    if (!OPatchEnv.isReport() && (!OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {

        Map<String, String> autoInActivePatches = OracleHomeConflictMap.getInstance().getToInActivePatchMap();
        if (autoInActivePatches != null) {
            for (String patchId :autoInActivePatches.keySet()) {
                OPatchSession.runPatchgen(oracleHomePath, patchId, false, false);
            }
        }
    }

    //Reset apply patches to original list of all patches to be applied to OH
    data.setApOneOffs(apOneOffsTotal);

    if (OPatchEnv.isFATwoPhase()) {
        if (!OPatchEnv.isReport()) {
            proc.updateCachedFiles(oracleHomePath);
            proc.cleanCachedFiles(oracleHomePath);
        }
        OPatchEnv.unsetHashMatch();
        OPatchEnv.unsetFATwoPhase();
    }

    return data;
  }


  /**
   * processRemote() does the following:
   * (1) check if it's a real RAC. If so, continue; otherwise, do nothing;
   * (2) get out the propagation files.
   * (3) call RacProcessor.patchRemoteNodes() to push the files to remote nodes
   *     and start patch process on remote nodes.
   * @param oracleHomePath  ORACLE_HOME
   *                        the local ORACLE_HOME
   * @param selects    Nodes   (MinDowntimeNodeSelection)
   *                  the selected remote nodes
   * @param applyPatchObjects  PatchObject[]
   *                 objects to be applied
   * @param autoRolledBackPatchObjects  PatchObject[]
   *                 objects to be rollbacked
   * @param mPo   MergedPatchObject
   *              merged object of the patches to be applied
   * @exception RuntimeException
   */
  protected static void processRemote( String oracleHomePath,
                                       RacProcessor.MinDowntimeNodeSelection selects,
                                       PatchObject[] applyPatchObjects,
                                       PatchObject[] autoRolledBackPatchObjects,
                                       MergedPatchObject mPo) throws
      RuntimeException {

    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    if (OPatchEnv.isOPatchDebug()) {
      buff.append("NApply::processRemote()");
      OLogger.debug(buff);
    }

    // RAC libraries are loaded before the RAC type is read.
    OPatchSessionHelper.loadRACRelatedLibFile();

    Rac.RacType racType = null;

    // Auto-rollback decides whether the rollback file lists are looked up below.
    boolean autoRollBack = OPatchUtilHelper.isAutoRollbackNeeded();
    String cookedPatchID = mPo.getCookedPatchID();
    IIPMReadServices readServices = null;
    try {
      readServices = PrereqSession.getReadServices(oracleHomePath);
      Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
      // An unloaded inventory stops remote processing with a RuntimeException.
      if (!readServices.isInventoryLoaded()) {
        if (OPatchEnv.isOPatchDebug()) {
          buff.append(" needs a non-null Inventory and patchObject");
          OLogger.debug(buff);
        }
        throw new RuntimeException(buff.toString());
      }
      else { //not NULL, get RAC Type
        // With OUI read access the RAC type is built from the inventory; otherwise it is built
        // without one.
        if (Rules.OUIRead_continue()) {
          racType = rac.getInstance(readServices, true);
        }
        else { //not Read
          racType = rac.getInstance(null);
        }
      }

      // With nothing to propagate and nothing to run remotely, remote processing ends here without
      // patching any node.
      if (!rac.shouldPropagate(racType) && !rac.shouldRemoteRun(racType)) {
        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
          buff.append(" not a RAC system, no-op for NApply::processRemote()");
          OLogger.debug(buff);
        }
        return;
      }
      else {
        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
          buff.append("NApply::processRemote() will apply the patch on the" +
                      " following nodes: ");
        }
      }

      //need to apply the patch on remote nodes.
      //Get out and check the node info
      String localNode = racType.getLocalNode();
      String[] remoteNodes = racType.getRemoteNodes();

      //generate the RAC files
      try {
        // RAC file lists for the final patches are generated under the cooked patch ID before they
        // are read back below.
        OPatchUtilHelper.generateRacFiles(oracleHomePath, applyPatchObjects, cookedPatchID, sessionName);
      } catch (IOException e) {
        RuntimeException re = new RuntimeException(e.getMessage(), e);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }

      if (OPatchEnv.isOPatchDebug()) {
        if (remoteNodes != null) {
          for (int i = 0; i < remoteNodes.length; i++) {
            String node = remoteNodes[i];
            buff.append(" (node ").append(node).append(")");
          }
        }
        buff.append(".  RAC mode is: ").append(racType.getDetail());
      }

      // The patch order depends on the RAC type and on the local, rolling, minimum-downtime,
      // all-node and silent settings.
      boolean local = OPatchEnv.isLocal();
      boolean minDT = OPatchEnv.isMinDowntime();
      boolean allNode = OPatchEnv.isAllNode();

      boolean rolling = mPo.isRolling();
      boolean shutdown = mPo.isShutdown();
      boolean silent = OPatchEnv.isSilent();

      Rules.RacPatchOrder order =
      Rules.getRacPatchOrder(racType, local, rolling, minDT, allNode, silent);
      if (OPatchEnv.isOPatchDebug()) {
        buff.append(".  Applying order is: ");
        buff.append(order.toString());
        OLogger.debug(buff);
      }

      try {
        //read out the rac file lists
        //all the files are in the patches sub directory.
        //if a file doesn't exist, use null.
        String FP = null;
        String DP = null;
        String FR = null;
        String DR = null;
        String MP = null;
        String RC = null;
        String patchStorageRac = "";
        // If the RAC directory is missing and creation of RAC files is off, a message is printed
        // and remote nodes are left unpatched, without an error.
        try {
          //if the directory doesn't exist and no RAC files are to be created, stop here.
          patchStorageRac = OPatchEnv.getPatchStorageRacDirectoryPath(oracleHomePath,
              cookedPatchID);
          boolean createRacFile = OPatchEnv.isCreateRacFile();
          Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorageRac);
          if (!createRacFile && !Files.exists(f)) {
            buff.setLength(0);
            buff.append(
                "NApply::processRemote() was not able to locate the ");
            buff.append(
                "directory containing listed files/dirs to be propagated/removed on remote nodes.  ");
            buff.append(
                "Moreover, since users request that no RAC listed files be generated, ");
            buff.append(
                "OPatch cannot go on patching remote nodes.  ");
            OLogger.println(buff.toString());
            return;
          }
          // Final names of the file lists. The rollback lists FR and DR are looked up only with
          // auto-rollback, and a null name is left out of the report.
          RacFileCreator.checkPsRac(patchStorageRac);
          FP = RacFileCreator.getFPFinalName(patchStorageRac);
          DP = RacFileCreator.getDPFinalName(patchStorageRac);
          RC = RacFileCreator.getRCFinalName(patchStorageRac);
          if (autoRollBack) {
            FR = RacFileCreator.getFRFinalName(patchStorageRac);
            DR = RacFileCreator.getDRFinalName(patchStorageRac);
          }
          MP = RacFileCreator.getMPFinalName(patchStorageRac);
        } catch (IOException e) {
          RuntimeException re = new RuntimeException(e.getMessage(), e);
          re.setStackTrace(e.getStackTrace());
          throw re;
        }

        StringBuffer report = new StringBuffer(OPatchEnv.getBufferSize());
        report.append("OPatch will use the following files to"
            + " patch remote nodes:\n");
        if (FP != null) {
          report.append("   \"").append(FP).append("\"\n");
        }
        if (RC != null) {
          report.append("   \"").append(RC).append("\"\n");
        }
        if (DP != null) {
          report.append("   \"").append(DP).append("\"\n");
        }
        if (FR != null) {
          report.append("   \"").append(FR).append("\"\n");
        }
        if (DR != null) {
          report.append("   \"").append(DR).append("\"\n");
        }
        if (MP != null) {
          report.append("   \"").append(MP).append("\"\n");
        }
        OLogger.log(OLogger.FINE, report.toString());

        boolean apply = true;
        boolean rollback = false;
        // Remote nodes run an apply, not a rollback, with the same shutdown message and patch
        // lists as the local run.
        RacProcessor.patchRemoteNodes(oracleHomePath,
                                      remoteNodes, order,
                                      FP, DP, FR, DR, MP, RC,
                                      shutdown, sessionName,
                                      selects, apply, rollback,
                                      autoRollBack, patchStorageRac,
                                      mPo.getShutdownMsg(),
                                      applyPatchObjects, autoRolledBackPatchObjects,
                                      localNode, rac.shouldPropagate(racType), rac.shouldRemoteRun(racType));
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (Error e) {
        throw e;
      }
    }catch (Throwable t) {
      // Every failure in this method, including a RuntimeException or Error rethrown above, is
      // printed and wrapped in a new RuntimeException that keeps the cause and the original stack.
      t.printStackTrace();
      RuntimeException e = new RuntimeException(t.getMessage(), t);
      e.setStackTrace(t.getStackTrace());
      throw e;
    }
  }

  /**
   * Runs the apply prereqs in a fixed order and throws PrereqFailedException at the first one that
   * reports NOT_EXECUTED or FAILED. Each check is gated by the inventory rules, and report mode
   * runs them regardless. apOneOffs and apPatchObjects must be index-aligned, with at least as
   * many objects as one-offs.
   */
  private static void runPrereqs( String oracleHomePath,
                                  OneOffEntry[] apOneOffs,
                                  PatchObject[] apPatchObjects,
                                  String[] apPatchLocs) throws
      PrereqFailedException {
    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
    boolean runPrereq = true;

    // Space needed by all patches is checked first, when system writes are allowed.
    runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
    if (runPrereq) {
        PrereqResult sysSpaceRes = PrereqAPI.checkSystemSpace(oracleHomePath, apOneOffs, apPatchLocs);
        if (sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
            sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
          buff.append("\nPre-requiste \"CheckSystemSpace\" failed.");
          buff.append(sysSpaceRes.toString());
          OLogger.println(buff.toString());
          throw new PrereqFailedException("Prereq checkSystemSpace failed.");
        }
        else {
          OLogger.log(OLogger.FINE, "Enough system space is available.");
        }
    }

    // check checkOPatchCompatibleAgainstOH if DBHome but not allowed when CAS is enabled
    if (OPatchEnv.isDBHome(oracleHomePath) && !OPatchEnv.isCASFlow() && !OPatchEnv.isNextGenHome()) {
        // OPatch compatibility is checked only for a DB home outside the CAS flow that is not
        // next-gen. SKIP counts as passed, with its own log line.
        runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
        if (runPrereq) {
            PrereqResult opatchCompatible =
              PrereqAPI.checkOPatchCompatibleAgainstOH(oracleHomePath, Arrays.asList(apPatchObjects));
            if (opatchCompatible.getResult() ==
                  PrereqResult.ExecuteStatus.NOT_EXECUTED ||
                opatchCompatible.getResult() ==
                  PrereqResult.ExecuteStatus.FAILED) {
              buff.setLength(0);
              buff.append("\nPre-requiste \"checkOPatchCompatibleAgainstOH\" failed.");
              buff.append(opatchCompatible.toString());
              OLogger.printlnOnLog(buff.toString());
              throw new PrereqFailedException("Prereq checkOPatchCompatibleAgainstOH failed.");
            }
            else {
                if (opatchCompatible.getResult() == PrereqResult.ExecuteStatus.SKIP) {
                    OLogger.printlnOnLog("ApplyPrereq : checkOPatchCompatibleAgainstOH SKIPPED");
                } else {
                     OLogger.printlnOnLog("NApply : OPatch is Compatible");
                }
            }
        }
    }

    //user has OUI access? if not, don't run the prereq.
    runPrereq = Rules.OUIRead_continue() || OPatchEnv.isReport();
    // Platform applicability needs only OUI read access.
    if (runPrereq) {
      PrereqResult platRes = PrereqAPI.checkPatchApplicableOnCurrentPlatform(
          oracleHomePath, apPatchObjects);
      if (platRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
          platRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
        buff.setLength(0);
        buff.append("\nPre-requiste \"CheckPatchApplicableOnCurrentPlatform\" failed.");
        buff.append(platRes.toString());
        OLogger.println(buff.toString());
        throw new PrereqFailedException(
                "Prereq checkPatchApplicableOnCurrentPlatform failed.");
      }
      else {
        OLogger.log(OLogger.FINE,
                    "All the given patches are applicable on the current platform.");
      }
    }

    //do the step 7 of Napply design
    runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
    if (runPrereq) {
      // System commands are checked per patch, against the executables the patch needs in this
      // home.
      for (int i = 0; i < apOneOffs.length; i++) {
        PatchObject po = apPatchObjects[i];
        String patchID = po.getPatchID();

        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
          buff.append("checkSystemCommandAvailable for patch ");
          buff.append(patchID);
          OLogger.debug(buff);
        }

        String[] executables = po.getExecutables(oracleHomePath);
        PrereqResult sysCmdRes =
            PrereqAPI.checkSystemCommandAvailable(oracleHomePath, apOneOffs[i],
                                                  executables);
        if (sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
            || sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
          buff.setLength(0);
          buff.append("\nPre-requiste \"CheckSystemCommandAvailable\" failed ");
          buff.append(" on patch ").append(patchID);
          buff.append(sysCmdRes.toString());
          OLogger.println(buff.toString());
          throw new PrereqFailedException(
                  "Prereq checkSystemCommandAvailable failed.");
        }
        else {
          OLogger.log(OLogger.FINE, "All the required system commands are present.");
        }
      } //for
    } //runPrereq

    runPrereq = Rules.SystemWrite_continue() || OPatchEnv.isReport();
    if (runPrereq) {
      // Active files and executables are checked per patch; the first patch that fails stops the
      // check.
      for (int i = 0; i < apPatchObjects.length; i++) {
        PatchObject po = apPatchObjects[i];
        String patchID = po.getPatchID();

        if (OPatchEnv.isOPatchDebug()) {
          buff.setLength(0);
          buff.append("checkActiveFilesAndExecutables for patch ");
          buff.append(patchID);
          OLogger.debug(buff);
        }

        PrereqResult activeFilesRes =
            PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, po);
        if (activeFilesRes.getResult() ==
            PrereqResult.ExecuteStatus.NOT_EXECUTED ||
            activeFilesRes.getResult() ==
            PrereqResult.ExecuteStatus.FAILED) { //failed
          buff.setLength(0);
          buff.append("\nPre-requiste \"CheckActiveFilesAndExecutables\" failed ");
          buff.append("on patch ").append(patchID).append(", ");
          buff.append(activeFilesRes.toString());
          OLogger.println(buff.toString());
          throw new PrereqFailedException(
                  "Prereq checkActiveFilesAndExecutables failed.");
        }
        else { //passed
          OLogger.log(OLogger.FINE, "None of the executables are active.");
        }
      } //for
    } //runPrereq

    //check patches are applicable
    runPrereq = (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) ||
        OPatchEnv.isReport();
    // Applicability, ignoring missing optional components, needs both read and write access unless
    // in report mode.
    if (runPrereq) {

      PrereqResult applicableRes = PrereqAPI.checkApplicableIgnoreMissingOptionalComp(oracleHomePath,
 apPatchObjects);

      if (applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
          applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
        buff.setLength(0);
        buff.append("\nPre-requiste \"CheckApplicable\" failed.");
        buff.append(applicableRes.toString());
        OLogger.println(buff.toString());
        throw new PrereqFailedException("Prereq checkApplicable failed.");
      }
      else {
        OLogger.log(OLogger.FINE, "All the actions of the given patches are applicable.");
      }
    }
    return;
  }

  /**
   * True when any auto-rollback patch ID is also among the not-needed IDs. Example: not-needed [1,
   * 2] and rollback [3, 2] give true. An empty array on either side gives false; neither may be
   * null.
   */
  protected static boolean shouldConsiderNoBugSuperSet(OneOffEntry[] notNeededOneOffs,
                                                     OneOffEntry[] autoRollbackOneOffs) {

    for (int i = 0; i < autoRollbackOneOffs.length; i++) {
      String autoRollbackID = autoRollbackOneOffs[i].getID();
      for (int j = 0; j < notNeededOneOffs.length; j++) {
        if (autoRollbackID.equals(notNeededOneOffs[j].getID())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Modifies and returns current itself; other is left unchanged.
   */
  private static ArrayList intersect(ArrayList other, ArrayList current) {
    // Example: other [1, 2] and current [2, 3] leave current as [2].
    current.retainAll(other);
    return current;
  }

  /**
   * Builds message lines for patches that are bug supersets of installed patches that are both not
   * needed and to be rolled back, plus one line per same-patch superset. Null arrays from the
   * matrix count as empty.
   */
  protected static String getMsgForNoBugSuperSet(String oracleHomePath, ConflictMatrixOutput cOutput,
          OneOffEntry[] samePatchSuperset) {
      OneOffEntry[] notNeededOneOffs = cOutput.getListOfPatchesNotNeeded();
      OneOffEntry[] autoRollbackOneOffs =
          cOutput.getListOfPatchesThatNeedToBeRollback();

      // Collects IDs that are both to be rolled back and not needed; an ID matching several
      // entries is added once per match.
      ArrayList ohOneOffs = new ArrayList();
      for (int i = 0
           ; (autoRollbackOneOffs != null) && (i < autoRollbackOneOffs.length)
           ; i++) {
        String autoRollbackID = autoRollbackOneOffs[i].getID();
        for (int j = 0
             ; (notNeededOneOffs != null) && (j < notNeededOneOffs.length)
             ; j++) {
          if (autoRollbackID.equals(notNeededOneOffs[j].getID())) {
            ohOneOffs.add(autoRollbackID);
          }
        }
      }

      int rowLength = cOutput.getRowLength();
      int colLength = cOutput.getColumnLength();
      ConflictMatrixOutput.ConflictType outputType;

      StringBuffer msg = new StringBuffer(OPatchEnv.getBufferSize());
      // Each matrix row names its patch at index 0, and rows whose own patch is in that set are
      // skipped. Other rows collect, space-separated, the column patches in the set marked
      // BUG_SUPERSET. Example: row 5 with columns 3 (BUG_SUPERSET, in set) and 4 (other type)
      // gives one OUI-67078 line for 5 with "3 ".
      for (int i = 0; i < rowLength; i++) {
        String superSetID = cOutput.getRowPatchID(i, 0);
        boolean success = false;
        if (!ohOneOffs.contains(superSetID)) {
          StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
          for (int j = 0; j < colLength; j++) {
            String subSetID = cOutput.getColumnPatchID(i, j);
            outputType = cOutput.getConflictType(i, j);

            if (outputType == ConflictMatrixOutput.ConflictType.BUG_SUPERSET &&
                ohOneOffs.contains(subSetID)) {
              success = true;
              buff.append(subSetID).append(" ");
            }
          }
          if (success) {
            msg.append(OLogger.getString("OUI-67078",
                new Object[] {superSetID, buff.toString(), oracleHomePath}));
            msg.append("\n");
          }
        }
      }

      // A same-patch superset gets a line with its ID in both places.
      for (int i = 0
           ; (samePatchSuperset != null) && (i < samePatchSuperset.length)
           ; i++) {
          String patchID = samePatchSuperset[i].getID();
          msg.append(OLogger.getString("OUI-67078", new Object[] {patchID,
                      patchID, oracleHomePath}));
          msg.append("\n");
      }

      return msg.toString();
  }



  /**
   * Runs the apply prereq list for SDK phase-one reports, recording each result in OUSession
   * instead of stopping. A FailedPrereqException stops at once. On other failures the wrapped
   * checks record a StatusCheck with code 2 and the message. A failure in an unwrapped check ends
   * the list and is printed and rethrown as a RuntimeException.
   */
  private static void runPreSDKApplyPrereqs(String oracleHomePath, PatchObject[] pos) throws FailedPrereqException, RuntimeException {
        RuntimeException rex = null;
        // A null or empty array is passed to the checks as a null list.
        List patchObjects = (pos == null || pos.length == 0 ) ? null : Arrays.asList(pos);
        try {
            List pResArray;
            PrereqResult pRes;

            //check active files and executables
            try {
                pResArray = PQSession.checkActiveFilesAndExecutablesAndPrint(oracleHomePath, patchObjects);
                OUSession.addPrereqResultArray( OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, pResArray);
            } catch (FailedPrereqException fpe) {
                throw fpe;
            } catch (Exception e) {
                OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, e.getMessage());
                OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, checkResult);
            }

            //check active services
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME,
                    PrereqAPI.checkActiveServices(oracleHomePath));

            //check applicable
            try {
                pResArray = PQSession.checkApplicableAndPrint(oracleHomePath, patchObjects);
                OUSession.addPrereqResultArray( OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, pResArray);
            } catch (FailedPrereqException fpe) {
                throw fpe;
            } catch (Exception e) {
                OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, e.getMessage());
                OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, checkResult);
            }

            //check central inventory
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_ORACLE_HOME,
                    PrereqAPI.checkCentralInventoryForOH(oracleHomePath));

            //check central inventory for read write session
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_FOR_READ_WRITE_SESSION,
                    PrereqAPI.checkCentralInventoryForRWSession(oracleHomePath));

            //check central inventory location and print
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_LOCATION,
                   PQSession.checkCentralInventoryLocationAndPrint());

            int modelCode = PatchingModel.returnModelCode(oracleHomePath);

            // Conflict checks against the home and among the patches are skipped under model code
            // 2; the session type is set to prereq before each one.
            if (modelCode != 2) {
                //check conflict against OH
                try {
                    OPatchEnv.setSessionType("prereq");
                    pRes = PQSession.checkConflictAgainstOHWithDetailAndPrint(oracleHomePath, patchObjects);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pRes);
                } catch (FailedPrereqException fpe) {
                    throw fpe;
                } catch (Exception e) {
                    OLogger.printStackTrace(e);
                    OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, e.getMessage());
                    OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, checkResult);
                }

                //check conflict among patches
                try {
                    OPatchEnv.setSessionType("prereq");
                    pRes = PQSession.checkConflictAmongPatchesAndPrint(oracleHomePath, patchObjects);
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES, pRes);
                } catch (FailedPrereqException fpe) {
                    throw fpe;
                } catch (Exception e) {
                    OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, e.getMessage());
                    OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES, checkResult);
                }
            }

            //check if already locked
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING,
                    PrereqAPI.checkIfOHLockedForPatching(oracleHomePath));
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_ORACLE_HOME_SANITY,
                    PrereqAPI.checkOracleHome(oracleHomePath));
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_CENTRAL_INVENTORY_POINTER_FILE,
                    PrereqAPI.checkOraInstLocation(OPatchEnv.getInvPtrLoc()));
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_OUI_LOCATION,
                    PrereqAPI.checkOUILocation(oracleHomePath));
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_OUI_VERSION_COMPATIBLE,
                    PrereqAPI.checkOUIVersionCompatible(oracleHomePath));

            //check patch ship home
            try {
                // The ship-home, identical-patch and input-value checks catch any Throwable, not
                // only Exception, before recording the failure.
                pResArray = PQSession.checkPatchShipHomeAndPrint(patchObjects);
                OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_SHIPHOME, pResArray);
            } catch (FailedPrereqException fpe) {
                throw fpe;
            } catch (Throwable t) {
                OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus(OPatchPatchPrereq.CHECK_PATCH_SHIPHOME, checkResult);
            }

            //check required libs
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_REQUIRED_LIBRARIES,
                    PQSession.checkRequiredLibsAndPrint(oracleHomePath));

            //check no operation patches
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_IF_ALL_NO_OPERATION_PATCHES,
                    PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_ALL_NO_OPS, patchObjects));
            // The no-op check runs three times with the IF_ALL, IF_SOME and IF_NONE options, each
            // result recorded under its own key.
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_IF_SOME_NO_OPERATION_PATCHES,
                    PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_SOME_NO_OPS, patchObjects));
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES,
                    PQSession.checkForNooppatchesAndPrint(oracleHomePath, CheckNoOpPatchesOption.IF_NONE_NO_OPS, patchObjects));

            //check required delete action
            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_IF_REQUIRED_DELETE_ACTION_EXIST,
                    PQSession.checkIfRequiredDeleteActionExistAndPrint(oracleHomePath, patchObjects));

            //check for identical patches in ORACLE_HOME
            try {
                OPatchEnv.setSessionType("prereq");
                pRes = PQSession.checkForIdenticalPatchInOracleHomeAndPrint(oracleHomePath, patchObjects);
                OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME, pRes);
            } catch (FailedPrereqException fpe) {
                throw fpe;
            } catch (Throwable t) {
                OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME, checkResult);
            }

            //check input values
            try {
                pRes = PQSession.checkForInputValuesAndPrint(oracleHomePath, patchObjects);
                OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, pRes);
            } catch (FailedPrereqException fpe) {
                throw fpe;
            } catch (Throwable t) {
                OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(2, t.getMessage());
                OUSession.addApplyPrereqResultStatus( OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, checkResult);
            }

            OUSession.addApplyPrereqResult( OPatchPatchPrereq.CHECK_USER_ADMIN_PRIVILEGE,
                    PrereqAPI.checkUserAdminPrivilege(oracleHomePath));
        } catch (FailedPrereqException fpe) {
            throw fpe;
        } catch (Exception e) {
            // Any other exception is wrapped with its stack and thrown from the finally block
            // after its stack trace is printed.
            rex = new RuntimeException(e);
            rex.setStackTrace(e.getStackTrace());
        } finally {
            if (rex != null) {
                OLogger.printStackTrace(rex);
                throw rex;
            }
        }
    }

    /**
     * Passes no patch objects, so the checks get a null list.
     */
    private static void runPreSDKApplyPrereqs(String oracleHomePath) throws FailedPrereqException, RuntimeException {

        runPreSDKApplyPrereqs(oracleHomePath, null);
    }

}
