package oracle.opatch;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Helper class for OPatchSession to invoke prerequisite operations
 */
public class OPatchSessionHelper
{
    /**
     * Runs the apply prerequisite checks in a fixed order and records each result in the session
     * report. Checks in the first read block, and the auto-rollback check, throw as soon as they
     * fail. Write-phase and later read checks set errFlag and add to errBuff, so that several can
     * run before a single PrereqFailedException is thrown at one of three checkpoints. apOneOffs
     * and apPatchObjects are indexed together, so they must have the same length and order.
     */
    public static void runApplyPrereqs(String oracleHome,
                                       OneOffEntry[]  apOneOffs,
                                       PatchObject[]  apPatchObjects,
                                       String[]       apPatchLocs)
        throws PrereqFailedException,
               FailedPrereqException {

        // Shared scratch buffer. Each use calls setLength(0) first, except in the applicable loop,
        // where it accumulates on purpose.
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        OLogger.printlnOnLog("\nRunning prerequisite checks...");

        // OUI READS START
        if (Rules.OUIRead_continue()) {
            // CHECK FOR OPATCH VERSION
            if (!OPatchEnv.isOPatchCLIMode()) {
                // The minimum OPatch version is checked only when OPatch is not running in
                // command-line mode.
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckMinimumOPatchVersion" + "\" ...");

                OLogger.printlnOnLog("OPatch invoked in SDK. Running Prereqs");
                PrereqResult pr = null;
                // In the CAS report SDK path, the result is also stored as an apply prerequisite
                // result in the session, besides being added to the report.
                if (isCASReportSDK()) {
                    pr = PQSession.checkMinimumOpatchVersionAndPrint(oracleHome);
                    // add to session
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);
                } else {
                    OLogger.printlnOnLog("OPatch invoked in SDK. Running " + "CheckMinimumOPatchVersion");
                    pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHome, apPatchObjects);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);

