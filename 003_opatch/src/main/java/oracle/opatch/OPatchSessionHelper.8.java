package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper
{

  // Deletes the given path recursively; the root directory itself is kept and
  // directories whose name is in the filter are left untouched.
  public static void emptyDirectory(String pathToBeDeleted, boolean isRoot, List filter)
  {
    boolean ok = true;

    StringBuffer tmpSb = new StringBuffer();

    Path fpToBeDeleted =  WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

    // A missing path is not an error; the call returns without logging.
    if (!Files.exists(fpToBeDeleted))
    {
      return;
    }

    // A plain file is deleted even when isRoot is true, so the root flag only keeps directories.
    if (!Files.isDirectory(fpToBeDeleted))
    {
      try
      {
        Files.deleteIfExists(fpToBeDeleted);
      }
      catch (IOException e)
      {
        ok = false;
      }
      if (!ok)
      {
        OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
      }
      else
      {
        OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
      }
    }
    else if (Files.isDirectory(fpToBeDeleted))
    {
      if (filter.contains(fpToBeDeleted.getFileName().toString()))
      {
        return;
      }
      else
      {
        try(DirectoryStream< Path> stream = Files.newDirectoryStream(fpToBeDeleted)) {
          for (final Path entry : stream)
          {
            // The child path is the parent string, a separator and the entry name, so "/a/b" and
            // "c" give "/a/b/c". Children are always passed with isRoot false, so only the top
            // call keeps its directory.
            tmpSb = new StringBuffer(fpToBeDeleted.toString());
            tmpSb.append(File.separator);
            tmpSb.append(entry.getFileName().toString());
            emptyDirectory(tmpSb.toString(), false, filter);
          }
        }
        catch (IOException e)
        {
          // A listing failure is only logged at debug level and does not set ok. A non-root
          // directory is still deleted below, which fails if entries remain.
          OLogger.debug(e.getMessage());
        }
        // A directory that still holds a filtered subdirectory or an undeletable entry is not
        // empty, so this delete throws and the failure message below is logged.
        if (!isRoot)
        {
          try
          {
            Files.deleteIfExists(fpToBeDeleted);
          }
          catch (IOException e)
          {
            ok = false;
          }
        }
        if (!ok)
        {
          OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted
              + "\" could not be deleted (FAILURE)");
        }
      }
    }
  }

  /**
   * Checks run in a fixed order and the first failing one throws PrereqFailedException. Each run
   * check adds its result to the session report before the result is tested. An empty patch array
   * runs the checks with empty input.
   */
  public static void runRollbackPrereqs(String oracleHomePath, PatchObject[] rbPatchObjects) throws PrereqFailedException
  {
    PrereqFailedException pe;
    PrereqResult chkRes;
    StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

    // rbOneOffs keeps the index order of rbPatchObjects and is reused by the input, hot patch and
    // superset checks.
    OneOffEntry[] rbOneOffs = new OneOffEntry[rbPatchObjects.length];
    for (int i = 0; i < rbPatchObjects.length; i++) {
      rbOneOffs[i] = rbPatchObjects[i].toOneOffEntry(oracleHomePath);
    }

    OLogger.printlnOnLog("\nRunning prerequisite checks...");

    if (Rules.SystemWrite_continue()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
      chkRes = PrereqAPI.checkForInputValues(oracleHomePath, rbOneOffs);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES, chkRes);
      // NOT_EXECUTED counts as a failure here and in every later check except the minimum OPatch
      // version check.
      if (chkRes.getResult() == ExecuteStatus.NOT_EXECUTED || chkRes.getResult() == ExecuteStatus.FAILED) {
        // The error code is stored in the state manager before throwing so it outlives the
        // exception.
        OPatchStateManagerFactory.getInstance().setErrorCode(35);
        buff.append("Prerequisite check \"CheckForInputValues\" failed.");
        buff.append(chkRes.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckForInputValues\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
      }
    }

    // This check sets no error code on failure, and a SKIP result lets the rollback continue.
    if(!OPatchEnv.isCASFlow() && OPatchEnv.isDBHome(oracleHomePath) && !OPatchEnv.isNextGenHome()
          && (Rules.OUIRead_continue() || Rules.SystemWrite_continue())) {
       PrereqResult opatchCompatible = PrereqAPI.checkOPatchCompatibleAgainstOH(oracleHomePath, Arrays.asList(rbPatchObjects));
       OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_OPATCH_OH_COMPATIBLE, opatchCompatible);
       if (opatchCompatible.getResult() == ExecuteStatus.NOT_EXECUTED || opatchCompatible.getResult() == ExecuteStatus.FAILED) {
                // This replaces buff with a new buffer; later checks clear it with setLength(0)
                // instead.
                buff = new StringBuffer(
                        "\nPre-requiste \"checkOPatchCompatibleAgainstOH\" failed.");
                buff.append(opatchCompatible.toString());
                OLogger.println(buff.toString());
                pe = new PrereqFailedException(
                        "Prereq checkOPatchCompatibleAgainstOH failed.");
                throw pe;
       }
       else if (opatchCompatible.getResult() == ExecuteStatus.SKIP) {
           OLogger.log(OLogger.FINE, "NRollback : checkOPatchCompatibleAgainstOH SKIPPED");
       }
       else {
           OLogger.log(OLogger.FINE, "NRollback : OPatch is Compatible");
           
       }
    }

    // checkDBInstanceUp for online rollback of hot patches
    if (Rules.SystemWrite_continue() && OPatchSessionHelper.hasHotPatch(new PrereqSet(rbOneOffs)) && OPatchEnv.isOnline()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
      chkRes = PrereqAPI.checkDBInstanceUp(oracleHomePath, false);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP, chkRes);
      if (chkRes.getResult() == ExecuteStatus.NOT_EXECUTED || chkRes.getResult() == ExecuteStatus.FAILED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(36);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckDBInstanceUp\" failed.");
        buff.append(chkRes.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckDBInstanceUp\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
      }
    }

    if (Rules.SystemWrite_continue()) {
      // check system cmd
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");
      // One result is reported per patch, and the first failing patch stops the loop, so later
      // patches are not checked.
      for (int i = 0; i < rbPatchObjects.length; i++) {
        PrereqResult sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHomePath,
          rbPatchObjects[i].toOneOffEntry(oracleHomePath), rbPatchObjects[i].getExecutables(oracleHomePath));
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE, sysCmdRes);
        if (sysCmdRes.getResult() == ExecuteStatus.NOT_EXECUTED || sysCmdRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(37);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
          buff.append(sysCmdRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "All the required system commands are present.");
        }
      }
    }

    // checkActiveFilesAndExecutables
    // skipped for a DB home in consolidation phase 1
    if (Rules.SystemWrite_continue() && !OPatchEnv.isCASFlow() && !OPatchEnv.isOPATCH_NO_FUSER() && !OPatchEnv.isOhInstanceUp() &&
         !(OPatchEnv.isDBHome(oracleHomePath) && OPatchEnv.isCASFlow() && OPatchEnv.isCASPhase1())) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
      for (int i = 0; i < rbPatchObjects.length; i++) {
        PrereqResult activeFilesRes = null;
        // Patches flagged to skip this check add no result to the report.
        if(rbPatchObjects[i].isSkipActiveFilesCheck()) {
            buff.setLength(0);
            buff.append(rbPatchObjects[i].getPatchID());
            buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
            OLogger.debug(buff);
            continue;
        }

        activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, rbPatchObjects[i]);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, activeFilesRes);

        if (activeFilesRes.getResult() == ExecuteStatus.NOT_EXECUTED || activeFilesRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(41);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
          buff.append(activeFilesRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "None of the executables are active.");
        }
      }
    }
    // checkRollbackSid

    if (Rules.OUIRead_continue() && Rules.SystemWrite_continue()) {
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\"...");

      // set the local node for a non-local home
      if(!OPatchEnv.isLocal()) {
          IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
          Rac.RacType tempRacType = OPatchExternalFactory.getRac(oracleHomePath)
                  .getInstance(readServices);
          OPatchEnv.setLocalNode(tempRacType.getLocalNode());
      }
      String[] dbSids = OPatchEnv.getDBSIDs();
      String[] dbNodes = OPatchEnv.getDBNodes();
      String localNode = OPatchEnv.getLocalNode();
      HashSet sidInfo = new HashSet();

      // Both arrays must be present, and dbNodes is read at the same index as dbSids, so it must
      // be at least as long. The set drops duplicate SIDs.
      for(int i = 0; dbSids != null && dbNodes != null && i < dbSids.length; i++)
      {
          if(dbNodes[i].equals(localNode) ||
             dbNodes[i].equals("")) // database record without a node
          {
              sidInfo.add(dbSids[i]);
          }
      }

      boolean isWarn = false;
      for (int i = 0; i < rbPatchObjects.length; i++)
      {
          // Only online patches, or runs with SQL execution enabled, get the SID check.
          if (OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch())
          {
              // The stored subset value is cleared before each patch so that a value left by an
              // earlier patch cannot raise a warning for this one.
              OPatchEnv.setSIDSubsetValue("");
              PrereqResult sidCheck = PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
              OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACK_SID, sidCheck);
              if (sidCheck.getResult() == ExecuteStatus.FAILED || sidCheck.getResult() == ExecuteStatus.NOT_EXECUTED)
              {
                  buff.setLength(0);
                  buff.append("Prerequisite check \"CheckRollbackSid\" failed.\n");
                  buff.append("\n");
                  buff.append("PatchID: ");
                  buff.append(rbPatchObjects[i].getPatchID());
                  buff.append("\n");
                  buff.append(sidCheck.toString());
                  OLogger.println(buff.toString());
                  pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                  throw pe;
              }

              // A non-empty value after a passing check means some SIDs need attention; the patch
              // then gets a warning instead of a failure.
              String getSid = OPatchEnv.getSIDSubsetValue();
              if(!getSid.equals(""))
              {
                  OLogger.println("");
                  OLogger.println("PatchID: " + rbPatchObjects[i].getPatchID());
                  if(rbPatchObjects[i].isOnlinePatch())
                  {
                      OLogger.warn("OUI-67287", new Object[] { getSid });
                      isWarn = true;
                  }
                  else
                  {
                      OLogger.warn("OUI-67264", new Object[] { getSid });
                      isWarn = true;
                  }
              }
          }
      }

      // All warnings are collected first so the user is asked only once. With force the prompt
      // defaults to yes, otherwise to no.
      if (isWarn)
      {
          boolean yesNo = false;

          if(OPatchEnv.isForce())
          {
              yesNo = OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer(""));
          }
          else
          {
              yesNo = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer(""));
          }

          if (!yesNo) {
              // A refusal throws without setting an error code.
              pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed as per user request");
              throw pe;
          }

          OPatchEnv.setSIDSubsetValue(""); // reset the stored value
      }
    }

    if (Rules.OUIRead_continue()) {
      // checkRollbackable
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackable\" ...");

      PrereqResult fAppsResObj = null;

     //Handling for FusionApps ...
      fAppsResObj = PrereqAPI.checkRollbackableForFusionApps(oracleHomePath, rbPatchObjects);
      if (fAppsResObj.getResult() == ExecuteStatus.FAILED || fAppsResObj.getResult() == ExecuteStatus.NOT_EXECUTED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(43);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
        buff.append(fAppsResObj.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("\nPrerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "All the input rollback patches can be rolled back together.");
        //Build the jar action trees, then perform the rollbackable prereq check ...
        for(PatchObject patchObject : rbPatchObjects)
        {
            // Every patch gets its jar action tree before checkRollbackable runs over the whole
            // array.
            constructJarActionTree(patchObject, oracleHomePath);
        }

        PrereqResult applicableRes =
                PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACKABLE, applicableRes);
        if (applicableRes.getResult() == ExecuteStatus.NOT_EXECUTED || applicableRes.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(43);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckRollbackable\" failed.\n");
          buff.append("Possible causes are:\n");
          buff.append(" The patch can not be rolled back \n");
          buff.append(" No read or write permission to ORACLE_HOME/.patch _storage \n");
          buff.append(" The ORACLE_HOME/.patch_storage file may have been removed.");
          buff.append(applicableRes.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckRollbackable\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
          // all clean, proceed
        }
      }
    }


    if (Rules.OUIRead_continue()) {
      // checkPatchRollbackDependents
      OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchRollbackDependents\" ...");

      // Dependents are checked against the full set of IDs at once, so patches being rolled back
      // together are judged as one group.
      String[] oneOffIDs = new String[rbPatchObjects.length];
      for (int i = 0; i < rbPatchObjects.length; i++) {
        oneOffIDs[i] = rbPatchObjects[i].getPatchID();
      }
      PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
      OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, result);
      if (result.getResult() == ExecuteStatus.NOT_EXECUTED || result.getResult() == ExecuteStatus.FAILED) {
        // if it fails, there should be an error message
        // add the error message and throw an exception
        OPatchStateManagerFactory.getInstance().setErrorCode(43);
        buff.setLength(0);
        buff.append("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
        buff.append(result.toString());
        OLogger.println(buff.toString());
        pe = new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
        throw pe;
      }
      else {
        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
      }

      int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
      // The superset check runs only for model code 2, and its result is not added to the report.
      if (patchingModel == 2)
      {
        // CheckPatchSupersetRollbacks
        result = PrereqAPI.checkSupersetRollbacks(oracleHomePath, rbOneOffs);

        if (result.getResult() == ExecuteStatus.NOT_EXECUTED || result.getResult() == ExecuteStatus.FAILED) {
          // if it fails, there should be an error message
          // add the error message and throw an exception
          OPatchStateManagerFactory.getInstance().setErrorCode(43);
          buff.setLength(0);
          buff.append("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
          buff.append(result.toString());
          OLogger.println(buff.toString());
          pe = new PrereqFailedException("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
          throw pe;
        }
        else {
          OLogger.log(OLogger.FINE, "There are no superset - subset combinations to be rolled back.");
        }
      }

    }

    //check minimum opatch version
    OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
    // This check runs whatever the rules say, and only FAILED stops the rollback; NOT_EXECUTED
    // passes.
    PrereqResult pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, pr);
    if (pr.getResult() == ExecuteStatus.FAILED) {
      OPatchStateManagerFactory.getInstance().setErrorCode(31);
      buff.setLength(0);
      buff.append("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
      buff.append(pr.toString());
      OLogger.println(buff.toString());
      throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
    }
    else {
      OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
    }

    //check if need to start OOP
    if (!OPatchEnv.isOPatchSDKMode()
            && OLogger.isOPatchCmdLineMode()
            && OPatchEnv.getOOPStatus()
            && !OPatchEnv.isRestarted()
            && !PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())) {

        try {
            // Console output is turned on first so the launch banner reaches the console.
            OLogger.enableConsoleOutput();
            OLogger.printlnOnConsole("\n--------------------------------------------------------------------------------");
            if(OPatchEnv.getOOPStartMode().equals("OOP_cmd")){
                OLogger.printlnOnLog(OLogger.INFO, "Rollback:Lanching oop by -oop option");
                OLogger.printlnOnConsole("Start OOP by -oop cmd.");
            }
            else if(OPatchEnv.getOOPStartMode().equals("OOP_prereq")){
                OLogger.printlnOnConsole("Start OOP by Prereq process.");
            }
            OLogger.printlnOnConsole("Launch OOP...\n");

            OPatchOOPHelper.launchOOP();
        } catch (IOException e) {
            throw new PrereqFailedException("Errors occured while launching OOP.", e);
        } catch (OPatchRestartException e) {
            // A restart request reruns OPatch from the temporary homes with the original
            // arguments, then exits this process with status 0. Nothing after this call runs in
            // the current process.
            try {
                OPatchOOPHelper.invokeOPatch(e.getTempOracleHome(),
                        e.getTempOpatchHome(),
                        e.getTempJavaHome(),
                        Arrays.asList(OPatchOOPHelper.getArgs()));
                OPatch.exit(0);
            } catch (IOException e1) {
                // Launch and restart I/O errors are both rethrown as PrereqFailedException so
                // callers handle only that type.
                throw new PrereqFailedException("Errors occured while launching OOP.", e1);
            }
        }
    }
  }

}
