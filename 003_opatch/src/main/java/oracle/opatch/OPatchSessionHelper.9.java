package oracle.opatch;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static helpers for session checks: the SID comparison done before an apply, and the chain of
 * prerequisite checks run before auto-rolling back patches.
 */
public class OPatchSessionHelper
{
    /**
     * Builds one warning line per online patch that is already installed and whose recorded SIDs
     * differ from the SIDs of this node. Returns an empty string when nothing differs or when the
     * online property file yields no properties.
     */
    private static String checkIfSidAdditionForOnlinePatches(PatchObject[] apPatchObjects, HashSet sidInfo,
                                                            OneOffEntry[] oneoffs, String oracleHomePath)
    {
        // contains the warning message
        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());

        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String invokeUtil = "enableOnlinePatch";

        Properties onlineProp = getOnlinePropertyFromFile(oracleHomePath);

        if(onlineProp == null)
        {
            return consMessage.toString();
        }

        for(int i = 0; i < apPatchObjects.length; i++)
        {
            if(apPatchObjects[i].isOnlinePatch())
            {
                // A check to compare each patch object to the installed oneoff list.
                for(int j = 0; (oneoffs != null) && (j < oneoffs.length); j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String patchID = apPatchObjects[i].getPatchID();
                        StringBuffer sidKey = new StringBuffer(patchID);
                        sidKey.append("_ONLINE_SID");

                        // Get the SIDS.
                        String appliedSid = onlineProp.getProperty(sidKey.toString());

                        if(appliedSid == null)
                        {
                            appliedSid = "";
                        }

                        HashSet applySet = new HashSet();

                        if(appliedSid != null)
                        {
                            // StringTokenizer skips empty tokens, so "a,,b" gives {a, b} and ""
                            // gives an empty set.
                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");

                            while(strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }
                        }

                        // An empty local SID set means no SIDs belong to this node, so no
                        // comparison is made and no warning is added.
                        if((sidInfo.size() != 0))
                        {
                            // Set equality ignores order and duplicates, so a recorded "db2,db1"
                            // matches local {db1, db2}, while a recorded "db1" does not.
                            if(!sidInfo.equals(applySet))
                            {
                                // A patch with no recorded SIDs is never reported here, unlike the
                                // SQL check, which also warns on an empty recorded list.
                                if(applySet.size() != 0)
                                {
                                    // Value will not be "" in the applySet
                                    buff.setLength(0);
                                    buff.append(OLogger.getString("OUI-67288",
                                                                  new Object[] {
                                                                  apPatchObjects[i].getPatchID(), appliedSid,
                                                                  invokeUtil }));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        return consMessage.toString();
    }

    /**
     * Same comparison for installed patches with SQL actions, using each patch's own SQL property
     * file. Returns an empty string when SQL is not being run.
     */
    private static String checkIfSidAddtionForSqlPatches(PatchObject[] apPatchObjects, HashSet sidInfo,
                                                         OneOffEntry[] oneoffs, String oracleHomePath)
    {
        // contains the warning message
        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());

        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());
        String invokeUtil = "applySql";

        if(!OPatchEnv.isRunSql())
        {
            return consMessage.toString();
        }

        for(int i = 0; i < apPatchObjects.length; i++)
        {
            if(apPatchObjects[i].isSqlRelatedActions())
            {
                // A check to compare each patch object to the installed oneoff list.
                for(int j = 0; (oneoffs != null) && (j < oneoffs.length); j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String sqlPropertyFile =
                            OPatchEnv.getSqlPropertyFilePath(oracleHomePath, apPatchObjects[i].getCookedPatchID());

                        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile);

                        // A missing or unreadable property file skips only this installed entry;
                        // the scan goes on with the next one.
                        if(!Files.exists(f) || !Files.isReadable(f))
                        {
                            continue;
                        }

                        Properties p = getSqlPropertyFromFile(oracleHomePath, apPatchObjects[i].getCookedPatchID());

                        if(p == null)
                        {
                            // A null property set ends the scan of installed entries for this
                            // patch, not just this entry.
                            break;
                        }

                        // Boolean.valueOf(null) is false, so a file without RUNSQL is never
                        // compared.
                        boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL"));

                        if(sqlpropValue)
                        {
                            String appliedSid = p.getProperty("SID");

                            if(appliedSid == null)
                            {
                                appliedSid = "";
                            }

                            HashSet applySet = new HashSet();

                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");

                            while(strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }

                            if((sidInfo.size() != 0))
                            {
                                if(!sidInfo.equals(applySet))
                                {
                                    buff.setLength(0);
                                    buff.append(OLogger.getString("OUI-67288",
                                                                  new Object[] {
                                                                  apPatchObjects[i].getPatchID(), appliedSid,
                                                                  invokeUtil }));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }

        return consMessage.toString();
    }

    /**
     * Compares the SIDs of this node with the SIDs recorded for installed patches. Any difference
     * stops the operation with a RuntimeException carrying every warning line.
     */
    public static void checkIfSidAddition(String oracleHomePath, PatchObject[] apPatchObjects) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        if(OPatchEnv.isOPatchDebug())
        {
            buff.append("checkIfSidAddition()");
            OLogger.debug(buff);
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();

        String localNode = OPatchEnv.getLocalNode();

        HashSet sidInfo = new HashSet();

        // Collect the SIDs on the local node or with no node given.
        for(int i = 0; (dbSids != null) && (dbNodes != null) && (i < dbSids.length); i++)
        {
            // dbNodes is read by the same index as dbSids and must be at least as long. A blank
            // node name counts as the local node.
            if(dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
            {
                sidInfo.add(dbSids[i]);
            }
        }

        OneOffEntry[] oneoffs = null;

        try
        {
            oneoffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        }
        catch(Throwable t)
        { // re-throw
            OLogger.printStackTrace(t);
            RuntimeException rt = new RuntimeException(t.getMessage(), t);

            // Keeps the cause's stack so the trace points at the inventory read, not at this
            // rethrow.
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }

        StringBuffer consMessage = new StringBuffer(OPatchEnv.getBufferSize());
        // SQL warnings come first in the message, then online ones. Both are gathered before
        // throwing, so one exception lists every patch.
        String sqlError = checkIfSidAddtionForSqlPatches(apPatchObjects, sidInfo, oneoffs, oracleHomePath);
        consMessage.append(sqlError);

        String onlineError = checkIfSidAdditionForOnlinePatches(apPatchObjects, sidInfo, oneoffs, oracleHomePath);
        consMessage.append(onlineError);

        if(!consMessage.toString().equals(""))
        {
            throw new RuntimeException(consMessage.toString());
        }
    }

    /**
     * Runs the auto-rollback prerequisites in a fixed order: rollbackable patch, SID, rollbackable
     * actions, rollback dependents, minimum OPatch version, apply dependents. The first failure
     * throws PrereqFailedException.
     */
    public static void runAutoRollbackPrereqs(String oracleHomePath, OneOffEntry[] autorbOneOffs,
                                              PatchObject[] rbPatchObjects, OneOffEntry[] apOneOffs) throws
                                                                                                    PrereqFailedException
    {
        StringBuffer buff = new StringBuffer(OPatchEnv.getBufferSize());

        // it checks if the given patches are auto roll backable
        PrereqResult autoRollbackCheck = PrereqAPI.checkAutoRollbackablePatch(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, autoRollbackCheck);

        // Only FAILED stops here. Any other status falls through to the next check.
        if(autoRollbackCheck.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            buff.append("Prerequisite check \"CheckAutoRollbackablePatch\" for auto-rollback patches failed.");
            buff.append(autoRollbackCheck.toString());
            OLogger.println(buff.toString());
            PrereqFailedException pe =
                new PrereqFailedException("Prerequisite check \"CheckAutoRollbackablePatch\" for auto-rollback patches failed.");
            throw pe;
        }

        OLogger.log(OLogger.FINE, "All the patch(es) can be auto rolled back.");

        ///////////////////////////////////////////////
        // CheckRollbackSid
        if(Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\" on auto-rollback patches...");
            // Checks SID information
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();

            HashSet sidInfo = new HashSet();

            // Collect the SIDs on the local node or with no node given.
            for(int i = 0; (dbSids != null) && (dbNodes != null) && (i < dbSids.length); i++)
            {
                if(dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
                {
                    sidInfo.add(dbSids[i]);
                }
            }

            boolean isWarn = false;

            for(int i = 0; i < rbPatchObjects.length; i++)
            {
                // The SID check applies only when SQL is run or the patch is online.
                if(OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch())
                {
                    // Cleared before each call, so a non-empty value read after the call comes
                    // from this patch's check alone.
                    OPatchEnv.setSIDSubsetValue(""); // initial: "": set empty
                    PrereqResult sidCheck =
                        PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, sidCheck);

                    // NOT_EXECUTED counts as a failure here, unlike the first check and the
                    // minimum-version check, which stop only on FAILED.
                    if((sidCheck.getResult() == PrereqResult.ExecuteStatus.FAILED) ||
                            (sidCheck.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED))
                    {
                        buff.setLength(0);
                        buff.append("Prerequisite check \"CheckRollbackSid\" failed.");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                        throw pe;
                    }

                    // Using this static utility method to get value.
                    String getSid = OPatchEnv.getSIDSubsetValue();

                    if(!getSid.equals(""))
                    {
                        OLogger.println("");
                        OLogger.println("PatchID: " + rbPatchObjects[i].getPatchID());

                        if(rbPatchObjects[i].isOnlinePatch())
                        {
                            OLogger.warn("OUI-67287", new Object[] { getSid }); // online patch
                            isWarn = true;
                        }
                        else
                        {
                            OLogger.warn("OUI-67264", new Object[] { getSid }); // sql
                            isWarn = true;
                        }
                    }
                }
            }

            // asking confirmation
            if(isWarn)
            {
                boolean yesNo = false;

                // All SID warnings are shown before a single prompt. With force the prompt
                // defaults to yes, otherwise to no.
                if(OPatchEnv.isForce())
                {
                    yesNo = OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer(""));
                }
                else
                {
                    yesNo = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer(""));
                }

                if(!yesNo)
                {
                    PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" on auto-rollback failed as per user request");
                    throw pe;
                }
                else
                {
                    // Cleared after the user accepts, so later steps do not see this run's subset
                    // value.
                    OPatchEnv.setSIDSubsetValue(""); // completed the option
                }
            }
        }

        ///////////////////////////////////////////////
        // CheckRollbackable
        if(Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE,
                        "\nRunning prerequisite check \"CheckRollbackable\" on auto-rollback patches ...");

            PrereqResult applicableRes = PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, applicableRes);

            if((applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                    (applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED))
            {
                buff.setLength(0);
                buff.append("Prerequisite check \"CheckRollbackable\" on auto-rollback patches failed.");
                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                    new PrereqFailedException("Prerequisite check \"CheckRollbackable\" on auto-rollback patches failed.");
                throw pe;
            }

            OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
        }

        ///////////////////////////////////////////////////
        // CheckPatchRollbackDependents
        if(Rules.OUIRead_continue())
        {
            // Skipped when there are no auto-rollback patches, since there are no IDs to check
            // dependents for.
            if((autorbOneOffs != null) && (autorbOneOffs.length > 0))
            {
                OLogger.log(OLogger.FINE,
                            "\nRunning prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches ...");
                String[] oneOffIDs = new String[autorbOneOffs.length];

                for(int i = 0; i < autorbOneOffs.length; i++)
                {
                    oneOffIDs[i] = autorbOneOffs[i].getID(); // ID field of autorbOneOff
                }

                PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_AUTO_ROLLBACK_PREREQS, result);

                if((result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                        (result.getResult() == PrereqResult.ExecuteStatus.FAILED))
                {
                    buff.setLength(0);
                    buff.append("Prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe =
                        new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" for auto-rollback patches failed.");
                    throw pe;
                }

                OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
            }
        }

        ////////////////////////////////////////////////
        // CheckMinimumOPatchVersion
        // PatchObject input
        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
        PrereqResult pr2 = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS, pr2);

        if(pr2.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            buff.setLength(0);
            buff.append("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
            buff.append(pr2.toString());
            OLogger.println(buff.toString());
            throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        }
        else
        {
            OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
        }

        ///////////////////////////////////////////////
        // checkPatchApplyDependents
        // apOneOffs as parameter
        if(Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchApplyDependents\" ...");
            PrereqResult result = PrereqAPI.checkPatchApplyDependents(oracleHomePath, apOneOffs);

            if((result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) ||
                    (result.getResult() == PrereqResult.ExecuteStatus.FAILED))
            {
                buff.setLength(0);
                buff.append("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe =
                    new PrereqFailedException("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                throw pe;
            }
            else
            {
                // check optional WLS prereq patches
                StringBuffer wlsMsg = new StringBuffer(OPatchEnv.getBufferSize());
                wlsMsg.append("\n");
                StringBuffer wlsOneOff = new StringBuffer(OPatchEnv.getBufferSize());
                wlsOneOff.append(" ");
                boolean hasMissingWlsPrereqs = false;

                // apOneOffs must be non-null from here on. Each entry is read for both its
                // optional WLS patches and its prerequisite IDs.
                for(int i = 0; i < apOneOffs.length; i++)
                {
                    WLSPatch[] wp = apOneOffs[i].getWlsPrereqPatchIDs();
                    boolean curRndMissing = false;

                    // for each oneoff patch
                    ///////////////////////
                    wlsOneOff.setLength(0);
                    wlsOneOff.append(" ");

                    for(int j = 0; (wp != null) && (j < wp.length); j++)
                    {
                        // Only optional WLS patches that are missing are collected. For example,
                        // two such IDs on one patch give "The patch [ X ] needs optional WLS
                        // patch(es) [ A B ] that are not installed."
                        if(!wp[j].isRequired() && wp[j].isMissing())
                        {
                            hasMissingWlsPrereqs = true;
                            curRndMissing = true;
                            wlsOneOff.append(wp[j].getPatchID() + " ");
                        }
                    }

                    ///////////////////////
                    // missing messages!
                    if(curRndMissing)
                    {
                        wlsMsg.append("The patch [ ");
                        wlsMsg.append(apOneOffs[i].getID());
                        wlsMsg.append(" ] needs optional WLS patch(es) [");
                        wlsMsg.append(wlsOneOff.toString());
                        wlsMsg.append("] that are not installed.");
                        wlsMsg.append("\n");
                    }
                } // for each new apply oneoff

                if(hasMissingWlsPrereqs)
                {
                    // If missing WLS patches...
                    StringBuffer informMsg = new StringBuffer(OPatchEnv.getBufferSize());
                    informMsg.append(wlsMsg); // with all the missing messages

                    // Defaults to yes. Declining ends the operation with a RuntimeException whose
                    // message is empty.
                    boolean YesNo = OPatchEnv.proceedWithOperationDefaultYes(informMsg);

                    if(!YesNo)
                    {
                        throw new RuntimeException("");
                    }
                }

                ArrayList prereqIds = new ArrayList();

                for(int i = 0; i < apOneOffs.length; i++)
                {
                    String[] pOneOffs = apOneOffs[i].getPrereqPatchIDs();

                    // getPrereqPatchIDs is expected to return an array, not null, for every apply
                    // patch.
                    for(int c = 0; c < pOneOffs.length; c++)
                    {
                        prereqIds.add(pOneOffs[c]);
                    }
                }

                String[] prereqOneOffs = new String[prereqIds.size()];
                prereqIds.toArray(prereqOneOffs);

                StringBuffer commonIDs = new StringBuffer();
                boolean foundCommon = false;

                // find the common patch ids in auto rollback patch IDs and the
                // prerequisite patch IDs of the apply patches
                for(int j = 0; j < prereqOneOffs.length; j++)
                {
                    for(int k = 0; (autorbOneOffs != null) && (k < autorbOneOffs.length); k++)
                    {
                        if(prereqOneOffs[j].equals(autorbOneOffs[k].getID()))
                        {
                            foundCommon = true;
                            commonIDs.append(prereqOneOffs[j]);
                            commonIDs.append(" ");
                        }
                    }

                    if(foundCommon)
                    {
                        OLogger.println("The following prerequisite patch(es) are having conflicts or are subsets of the given patch(es). Please contact Oracle Support Services.");
                        OLogger.println(commonIDs.toString());
                        PrereqFailedException pe =
                            new PrereqFailedException("Prerequisite check \"CheckPatchApplyDependents\" failed.");
                        throw pe;
                    }
                    else
                    {
                        // Logged once for each prerequisite ID with no match. Nothing is logged
                        // when the apply patches have no prerequisites.
                        OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");
                    }
                }
            }
        }
    }
}