                if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("CheckMinimumOPatchVersion");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(pr.toString());
                    OLogger.println(buff.toString());
                    // The error code is set before throwing, so the state manager holds 31 when
                    // the exception reaches the caller.
                    OPatchStateManagerFactory.getInstance().setErrorCode(31);
                    // Fails at once, and no later check runs.
                    throw new PrereqFailedException("Prerequisite check ".
                                                   concat("\"").concat("CheckMinimumOPatchVersion").concat("\"").
                                                   concat(" failed."));
                }
                OLogger.log(OLogger.FINE, "Prerequisite check ".concat("\"").concat("CheckMinimumOPatchVersion").concat("\"").
                                          concat(" passed."));
            }

            // RUNNING PATCH MODEL CHECK NOW
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchingModel" + "\" ...");
            PrereqResult pr = null;
            if (isCASReportSDK()) {
                // add to session
                pr = PQSession.checkPatchingModelAndPrint(oracleHome);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr);
            }
            else {
                pr = PrereqAPI.checkPatchingModel(oracleHome, apPatchObjects);
            }
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHING_MODEL, pr);

            if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchingModel");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(pr.toString());
                OLogger.println(buff.toString());
                OPatchStateManagerFactory.getInstance().setErrorCode(32);
                throw new PrereqFailedException("Prerequisite check " +
                                            "\"" + "CheckPatchingModel" + "\"" +
                                            " failed.");
            }
            OLogger.log(OLogger.FINE, "Prerequisite check " +
                    "\"" + "CheckPatchingModel" + "\"" +
                    " passed.");



            // Check whether all the patchset updates are compatible with the oneoffs
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchsetUpdateCompatible" + "\" ...");
            // Both patch set update checks go through PrereqAPI in every mode, with no CAS report
            // SDK branch.
            PrereqResult patchsetCompat = PrereqAPI.checkPatchsetUpdateCompatible(oracleHome, apPatchObjects);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE, patchsetCompat);

            if(patchsetCompat.getResult() == PrereqResult.ExecuteStatus.FAILED ){
                // Both patch set update checks use error code 33.
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchsetUpdateCompatible");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(patchsetCompat.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check " +
                                                                     "\"" + "CheckPatchsetUpdateCompatible" + "\"" +
                                                                     " failed.");
                throw(pe);
            }

            OLogger.log(OLogger.FINE, "All the Patch Set Updates are compatible.");

            // Check whether patchset updates has components to be upgraded
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchsetUpdateComponents" + "\" ...");
            PrereqResult updateCompResult = PrereqAPI.checkPatchsetUpdateComponents(oracleHome, apPatchObjects);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS, updateCompResult);

            if(updateCompResult.getResult() == PrereqResult.ExecuteStatus.FAILED){
                OPatchStateManagerFactory.getInstance().setErrorCode(33);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchsetUpdateComponents");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(updateCompResult.toString());

                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException( "Prerequisite check " +
                                                                      "\"" + "CheckPatchsetUpdateComponents" + "\"" +
                                                                      " failed.");

                throw(pe);
            }

            OLogger.log(OLogger.FINE, "All the Patchset Updates have proper components to be upgraded..");

          boolean isDBHome = OPatchEnv.isDBHome(oracleHome);
          // The Fusion Apps compatibility check runs only for homes that are neither DB homes nor
          // next-gen homes.
          if(!isDBHome && !OPatchEnv.isNextGenHome())
          {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" +
                                      "CheckFusionAppsCompatible"
                                      + "\" ...");
            PrereqResult fAppsCompat = null;
            if(isCASReportSDK())
            {
                fAppsCompat = PQSession.checkFusionAppsCompatibleAndPrint(oracleHome);
                OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);
            }
            else
            {
                fAppsCompat = PrereqAPI.checkFusionAppsCompatible(oracleHome);
            }
            // Save status to report
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_IF_OUI_FUSION_APPLICATIONS_COMPATIBLE, fAppsCompat);

            if(fAppsCompat.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(34);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckFusionAppsCompatible");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(fAppsCompat.toString());

                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException(
                    "Prerequisite check "
                    + "\"" + "CheckFusionAppsCompatible" + "\""
                    + " failed.");

                throw(pe);
            }
            OLogger.log(OLogger.FINE,
                        "OPatch is compatible with OUI for Fusion Apps patching.");
          }

        }

        // Collects the failures of the checks that do not throw at once, so that all of them run
        // and are reported together.
        boolean errFlag   = false;
        StringBuffer  errBuff  = new StringBuffer(OPatchEnv.getBufferSize());

        // Write-phase checks run only when Rules.SystemWrite_continue() returns true.
        if (Rules.SystemWrite_continue()) {
            // CHECKING FOR INPUT VALUES
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckForInputValues" + "\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(oracleHome, apOneOffs);

            // add to session
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, chkRes);

            // From here on, NOT_EXECUTED counts as a failure as well as FAILED. The read checks
            // above fail only on FAILED.
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                       || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckForInputValues");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                //it should only throw an exception after all prereqs has been executed.
                errFlag = true;
                errBuff.append("Prerequisite check ");
                errBuff.append("\"");
                errBuff.append("CheckForInputValues");
                errBuff.append("\"");
                errBuff.append(" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
            }
        }


            // CHECKING FOR DATABASE INSTANCE STATUS
            if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(apOneOffs))) {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckDBInstanceUp" + "\" ...");
                // Reached only when the patch set contains a hot patch.
                PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(oracleHome, true);

                // add to session
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP, chkRes);

                if (chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                           || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    OPatchStateManagerFactory.getInstance().setErrorCode(36);
               buff.setLength(0);
               buff.append("Prerequisite check ");
               buff.append("\"");
               buff.append("CheckDBInstanceUp");
               buff.append("\"");
               buff.append(" failed.");
               buff.append(chkRes.toString());
               OLogger.println(buff.toString());
               errFlag = true;

               errBuff.append("\nPrerequisite check ");
               errBuff.append("\"");
               errBuff.append("CheckDBInstanceUp");
               errBuff.append("\"");
               errBuff.append(" failed.");
                }
                else
                {
                    OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
                }
             }

        // OUI READ CONTINUE
        if (Rules.OUIRead_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckSystemSpace" + "\" ...");

            // When space verification is skipped, no system space result is added to the report.
            if (OPatchEnv.isOPATCH_SKIP_VERIFY_SPACE()) {
               OLogger.log(OLogger.FINE, "Skip checking for system space.");
            } else {
                PrereqResult sysSpaceRes = null;
                if(isCASReportSDK())
                {
                    // Any Throwable from the space check becomes a NOT_EXECUTED result. The check
                    // below then counts it as a failure instead of letting the exception escape.
                    try
                    {
                        sysSpaceRes = PQSession.checkSystemSpaceAndPrint(oracleHome);
                    }
                    catch(Throwable e)
                    {
                        sysSpaceRes = PrereqResult.getPrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED,
                            e.getMessage());
                    }
                    OUSession.addApplyPrereqResult(OPatchPatchPrereq.CHECK_SYSTEM_SPACE, sysSpaceRes);
                }
                else
                {
                    sysSpaceRes = PrereqAPI.checkSystemSpace(oracleHome, apOneOffs, apPatchLocs);
                }
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_SPACE, sysSpaceRes);

                // Sets no error code of its own. A failure here is reported with the code of an
                // earlier failing check, or with 39 at the second checkpoint.
                if(sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || sysSpaceRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("CheckSystemSpace");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(sysSpaceRes.toString());
                    OLogger.println(buff.toString());
                    errFlag = true;

                    errBuff.append("\nPrerequisite check ");
                    errBuff.append("\"");
                    errBuff.append("CheckSystemSpace");
                    errBuff.append("\"");
                    errBuff.append(" failed.");
                 }
                 else
                 {
                     OLogger.log(OLogger.FINE, "Enough system space is available.");
                 }
            }
        }

            // CHECK FOR REQUIRED SYSTEM COMMANDS
       if (Rules.OUIRead_continue()) {
          OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckSystemCommandAvailable" + "\" ...");

          // In the CAS report SDK path, results are only stored in the session. Neither errFlag
          // nor an error code is set here, so a missing command does not stop the apply at the
          // next checkpoint.
          if(isCASReportSDK())
          {
           try
              {
                  ArrayList combinedStatus = PQSession.checkSystemCommandAvailableAndPrint(oracleHome);
                  OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, combinedStatus);
              }
              catch(Throwable t)
              {
                  // An exception is recorded as a status-2 entry that carries its message.
                  OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(
                      2, t.getMessage());

                  OUSession.addApplyPrereqResultStatus(
                    OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, checkResult);
              }
          }
          else
          {
               // Each one-off is checked against the executables of the PatchObject at the same
               // index. A shorter apPatchObjects array causes an ArrayIndexOutOfBoundsException.
               PrereqResult sysCmdRes = null;
               // please note the following does not merge the statuses
            for (int i=0; i < apOneOffs.length; i++)
            {
                  // A result that passes does not clear errFlag set by an earlier one-off in this
                  // loop.
                  sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHome,
                                                      apOneOffs[i],
                                                      apPatchObjects[i].getExecutables(oracleHome));
                                          OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, sysCmdRes);
                   if(sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                           || sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                             OPatchStateManagerFactory.getInstance().setErrorCode(
                                 37);
                       buff.setLength(0);
                             buff.append("Prerequisite check ");
                             buff.append("\"");
                             buff.append("CheckSystemCommandAvailable");
                             buff.append("\"");
                             buff.append(" failed.");
                             buff.append(sysCmdRes.toString());
                       OLogger.println(buff.toString());
                             errFlag = true;

                             errBuff.append("\nPrerequisite check ");
                             errBuff.append("\"");
                             errBuff.append("CheckSystemCommandAvailable");
                             errBuff.append("\"");
                             errBuff.append(" failed.");

                   }
                   else
                   {
                       OLogger.log(OLogger.FINE, "All the required system commands are present.");
                   }
            }
          }
       }


       // First checkpoint. Failures in input values, DB instance, system space or system commands
       // stop the apply before the platform and applicable checks run.
       if (errFlag) {
           throw new PrereqFailedException(errBuff.toString());
       }

       // TEST IF OHINSTANCE IS UP TO SKIP THE RELATIVE PREREQS
       boolean isDbhome = OPatchEnv.isDBHome(oracleHome);
            // Skipped while the Oracle Home instance is up, and for a DB home that is in CAS phase
            // 1 of a CAS flow. The same condition gates the applicable check and the active-files
            // check.
            if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() &&
            (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {

                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchApplicableOnCurrentPlatform" + "\" ...");
        // CHECK If Patches ARE APPLICALE ON CURRENT PLATFORM

                if(isCASReportSDK())
                {
                    try
                    {
                        ArrayList resultArray = PQSession.checkPatchApplicableOnCurrentPlatformAndPrint(oracleHome);
                        OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, resultArray);
                    }
                    catch(Throwable t)
                    {
                        OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(
                            2, t.getMessage());

                        OUSession.addApplyPrereqResultStatus(
                        OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, checkResult);
                    }
                }
                else
                {
                    PrereqResult platRes = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHome, apPatchObjects);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE_ON_CURRENT_PLATFORM, platRes);

                    if(platRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                               || platRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        OPatchStateManagerFactory.getInstance().setErrorCode(38);
                buff.setLength(0);
                        buff.append("Prerequisite check ");
                        buff.append("\"");
                        buff.append("CheckPatchApplicableOnCurrentPlatform");
                        buff.append("\"");
                        buff.append(" failed.");
                        buff.append(platRes.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("Prerequisite check ");
                        errBuff.append("\"");
                        errBuff.append("CheckPatchApplicableOnCurrentPlatform");
                        errBuff.append("\"");
                        errBuff.append(" failed.");
                      }
                      else
                      {
                          OLogger.log(OLogger.FINE, "All the given patches are applicable on the current platform.");
                       }
                   }
                }
                 // CHECK PATCH APPLICABLE
            if (Rules.OUIRead_continue() && !OPatchEnv.isOhInstanceUp() &&
            (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1())) {
                OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckApplicable" + "\" ...");
                 boolean applicableFlag = true;
                 // Here buff collects the text of every failing patch. It is cleared once before
                 // the loop and must not be cleared inside it, or only the last failure would be
                 // reported.
                 buff.setLength(0);
                 for(int pIter=0; pIter < apPatchObjects.length; pIter++)
                 {
                       PatchObject patchObject = apPatchObjects[pIter];
                     // A fresh HashSet is passed for each patch, so nothing from one patch's call
                     // carries over to the next.
                     constructJarActionTree(patchObject,
                                           oracleHome,
                                           new HashSet());
                     // Checks one patch at a time, so each patch gets its own report entry and
                     // every failing patch is collected rather than stopping at the first.
                     PrereqResult applicableRes = PrereqAPI.checkApplicable(oracleHome,
                         new PatchObject[] {patchObject});
                     OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLICABLE, applicableRes);

                     if(applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                               || applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        // loop until you get all the errors.
                        applicableFlag = false;
                        buff.append(applicableRes.toString());
                     }
                 }

                 if(applicableFlag)
                 {
                     OLogger.log(OLogger.FINE, "All the components & actions of the given patches are applicable.");
                 }
                 else
                 {
                     // One message holds the header and the result text of every failing patch.
                     StringBuffer finalErrorBuff = new StringBuffer(OPatchEnv.getBufferSize());
                     finalErrorBuff.append("Prerequisite check ");
                     finalErrorBuff.append("\"");
                     finalErrorBuff.append("CheckApplicable");
                     finalErrorBuff.append("\"");
                     finalErrorBuff.append(" failed.");
                     finalErrorBuff.append(buff.toString());
                     OLogger.println(finalErrorBuff.toString());
                     errFlag = true;
                     errBuff.append("\nPrerequisite check ");
                     errBuff.append("\"");
                     errBuff.append("CheckApplicable");
                     errBuff.append("\"");
                     errBuff.append(" failed.");
                 }

              }

              // Any failure from the platform or applicable checks, or one carried from earlier,
              // overwrites the per-check error codes (35 to 38) with 39. A throw at the earlier
              // checkpoint or at the last one keeps the code of the last check that failed.
              if (errFlag) {
                OPatchStateManagerFactory.getInstance().setErrorCode(39);
                throw new PrereqFailedException(errBuff.toString());
              }

              if (Rules.OUIRead_continue()) {
              // CHECK AUTOROLLBACK FOR PATCHSET UPDATE
                  PrereqResult autoRollbackResult = PrereqAPI.checkConflictWithPatchsetUpdate(oracleHome,
                                                                                          apPatchObjects,
                                                                                          OPatchEnv.getSessionType());

                  // Only FAILED stops the apply. The message below is logged whatever the result
                  // is.
                  if(autoRollbackResult.getResult() == PrereqResult.ExecuteStatus.FAILED )
                  {
                    OPatchStateManagerFactory.getInstance().setErrorCode(40);
                   buff.setLength(0);
                    buff.append("Prerequisite check ");
                    buff.append("\"");
                    buff.append("checkConflictWithPatchsetUpdate");
                    buff.append("\"");
                    buff.append(" failed.");
                    buff.append(autoRollbackResult.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check " +
                                                                         "\"" + "checkConflictWithPatchsetUpdate" + "\"" +
                                                                         " failed.");
                    throw(pe);
                  }
              OLogger.log(OLogger.FINE, "No auto-rollback of Patchset Updates due to oneoffs has been checked.");
              }

                  // SYSTEM WRITES START
                 if(Rules.SystemWrite_continue())
                 {

                 // Also skipped when OPATCH_NO_FUSER is set.
                 if (!OPatchEnv.isOPATCH_NO_FUSER() &&
                     !OPatchEnv.isOhInstanceUp() &&
                     (!isDbhome || !OPatchEnv.isCASFlow() || !OPatchEnv.isCASPhase1() ))
                 {

                    // CHECK ACTIVE FILES AND EXECUTABLES
                       OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckActiveFilesAndExecutables" + "\" ...");
                       for(int i=0; i< apPatchObjects.length; i++)
                       {
                            // if the patch apply prereq check is skipped.
                            if(apPatchObjects[i].isSkipActiveFilesCheck())
                            {
                                 if (OPatchEnv.isOPatchDebug()){
                                     buff.setLength(0);
                                     buff.append(apPatchObjects[i].getPatchID());
                                     buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                                     OLogger.debug(buff);
                                 }

                             }
                            else{
                                PrereqResult activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHome, apPatchObjects[i]);
                                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, activeFilesRes);

                                if(activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                                           || activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                            buff.setLength(0);
                            buff.append("Prerequisite check ");
                            buff.append("\"");
                            buff.append("CheckActiveFilesAndExecutables");
                            buff.append("\"");
                            buff.append(" failed.");
                            buff.append(activeFilesRes.toString());
                                    OLogger.println(buff.toString());
                                    errFlag = true;
                                    errBuff.append("Prerequisite check ");
                                    errBuff.append("\"");
                                    errBuff.append("CheckActiveFilesAndExecutables");
                                    errBuff.append("\"");
                                    errBuff.append(" failed.");


                                }
                                else
                                {
                                    OLogger.log(OLogger.FINE, "None of the executables are active.");
                                }
                            }
                        }
                 }

                 }

                 if (Rules.OUIRead_continue())
                 {

                 // CHECK FOR DEPENDENT PATCHES
                 OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckPatchApplyDependents" + "\" ...");

                 if(isCASReportSDK())
                 {
                     // A null or empty BEA home skips validation. Otherwise the path must be
                     // absolute, a directory and readable, and it is stored in OPatchEnv before
                     // the dependents check reads the environment.
                     String beaHomePath = OPatchEnv.getBeaHomePath();
                     if (beaHomePath != null && !beaHomePath.equals("")) {

                         Path f = null;
                         try {
                             f = WrapperFactory.getNioServiceWrapper().getPath(beaHomePath);
                         } catch (NullPointerException e) {
                             RuntimeException oe = new RuntimeException ("Argument for BEA Home is null", e);
                             oe.setStackTrace(e.getStackTrace());
                             throw(oe);
                         }

                         // Thrown as an unchecked exception, so it leaves the method outside the
                         // declared prerequisite exceptions.
                         if (!f.isAbsolute() || !Files.isDirectory(f) || !Files.isReadable(f)) {
                             throw(new RuntimeException ("Invalid argument beaHomePath. "+
                                                         "Possible causes are: beaHomePath is not an absolute path, "+
                                                         "beaHomePath is not a path to a directory, " +
                                                         "beaHomePath is not readable. "));
                         }

                         OPatchEnv.setBeaHomePath(beaHomePath);
                         OPatchEnv.setBeaHome(true);

                     }

                     // Relies on the BEA home settings stored above when a path was given.
                     ArrayList resultArray = PQSession.checkPatchApplyDependentsAndPrint(oracleHome);
                     OUSession.addPrereqResultArray(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS,
                                                    resultArray);
                 }
                 else
                 {
                     // The non-SDK path alone can fail on dependents and go on to the optional WLS
                     // prerequisite prompt.
                     PrereqResult result = PrereqAPI.checkPatchApplyDependents(oracleHome, apOneOffs);
                     OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_APPLY_DEPENDENTS, result);

                     if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                        || result.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        OPatchStateManagerFactory.getInstance().setErrorCode(42);
                buff.setLength(0);
                buff.append("Prerequisite check ");
                buff.append("\"");
                buff.append("CheckPatchApplyDependents");
                buff.append("\"");
                buff.append(" failed.");
                buff.append(result.toString());
                        OLogger.println(buff.toString());
                        errFlag = true;
                        errBuff.append("Prerequisite check ");
                        errBuff.append("\"");
                        errBuff.append("CheckPatchApplyDependents");
                        errBuff.append("\"");
                        errBuff.append(" failed.");
                      } else {
                             StringBuffer wlsMsg = new StringBuffer(OPatchEnv.getBufferSize());
                             wlsMsg.append("\n");
                             StringBuffer wlsOneOff = new StringBuffer(OPatchEnv.getBufferSize());
                            wlsOneOff.append(" ");
                             boolean hasMissingWlsPrereqs = false;

                             // Only optional WLS prerequisites that are missing are listed; a null
                             // array is skipped. For one-off 123 missing optional patches 456 and
                             // 789, the message is "The patch [ 123 ] needs optional WLS patch(es)
                             // [ 456 789 ] that are not installed."
                             for(int i = 0; i < apOneOffs.length; i++) {
                                  WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                                  boolean curRndMissing = false;
                                  // Reset for each one-off so that IDs from an earlier one-off are
                                  // not repeated.
                                  wlsOneOff.setLength(0);
                                  wlsOneOff.append(" ");
                                  for(int j = 0; wp != null && j < wp.length; j++)
                                  {
                                      if (!wp[j].isRequired() && wp[j].isMissing()) {
                                          hasMissingWlsPrereqs = true;
                                          curRndMissing = true;
                                          wlsOneOff.append(wp[j].getPatchID() +  " ");
                                      }
                                   }
                                  if (curRndMissing) {
                                      wlsMsg.append("The patch [ ");
                                      wlsMsg.append(apOneOffs[i].getID());
                                      wlsMsg.append(" ] needs optional WLS patch(es) [");
                                      wlsMsg.append(wlsOneOff.toString());
                                      wlsMsg.append("] that are not installed.");
                                      wlsMsg.append("\n");
                                 }
                             }
                             if (hasMissingWlsPrereqs) {
                                 // proceed by default
                                 StringBuffer informMsg = new StringBuffer(OPatchEnv.getBufferSize());
                                 informMsg.append(wlsMsg);
                                 // The prompt defaults to yes. Declining aborts with an unchecked
                                 // exception rather than a PrereqFailedException, and no error
                                 // code is set.
                                 boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);
                                 if (!YesNo) {
                                     throw new RuntimeException("");
                                 }
                          } else {
                              OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                          }
                        }

                 }

              }
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"" + "CheckMultipleTranslationPatches" + "\" ...");
            // Last checkpoint, for active-files and dependents failures. The error code stays the
            // one set by the last failing check.
            if(errFlag)
                throw new PrereqFailedException(errBuff.toString());

            // SDK and non-command-line callers return here. The out-of-place (OOP) launch below
            // happens only from the command line.
            if(OPatchEnv.isOPatchSDKMode() || !(OLogger.isOPatchCmdLineMode())) {
                return;
            }
            // enter the OOP flow when the -oop option flag is set, OOP is not already
            // running and the patching flow is not CAS Repo
            if ( OPatchEnv.getOOPStatus()  && !OPatchEnv.isRestarted() &&
                !oracle.opatch.PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()) ) {
                 // An IOException while launching is mapped to FailedPrereqException.
                 try {
                         OLogger.enableConsoleOutput();
                         OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");
                         // A start mode other than these two prints no start line but still
                         // launches OOP.
                         if (OPatchEnv.getOOPStartMode().equals("OOP_cmd")) {
                            OLogger.printlnOnLog(OLogger.INFO,"Apply:Lanching oop by -oop option");
                                OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                         }
                         else if (OPatchEnv.getOOPStartMode().equals("OOP_prereq")) {

                                OLogger.printlnOnConsole("Start OOP by Prereq process.");
                         }
                         OLogger.printlnOnConsole("Launch OOP...\n");
                         OPatchOOPHelper.launchOOP();
                    }
                    catch (IOException e) {
                         throw new FailedPrereqException(e.getMessage());
                    }
                    catch (OPatchRestartException e) {
                         // OPatchRestartException carries temporary Oracle, OPatch and Java homes.
                         // OPatch is invoked again from them with the original arguments, and this
                         // process exits with 0 only after that invocation returns.
                         try {
                            OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(),e.getTempOpatchHome(),e.getTempJavaHome(),Arrays.asList(OPatchOOPHelper.getArgs()));
                            OPatch.exit(0);
                        }catch (IOException e1) {
                             throw new FailedPrereqException(e1.getMessage());
                        }
                    }
            }

    }

}
