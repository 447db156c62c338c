package oracle.opatch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchext.SecurePrompter;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Static helpers for a patch session. They group one-level jar actions by target jar, build the
 * shared jar action tree, configure OCM, interview the user for values, and compare OPatch
 * versions.
 */
public class OPatchSessionHelper
{
    /**
     * This method walks through the patchobject and
     * all of its child and clump all the jar action
     * together so that it can be process in one shot.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     * @param filteredPatchActions actions to leave out
     */
    public static void clubAllOneLevelJarActions(PatchObject po,
                                                 String ohPath,
                                                 HashSet filteredPatchActions
                                                 )
    {
        // Groups the non-filtered, one-level JarActions of all included components into
        // po.clubbedJars, one list per target jar path. It then logs every list, including lists
        // left by earlier calls.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::clubAllOneLevelJarActions() called");
        OLogger.debug(buff);
        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];
                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    // Only the filter here is applied before the clubbedJars lookup. clubbedJars
                    // is never cleared in this class, so lists from earlier calls remain. An
                    // action already listed under its key is marked duplicate instead of being
                    // added twice.
                    if (!filteredPatchActions.contains(ja))
                    {
                        // Multi-level jar actions never get a clubbedJars entry.
                        if (ja.isMultiLevel())
                        {
                            // no need to club multi level jar action.
                            continue;
                        }
                        else
                        {
                            //construct key
                            StringBuffer key = new StringBuffer(ohPath);
                            // The key is the full jar location under the home, for example "/oh" +
                            // "/" + "lib" + "/" + "x.jar" gives "/oh/lib/x.jar". Actions on the
                            // same jar share one list, whichever component they came from.
                            key.append(File.separator);
                            key.append(ja.getJarPath());
                            key.append(File.separator);
                            key.append(ja.getJarName());

                            String jarKey = key.toString();
                            //check if there is already a list associated
                            //with this key
                            if (po.clubbedJars.containsKey(jarKey))
                            {
                                ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                                // Duplicates are detected with contains, which uses
                                // JarAction.equals. The second and later equal actions are
                                // flagged, not the one already in the list.
                                if (!presentValue.contains(ja))
                                {
                                    presentValue.add(ja);
                                }
                                else
                                {
                                    ja.setDuplicate(true);
                                }
                                //now add the updated list to the po
                                po.clubbedJars.put(jarKey,presentValue);
                            }
                            else
                            {
                                ArrayList newValue = new ArrayList();
                                newValue.add(ja);
                                po.clubbedJars.put(jarKey,newValue);
                            }
                        }//end if (ja.isMultiLevel())
                    } //end if(!filteredPatchActions.contains(ja))
                }//end if (p instanceof JarAction)
            }//end for loop for internal action
        }//end for loop for components

        //log the clubbed actions for every jar entry
        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log(OLogger.FINE,
                    "\nLet us see if we can club jar actions and patch.");
        while (itr.hasNext())
        {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log(OLogger.FINE, "Jar Path -> "+myKey);
            OLogger.log(OLogger.FINE, "--- Clubbed Actions for this Jar Path -> ");
            for (int i=0; i<listAct.size(); i++)
            {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log(OLogger.FINE, ja.getChildPath());
            }
            OLogger.log(OLogger.FINE,"\n");
        }
    }

    /**
     * This method walks through the patchobject and
     * all of its child and clump all the jar action
     * together so that it can be process in one shot.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     */
    public static void clubAllOneLevelJarActions(PatchObject po,
                                                 String ohPath)
    {
        // Same grouping as the filtered overload, but every JarAction is considered.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::clubAllOneLevelJarActions() called");
        OLogger.debug(buff);
        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];
                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    if (ja.isMultiLevel())
                    {
                        // no need to club multi level jar action.
                        continue;
                    }
                    else
                    {
                        //construct key
                        StringBuffer key = new StringBuffer(ohPath);
                        key.append(File.separator);
                        key.append(ja.getJarPath());
                        key.append(File.separator);
                        key.append(ja.getJarName());

                        String jarKey = key.toString();
                        //check if there is already a list associated with this key
                        if (po.clubbedJars.containsKey(jarKey))
                        {
                            ArrayList presentValue = (ArrayList)po.clubbedJars.get(jarKey);
                            if (!presentValue.contains(ja))
                            {
                                presentValue.add(ja);
                            }
                            else
                            {
                                ja.setDuplicate(true);
                            }
                            //now add the updated list to the po
                            po.clubbedJars.put(jarKey,presentValue);
                        }
                        else
                        {
                            ArrayList newValue = new ArrayList();
                            newValue.add(ja);
                            po.clubbedJars.put(jarKey,newValue);
                        }
                    }//end if (ja.isMultiLevel())
                }//end if (p instanceof JarAction)
            }//end for loop for internal action
        }//end for loop for components

        //log the clubbed actions for every jar entry
        Set jaSet = po.clubbedJars.keySet();
        Iterator itr = jaSet.iterator();
        OLogger.log(OLogger.FINE,
                    "\nLet us see if we can club jar actions and patch.");
        while (itr.hasNext())
        {
            String myKey = (String)itr.next();
            ArrayList listAct = (ArrayList)po.clubbedJars.get(myKey);
            OLogger.log(OLogger.FINE, "Jar Path -> "+myKey);
            OLogger.log(OLogger.FINE, "--- Clubbed Actions for this Jar Path -> ");
            for (int i=0; i<listAct.size(); i++)
            {
                JarAction ja = (JarAction)listAct.get(i);
                OLogger.log(OLogger.FINE, ja.getChildPath());
            }
            OLogger.log(OLogger.FINE,"\n");
        }
    }


    /**
     * This method is a helper method which builds the JarActionEntityTree
     * with only applicable jarAction.
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     */
    public static void constructJarActionTree(PatchObject po,
                                              String ohPath)
    {
        // Rebuilds the shared tree from the immediate jar and delete-jar actions of the included
        // components, skipping duplicates. The patched status is then reset from the whole tree.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::constructJarActionTree() called");
        if (OPatchEnv.isOPatchDebug()) {
            OLogger.debug(buff);
        }
        // The tree root is shared through a static accessor, so its children are dropped first.
        // Otherwise nodes from a previous build would stay in the tree.
        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;
        // The delete jar action cache is reset before any node is added, so a rebuild starts from
        // an empty cache.
        JarActionHelper.initDeleteJarActionCache();

        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];

                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    // Actions flagged as duplicates by clubAllOneLevelJarActions are skipped here.
                    // The flag only takes effect if clubbing ran first on the same action objects.
                    if (!ja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer(
                            "Adding Jar Action: " + ja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else if (p instanceof DeleteJarAction) {
                    DeleteJarAction dja = (DeleteJarAction)p;
                    if (!dja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer ("Adding Delete Jar Action: " + dja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, dja, JarActionEntityTree.getRoot());
                    }
                }
            }//end for loop for position of internal action
        }
        //set the patched status in JarActionTree as per the patched status from OUI
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    /**
     * This method is a helper method which builds the JarActionEntityTree
     * with only applicable jarAction. We also take filter into account
     * consideration while building the tree
     * @param po the source patch object
     * @param ohPath the oracle_home where the patch is being applied
     * @param filteredPatchActions filter them out
     */
    public static void constructJarActionTree(PatchObject po,
                                              String ohPath,
                                              HashSet filteredPatchActions
                                              )
    {
        // Same as the unfiltered build, except that actions in filteredPatchActions are left out.
        // This applies to delete jar actions as well as jar actions.
        StringBuffer buff = new StringBuffer(
            "OPatchSessionHelper::constructJarActionTree() called");
        if (OPatchEnv.isOPatchDebug()) {
            OLogger.debug(buff);
        }

        JarActionEntityTree.getRoot().setChilds(null);

        PatchComponent[] includedComponents =
            po.getIncludedPatchComponents();
        PatchAction[] applicablePatchActions = new PatchAction[0];
        int includedLen = includedComponents.length;

        JarActionHelper.initDeleteJarActionCache();

        for (int i=0; i<includedLen; i++)
        {
            PatchComponent pc = includedComponents[i];
            applicablePatchActions =
                po.getImmediatePatchActionsToExecuteForComponent(pc);
            for(int j=0; j<applicablePatchActions.length; j++)
            {
                PatchAction p = applicablePatchActions[j];

                //since we want to group only jar actions
                if (p instanceof JarAction)
                {
                    JarAction ja = (JarAction)p;
                    if (!filteredPatchActions.contains(ja) &&
                        !ja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer("Adding Jar Action: " + ja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, ja, JarActionEntityTree.getRoot());
                    }
                }
                else if (p instanceof DeleteJarAction) {
                    DeleteJarAction dja = (DeleteJarAction)p;
                    if (!filteredPatchActions.contains(dja) &&
                        !dja.isDuplicate())
                    {
                        if (OPatchEnv.isOPatchDebug()) {
                        buff = new StringBuffer ("Adding DeleteJar Action: " + dja.toString());
                        OLogger.debug(buff.toString());
                        }
                        JarActionEntityTree.addJarActionNodes(ohPath, dja, JarActionEntityTree.getRoot());
                    }
                }
            }//end for loop for position of internal action
        }
        //set the patched status in JarActionTree as per the patched status from OUI
        MultiJarUtil.resetPatchedStatusInJarActionTree(JarActionEntityTree.getRoot());
    }

    /**
     *  In case of OCM, just configure OCM.
     *
     *  @param readServices - read services passed on for Middleware Home OCM.
     *  @param ohPath - the oracle_home being patched.
     *  @throws - OCMException - if exception while processing OCM.
     *  @throws - Exception
     *  @return - no return value.
     */
    public static void processOCM(IIPMReadServices readServices, String ohPath)
        throws OCMException, Exception
    {
        // Configures OCM through either the Middleware Home or the Oracle Home, depending on
        // Rules.shouldDoMiddlewareHomeOCM. It is skipped entirely in SDK mode and for model code
        // 2.
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::processOCM()");
        OLogger.debug(buff);
        // check if we should process the OCM
        // if sdk mode, we should bypass this phase
        // we should not also process for snowball
        if (OPatchEnv.isOPatchSDKMode()) {
            OLogger.justlog(OLogger.INFO, "OCM install-config is skipped for SDK mode.");
            return;
        }
        // The patching model is checked after SDK mode. Both checks return before any OCM work or
        // response-file cleanup.
        int homePatchingModel = PatchingModel.returnModelCode(ohPath);
        // model code 2 is a 'snowball' home
        if (homePatchingModel == 2)
        {
           OLogger.justlog(OLogger.INFO, "OCM install-config is skipped as the home is 'snowball'.");
           return;
        }

        // Only OCMException reaches the caller; any other failure is logged and swallowed, so the
        // method then returns normally. The finally block still runs in every such case, but not
        // on the SDK or snowball early returns, because those return before the try.
        try
        {
            // check if we need to consider the MWHome or OUI based OH
            if (Rules.shouldDoMiddlewareHomeOCM())
            {
                OLogger.justlog(OLogger.INFO, "Need to look into Middleware Home to configure OCM");
                String mwHome = OPatchFmwEnv.getMwHome();
                SCM.processMiddlewareOCM(mwHome, ohPath, readServices);
            }
            else
            {
                OLogger.justlog(OLogger.INFO, "Need to look only in the OUI based Oracle Home to configure OCM");
                SCM.processOCM(ohPath);
            }
        }
        catch (OCMException excep)
        {
            throw excep;
        }
        catch(Exception e)
        {
            OLogger.printStackTrace(e);
        }
        finally {
            // check if we need to delete the ocm_response file
            if (OPatchEnv.isOcmRespFileDelete()) {
                StringBuffer ocmRespFile = new StringBuffer();
                // The response file is ocmRespFile inside the home's patch storage directory, for
                // example "<storage>" + "/" + "ocmRespFile".
                ocmRespFile.append(OPatchEnv.getPatchStorageDirectoryPath(ohPath));
                ocmRespFile.append(File.separator);
                ocmRespFile.append("ocmRespFile");
                boolean ocmDelSuccess = SCM.deleteResponseFile(ocmRespFile.toString());
                // A failed delete is only logged and does not change the outcome of the method.
                if (!ocmDelSuccess)
                {
                    OLogger.printlnOnLog(OLogger.INFO, OLogger.getString("OUI-67299",
                                new Object[] {ocmRespFile.toString()}));
                }
            }
        }
    }

    /**
     *  this method is to interview the user for certain values
     *
     *  @param icv - variables for which interview needs to happen.
     *  @param defaultVals - default value if needed to be displayed.
     *  @throws - runtimeexception
     *  @return - void.
     */
    public static void interviewUser(
            InterviewContextVar[] icv,
            HashMap defaultVals)
        throws RuntimeException
    {

        try
        {
            StringBuffer buff = new StringBuffer("OPatchSessionHelper::interviewUser()");
            OLogger.debug(buff);
            // An interview needs at least one variable. A null or empty array is rejected before
            // any property is read.
            if (icv == null || icv.length == 0)
            {
                throw
                    new RuntimeException("Got corrupt Interview Object as input.");
            }

            StringBuffer sb = null;

            /*
             * userConfigFile and userKeyFile should be used together.
             */
            // First get the values for userConfigFile and userKeyFile from user properties,
            // 3 cases,
            // 1. when both files configured,  set as secure password
            // 2. only one file configured , throws out errors
            // 3. no files configured.
            Properties userProps = OPatchEnv.getOPatchProperties();
            String userConfigFile = userProps.getProperty("userConfigFile");
            String userKeyFile = userProps.getProperty("userKeyFile");

            // The two files only count as a pair. Only when both are non-blank are they trimmed
            // and copied into the matching interview variables. AdminUser and AdmP are then
            // overwritten with the file paths, so the property lookup below finds them filled. If
            // just one is set outside silent mode, nothing is recorded here and the usual
            // resolution applies.
            if ( userConfigFile != null && userConfigFile.trim().length() > 0) {
              if (userKeyFile != null && userKeyFile.trim().length() > 0) {
                // userKeyFile and userConfigFile are both set in response or command line
                // userKeyFile and userConfigFile should be set in interview variable
                for (int i=0; i<icv.length; i++)
                {
                    InterviewContextVar curObj = icv[i];
                    String var = curObj.getContextVarName();
                    if  ("userConfigFile".equals(var))
                        curObj.setContextVarValue(userConfigFile.trim().toCharArray());
                    else if ("userKeyFile".equals(var))
                        curObj.setContextVarValue(userKeyFile.trim().toCharArray());
                }
                // if we are able to set userConfigFile and userKeyFile, we will set the
                // AdminUser and AdmP at the same time.
                userProps.setProperty("AdminUser", userConfigFile.trim());
                userProps.setProperty("AdmP", userKeyFile.trim());
              } else if (OPatchEnv.isSilent())
              {
                // if userConfigFile is set but userKeyFile is not
                // if it's in silent mode , except
                sb = new StringBuffer("userKeyFile");
              }
            } else {
              // In silent mode, a missing config file is always reported. If the key file is also
              // missing, both names are listed, for example "userConfigFile, userKeyFile".
              if (OPatchEnv.isSilent())
              {
                // OPatch must exit when userConfigFile is not set
                if (userKeyFile != null && userKeyFile.trim().length() > 0)
                    sb = new StringBuffer("userConfigFile");
                else
                    sb = new StringBuffer("userConfigFile").append(", ").append("userKeyFile");
              }

            }

            // same handling for the Node Manager config and key files
            String nmConfigFile = userProps.getProperty("NodeManagerConfigFile");
            String nmKeyFile = userProps.getProperty("NodeManagerKeyFile");
            String error = null;
             if ( nmConfigFile != null && nmConfigFile.trim().length() > 0) {
              if (nmKeyFile != null && nmKeyFile.trim().length() > 0) {
                // nmConfigFile and nmKeyFile are both set in response or command line
                // nmConfigFile and nmKeyFile should be set in interview variable
                for (int i=0; i<icv.length; i++)
                {
                    InterviewContextVar curObj = icv[i];
                    String var = curObj.getContextVarName();
                    if  ("NodeManagerConfigFile".equals(var))
                        curObj.setContextVarValue(nmConfigFile.trim().toCharArray());
                    else if ("NodeManagerKeyFile".equals(var))
                        curObj.setContextVarValue(nmKeyFile.trim().toCharArray());
                }
                // if we are able to set nmConfigFile and nmKeyFile, we will set the
                // NodeManagerUsername and NMP at the same time.
                userProps.setProperty("NodeManagerUsername", nmConfigFile.trim());
                userProps.setProperty("NMP", nmKeyFile.trim());
               } else if (OPatchEnv.isSilent())
              {
                // if nmConfigFile is set but nmKeyFile is not
                // if it's in silent mode , except
                error =  "NodeManagerKeyFile";
              }
            } else {
              if (OPatchEnv.isSilent())
              {
                // OPatch must exit when nmConfigFile is not set
                //Save the error string for later use.
                if (nmKeyFile != null && nmKeyFile.trim().length() > 0)
                    error = "NodeManagerConfigFile";
                else
                    error = "NodeManagerConfigFile, NodeManagerKeyFile";
              }
            }

            //If the error string is set then throw error using sb.
            if (error != null) {
              // The Node Manager names are appended after a bare comma. For example, "userKeyFile"
              // and "NodeManagerConfigFile, NodeManagerKeyFile" give
              // "userKeyFile,NodeManagerConfigFile, NodeManagerKeyFile".
              if (sb == null)
                sb = new StringBuffer(error);
              else
                sb =sb.append(",").append(error);
            }

            // Each variable is resolved in order: environment, then user properties, then a
            // prompt. A step runs only while the value is still empty, so a non-blank environment
            // value skips the later steps.
            for (int i=0; i<icv.length; i++)
            {
                InterviewContextVar curObj = icv[i];
                String val = new String(curObj.getContextVarValue());
                String var = curObj.getContextVarName();
                String desc = curObj.getContextVarDesc();
                boolean isVisible = curObj.isVisible();
                //first try from environment
                if (curObj.isEnv() && val.equals(""))
                {
                    OLogger.println("Trying to get value for \"" + var + "\" from the environment...");
                    val = OUIReplacer.getEnv(curObj.getContextVarName());
                    curObj.setContextVarValue(val.toCharArray());
                }
                //second try from properties
                if (curObj.isPrompt() && val.equals(""))
                {
                    // In silent mode, a prompt-able variable with no property value is added to sb
                    // instead of prompting. AdminUser, AdmP, NodeManagerUsername and NMP are
                    // excluded from that list. The inner if-else is the body of that exclusion
                    // check.
                    String valueFromUserProps = userProps.getProperty(var);
                    if (valueFromUserProps != null && valueFromUserProps.trim().length() > 0)
                        curObj.setContextVarValue(valueFromUserProps.trim().toCharArray());
                    else
                    {
                        //If the value is silent mode throw error otherwise
                        //try prompting the user
                        if (OPatchEnv.isSilent())
                        {
                          //AdminUser and AdmP will always exist after interview, so just skip here to
                          //avoid error out
                          if (!"AdminUser".equals(var) && !"AdmP".equals(var) &&
                              !"NodeManagerUsername".equals(var) && !"NMP".equals(var))
                          if (sb == null)
                              sb = new StringBuffer(var);
                          else
                              sb.append(", ").append(var);
                        }
                        else {
                          //third try prompt the user
                          try
                          {
                            // A default is offered only when defaultVals is non-null. Its entry
                            // for the variable name must be a String or null.
                            char[] secureStr =
                                SecurePrompter.readResponse(
                                            desc,
                                            defaultVals!=null?(String)defaultVals.get(var):null,
                                            isVisible
                                            );
                            curObj.setContextVarValue(secureStr);
                          }
                          catch(RuntimeException e)
                          {
                            throw e;
                          }
                        }
                    }
                }
                char[] secureVal = curObj.getContextVarValue();
                // This check runs for each variable inside the loop. In silent mode, a required
                // variable still empty here throws at once with its own message, before the
                // collected names in sb are reported. That also applies to AdminUser, AdmP,
                // NodeManagerUsername and NMP, which are left out of sb.
                if (curObj.isRequired() && (secureVal == null || secureVal.length == 0))
                {
                    throw new RuntimeException(
                                              "\nYou cannot have a null (or) empty value for this variable \""+
                                              var + "\""
                                              );
                }

            }
            // All names collected in silent mode are reported together in one error, only after
            // every variable has been looked at.
            if (sb != null) {
                throw new RuntimeException(OLogger.getString("OUI-67715",
                                new Object[] {sb.toString()}));
            }

        }
        catch(RuntimeException e)
        {
            throw e;
        }

    }

    private static boolean compareVersion(String s1, String s2) throws Exception
    {
        if (s1 == null || s1.trim().length() == 0)
        {
            throw new Exception("Current OPatch version is invalid.");
        }
        if (s2 == null || s2.trim().length() == 0)
        {
            return true;
        }

        // s1 and s2 are split without trimming, and each part goes to Integer.parseInt. A
        // non-numeric part or surrounding spaces throw NumberFormatException.
        String[] va1 = s1.split("\\.");
        String[] va2 = s2.split("\\.");
        int min = (va1.length < va2.length) ? va1.length : va2.length;
        for (int i = 0; i < min; i ++) {
            int x = Integer.parseInt(va1[i]);
            int y = Integer.parseInt(va2[i]);
            if (x > y) {
                return true;
            } else if (x < y) {
                return false;
            }
        }

        // All common parts are equal here. s1 counts as new enough only if it has at least as many
        // parts as s2.
        if (va1.length >= va2.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether minimum OPatch version requirement is meet in patch objects,
     * against the caller version.
     * @param patchObjects
     * @throws RuntimeException
     */
    public static void checkMinOPatchVersions(PatchObject[] patchObjects) throws RuntimeException {
        // Uses the caller's version as the one the patch requirements are checked against.
        checkMinOPatchVersions(patchObjects, OPatchEnv.getCallerVersion());
    }
}
