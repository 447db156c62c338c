/*
 * Classifies an Oracle home by which control tools exist under its bin directory and by what
 * srvctl or crsctl print, then checks whether services from that home are still running. Every
 * external command goes through cmdToExecute, which reports success through the static
 * outputExists and failure output through the static errorMsg, so callers must read those right
 * after the call before the next command overwrites them. getDBType is the common entry point:
 * getDBName, dbInstances and dbServiceIsRunning each call it first and then read what it left in
 * patchingHomeMatchedInstances, dbName and the restart flags. The static fields are shared by
 * every DBOperations object.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

public class DBOperations {

	String dbType = "";
	/**
	 * Type labels returned by getDBType; callers compare them with equalsIgnoreCase.
	 */
	final String typecrs = "CRS";
	final String typerac = "RAC";
	final String typesidb = "SIDB";
	final String typesihaDB = "SIHADB";
    final String typehas = "HAS";
    /**
     * Output markers. The HAS marker must equal a whole crsctl line ignoring case, while the SIDB,
     * restart and not-cluster texts are substring matches; the not-cluster text has a %s that is
     * filled with the database name.
     */
    final String hasErrorMessage = "Parse Error:";
	final String sidbErrMsg = "Unable to retrieve Oracle Clusterware home";
	final String restartMsgErr = "PRKO-2012 : instance object is not supported in Oracle Restart";
	final String notClusterMsgErr = "PRCD-1035 : Database %s is not a cluster database";
	/**
	 * UNSUPPORTED means the type or name could not be determined; NOFALLBACK is what tnsParser
	 * returns when tnsnames.ora is missing.
	 */
	final String nosupport = "UNSUPPORTED";
	final String nofallback = "NOFALLBACK";
	final String TAGMSG = "[FUSER FALLBACK] ";
	/**
	 * Static, so shared across objects: getRestartOutput clears and sets the two restart flags and
	 * restartDBID, while getDBType, getDBName and setDBName write dbName.
	 */
	public static boolean restartCmdError = false;
	public static boolean restartDBStatus = false;
	public static String dbName = "";
	public static String restartDBID = "";

	/**
	 * Filled by getDBType with the database names whose configured home equals the patched home;
	 * entries persist across calls and are only de-duplicated, not cleared, at the start of
	 * getDBType.
	 */
	ArrayList<String> patchingHomeMatchedInstances = new ArrayList<String>();
	/**
	 * Databases whose instance status reported "is running" in dbServiceIsRunning; this class only
	 * appends to it.
	 */
	public ArrayList<String> serviceRunningList = new ArrayList<String>();
	/**
	 * True only when the most recent cmdToExecute ran a process that exited with 0.
	 */
	public static boolean outputExists = false;
	String[] supportedDBTypes = { typesidb, typerac, typecrs, typehas };

	/**
	 * Tool paths under the home's bin directory, recomputed on each getDBType call.
	 */
	Path srvctlLoc;
	Path crsctlLoc;
	/**
	 * Holds the stdout collected from the last failed command, or the empty string after a
	 * success.
	 */
	public static String errorMsg = "ERROR";
	public String envVarOH = "ORACLE_HOME";

	private String[] dbInstances;

	/**
	 * Runs the command through Runtime.exec, which splits the string on whitespace, so arguments
	 * cannot contain spaces. Only stdout is read, with each line followed by "\n". On exit 0 it
	 * sets outputExists and returns the output; on a non-zero exit or an IO or interrupt exception
	 * it stores whatever was read in errorMsg and returns that. Callers must therefore test
	 * outputExists rather than the returned string.
	 */
	public String cmdToExecute(String cmd) {
		StringBuilder op = new StringBuilder();
		// Both shared results are reset first so that a success from an earlier command cannot
		// leak into this one.
		outputExists = false;
		errorMsg = "";
		try {
			Process pr = Runtime.getRuntime().exec(cmd);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(pr
					.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					op.append(line + "\n");
				}
			}

			// Waiting only after stdout is drained keeps a child with large output from blocking
			// on a full pipe.
			int exitCode = pr.waitFor();
			if (exitCode == 0) {
				outputExists = true;
				return op.toString();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		errorMsg = op.toString();
		return errorMsg;
	}
	
	/**
	 * When the instance-status command fails and any output line carries one of the two
	 * not-clustered messages, reruns as "status database -db name". Only the last matching line is
	 * used. It returns true only when that rerun reports "is running". It also updates the static
	 * restart flags, which it first clears, so they describe this database only.
	 */
	private boolean getRestartOutput(String srvctlLoc, String cmd, String dbNameLocal) {
		restartCmdError = false;
		restartDBStatus = false;
		String op = cmdToExecute(cmd);
		String[] opMulti = op.trim().split(
				System.lineSeparator());
		// A successful instance-status command leaves both restart flags false and returns false
		// without any rerun.
		if (!outputExists) {
			for (int i = opMulti.length - 1; i >= 0; i--) {
				if (opMulti[i].trim().contains(
						restartMsgErr)
						|| opMulti[i].trim().contains(
								String.format(notClusterMsgErr, dbNameLocal))) {
					OLogger.printlnOnLog(TAGMSG
							+ "DB is in restart mode and switching to database command : "
							+ opMulti[i]);
					StringBuffer cmdToRun = new StringBuffer();
					cmdToRun.append(srvctlLoc);
					cmdToRun.append(" status database -db ");
					cmdToRun.append(dbNameLocal);
					OLogger.printlnOnLog(TAGMSG + "Running :"
							+ cmdToRun.toString());
					op = "";
					// This is set before the rerun, so it stays true even if the database command
					// fails. getDBType then treats the home as SIHADB.
					restartCmdError = true;
					op = cmdToExecute(cmdToRun.toString());
					// The whole trimmed output is searched. For example, "Database orcl is running
					// on node n1" gives true and sets restartDBID to orcl.
					if (op.trim().contains("is running")) {
						restartDBStatus = true;
						restartDBID = dbNameLocal;
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Chooses the type in a fixed order. If crsctl is present the home is CRS, or HAS when the
	 * check output has the parse-error line. Otherwise, if srvctl is present, the database checks
	 * run. When neither tool exists the result is UNSUPPORTED. Exceptions are rethrown unchanged.
	 */
	public String getDBType(String oh) throws RuntimeException {
		try {
			// Duplicates left by earlier calls are collapsed through a HashSet, and the list order
			// is not kept.
			Set<String> removeDup = new HashSet<String>(
					patchingHomeMatchedInstances);
			patchingHomeMatchedInstances.clear();
			patchingHomeMatchedInstances.addAll(removeDup);
			// The home is passed to OUIReplacer.setEnv under ORACLE_HOME before any tool runs.
			OUIReplacer.setEnv("ORACLE_HOME", oh);

			srvctlLoc = Paths.get(oh, File.separator, "bin", File.separator,
					"srvctl");
			crsctlLoc = Paths.get(oh, File.separator, "bin", File.separator,
					"crsctl");

			String op = "";

			// Check if the given OH is CRS or RAC
			// crsctl check crs : only for CRS
			// srvctl config database -home : RAC
			// check the output for CRS whether crs returned or not
			if (Files.exists(crsctlLoc)) {
				StringBuffer cmdToRun = new StringBuffer("");

				cmdToRun.append(crsctlLoc);
				cmdToRun.append(" check crs");
				OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
				op = cmdToExecute(cmdToRun.toString());
				String[] opMulti = op.trim().split(
						System.lineSeparator());
				// Only a line that equals "Parse Error:" ignoring case marks HAS. A failed crsctl
				// command still yields CRS, since outputExists is not consulted here.
				for (int i = opMulti.length - 1; i >= 0; i--) {
					if (opMulti[i]
							.equalsIgnoreCase(hasErrorMessage) ) {					
						return typehas;
					}
				}
				return typecrs;
			} else if (Files.exists(srvctlLoc)) {
				StringBuffer cmdToRun = new StringBuffer("");
				cmdToRun.append(srvctlLoc);
				cmdToRun.append(" config database -home ");

				OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
				op = cmdToExecute(cmdToRun.toString());
				// On success each output line is split on whitespace, with the first token taken
				// as the database name and the second as its home; lines with fewer than two
				// tokens are skipped. For example, "orcl /u01/db" matches when oh is "/u01/db".
				// The comparison ignores case but needs the exact text, so "/u01/db/" would not
				// match.
				if (outputExists) {
					String[] opMulti = cmdToExecute(cmdToRun.toString())
							.split("\n");
					for (int i = 0; i < opMulti.length; i++) {
						String[] getDBHome = opMulti[i].split("\\s+");
						if (getDBHome.length < 2) {
							continue;
						}
						String homePath = getDBHome[1].trim();
						String instanceName = getDBHome[0].trim();
						if (oh.equalsIgnoreCase(homePath)) {
							OLogger.printlnOnLog(TAGMSG
									+ "Patching Oracle Home: " + oh);
							OLogger.printlnOnLog(TAGMSG + "DB Home path from command: " + homePath);
							cmdToRun = new StringBuffer("");
							cmdToRun.append(srvctlLoc);
							cmdToRun.append(" status instance -db ");
							cmdToRun.append(instanceName);
							cmdToRun.append(" -node ");
							cmdToRun.append(getHostname());
							OLogger.printlnOnLog(TAGMSG + "Running :"
									+ cmdToRun.toString());
							// Restart detection runs first. If a matching line triggered the
							// rerun, the home is SIHADB and dbName is this database, whatever the
							// rerun printed.
							getRestartOutput(srvctlLoc.toString(), cmdToRun.toString(), instanceName);
							if (restartCmdError) {
								setDBName(instanceName);
								return typesihaDB;
							}
							// The instance status is run again. A failure here without the restart
							// messages makes the home SIDB and stops at this first failing
							// database.
							op = cmdToExecute(cmdToRun.toString());
							if (!outputExists) {	
								setDBName(instanceName);
								return typesidb;							
							}
							
							// Only databases whose instance status succeeded are collected. After
							// the loop the type is RAC even when none matched, and dbName holds
							// the list's toString form, such as "[orcl, test]".
							patchingHomeMatchedInstances.add(instanceName);
						}
					}
					dbName = patchingHomeMatchedInstances.toString();
					OLogger.printlnOnLog(TAGMSG + "DB unique name is : "
							+ dbName);
					return typerac;
				}
				// When the listing command fails, SIDB is chosen only if its output contains the
				// clusterware-home message; any other failure gives UNSUPPORTED.
				if (!outputExists && errorMsg.contains(sidbErrMsg)) {
					return typesidb;					
				}
				return nosupport;
			} else {
				OLogger.printlnOnLog(TAGMSG
						+ "Both crsctl and srvctl are not present in home and no fallback.");
				return nosupport;
			}
		} catch (Exception e) {
			throw (e);
		}
	}

	public void setDBName(String name) {
		if ((name != "" || name != null)) {
			dbName = name;
		}
	}
	
	/**
	 * Resets the static dbName, then maps the type. RAC returns the one database getDBType matched
	 * (UNSUPPORTED when none or several did), and SIDB the service name from tnsnames.ora. CRS
	 * returns "asm" and HAS returns "HAS". Any other type, SIHADB included, gives UNSUPPORTED.
	 */
	public String getDBName(String oh) throws IOException {
		dbName = "";
		String type = getDBType(oh);
		if (type.equalsIgnoreCase(typerac)) {
			// A set is needed because the list can still hold entries from earlier getDBType
			// calls; exactly one distinct name is accepted.
			Set<String> matched = new HashSet<String>(patchingHomeMatchedInstances);
			if (matched.size() != 1) {
				OLogger.printlnOnLog(TAGMSG + "WARNING: Unable to get DB Name");
				return nosupport;
			} else {
				return matched.iterator().next();
			}
		}
		if (type.equalsIgnoreCase(typesidb)) {
			// get the DB id
			String sidbID = tnsParser(oh);
			if (sidbID == null || sidbID.isEmpty()) {
				OLogger.printlnOnLog(TAGMSG
						+ "WARNING : Unable to get SIDB Name");
				return nosupport;
			} else {
				return sidbID;
			}
		}
		if (type.equalsIgnoreCase(typecrs)) {
			return "asm";
		}
		if (type.equalsIgnoreCase(typehas)) {
			return "HAS";
		}
		return nosupport;

	}

	/**
	 * Reads the home's network/admin/tnsnames.ora line by line. For each line containing
	 * SERVICE_NAME it keeps the text after the last "=", removes ")" and all whitespace, then cuts
	 * at the first ".". For example, "(SERVICE_NAME = orcl.world))" gives "orcl". The value from
	 * the last such line is returned; a file with no such line yields the empty string, and a
	 * missing file yields NOFALLBACK.
	 */
	public String tnsParser(String oh) throws IOException {

		// get the tns name for the given path
		Path filePath = Paths.get(oh, File.separator, "network", File.separator,
				"admin", File.separator, "tnsnames.ora");
		ArrayList<String> allSIDBIDs = new ArrayList<String>();
		File file = new File(String.valueOf(filePath.toFile()));
		String strDBID = "";
		OLogger.printlnOnLog(TAGMSG + "Reading tnsnames.ora : " + file.toString());
		if (file.exists()) {
			try (Scanner scanTns = new Scanner(new File(String.valueOf(file)))) {

				while (scanTns.hasNext()) {
					String str = scanTns.nextLine();
					if (str.contains("SERVICE_NAME")) {
						strDBID = str.replaceAll(".*=", "");
						strDBID = strDBID.replaceAll("\\)", "");
						strDBID = strDBID.replaceAll("\\s", "");
						strDBID = strDBID.replaceAll("\\..*", "");
						if (strDBID == null && strDBID == "") {
							OLogger.printlnOnLog(TAGMSG
									+ "Error: Unable to get SIDB from tnsnames.ora.");
						} else {
							allSIDBIDs.add(strDBID);
						}
					}
				}
			}
			OLogger.printlnOnLog(TAGMSG
					+ "SIDB that is congiured in tnsnames.ora : " + strDBID);
			return strDBID;
		} else {
			return nofallback;
		}

	}

	/**
	 * Only a RAC home yields instances. It resolves the single database through getDBName (which
	 * runs getDBType again), runs "srvctl config database -db name", and takes the line containing
	 * "Database instances". It drops everything through the last ": " and splits the rest on
	 * commas without trimming, so "Database instances: orcl1,orcl2" gives {orcl1, orcl2}. Every
	 * other outcome returns a one-element array holding the empty string.
	 */
	public String[] dbInstances(String oh) throws IOException {

		String type = getDBType(oh);
		String op = "";
		OLogger.printlnOnLog(TAGMSG + "get dbInstances() ");
		StringBuffer cmdToRun = new StringBuffer("");

		if (type.equalsIgnoreCase(typerac)) {

			String dbNameLocal = getDBName(oh);

			srvctlLoc = Paths.get(oh, File.separator, "bin", File.separator,
					"srvctl");
			cmdToRun = new StringBuffer();
			cmdToRun.append(srvctlLoc);
			cmdToRun.append(" config database -db ");
			if (dbNameLocal == null || dbNameLocal == "") {
				OLogger.printlnOnLog(TAGMSG
						+ "No service configured for the home : " + oh);
				return new String[] { "" };
			}
			cmdToRun.append(dbNameLocal);
			OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
			op = cmdToExecute(cmdToRun.toString());
			if(!outputExists){
				OLogger.printlnOnLog(TAGMSG +"WARNING : Unable to get DB instances as the srvctl command does not return."
						+ "Please make sure that services are properly shut down");
				return new String[] { "" };
			}
			OLogger.printlnOnLog(TAGMSG + "Command Output : \n" + op);
			String[] cmdOPInstances = op.split(System.lineSeparator());
			for (String str : cmdOPInstances) {
				if (str.contains("Database instances")) {
					str = str.replaceAll(".*: ", "");
					OLogger.printlnOnLog("str : " + str);
					String dbInstances[] = new String[str.split(",").length];
					dbInstances = str.split(",");
					return dbInstances;
				}
			}
		}
		OLogger.printlnOnLog(TAGMSG
				+ "The current home does not have instances as type is : "
				+ type);
		return new String[] { "" };
	}

	/**
	 * Returns the raw hostname output, including its trailing newline, or the failure output when
	 * the command fails; callers append it directly after -node, where exec's whitespace split
	 * drops the newline.
	 */
	public String getHostname() {
		return cmdToExecute("hostname");
	}

	/**
	 * Branches on getDBType. SIHADB uses the restart flags that call left. RAC checks each matched
	 * database's instance on this host. SIDB looks for an ora_pmon_ process of the tnsnames
	 * service. CRS and HAS run crsctl only when getcrshome reports this same home. Running
	 * services produce warnings on standard output, and a type that cannot be checked gives false.
	 */
	public boolean dbServiceIsRunning(String oh) throws IOException {

		StringBuffer cmdToRun = new StringBuffer("");
		String type = getDBType(oh);
		OLogger.printlnOnLog(TAGMSG
				+ "Check dbServiceIsRunning or not for type : " + type);
		if ((type.equalsIgnoreCase(typesihaDB))) {

			// Both flags come from the getRestartOutput run inside getDBType; an SIHADB home whose
			// database was not reported running falls through to the final false.
			if (restartCmdError && restartDBStatus) {
				 OLogger.printlnOnLog(TAGMSG + "service that is running from OH  : " + restartDBID);
				 OLogger.printlnOnLog(TAGMSG + "Kindly shutdown the services for the given OH : " + oh);
						return true;
			}
		} else if ((type.equalsIgnoreCase(typerac))) {
			Set<String> removeDup = new HashSet<String>(
					patchingHomeMatchedInstances);
			patchingHomeMatchedInstances.clear();
			patchingHomeMatchedInstances.addAll(removeDup);
			boolean racStatus = false;
			if (patchingHomeMatchedInstances.size() <= 0) {
				OLogger.printlnOnLog(TAGMSG
						+ "No service has been configured for the given OH : "
						+ oh);
				return false;
			} else {
				for (String dbInst : patchingHomeMatchedInstances) {

					String dbNameLocal = dbInst;
					OLogger.printlnOnLog(TAGMSG
							+ "Check for Instance  : " + dbInst);

					srvctlLoc = Paths.get(oh, File.separator, "bin",
							File.separator, "srvctl");
					cmdToRun = new StringBuffer();
					cmdToRun.append(srvctlLoc);
					cmdToRun.append(" status instance -db ");
					if (dbNameLocal == null || dbNameLocal == "") {
						OLogger.printlnOnLog(TAGMSG
								+ "DBName is null and no DB service is being run from OH");
						return false;
					}
					cmdToRun.append(dbNameLocal);
					cmdToRun.append(" -node ");
					cmdToRun.append(getHostname());
					// getRestartOutput may change the static restart flags here, but its result is
					// not used; the same status command is rerun below for the outcome.
					getRestartOutput(srvctlLoc.toString(), cmdToRun.toString(), dbNameLocal);
					OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
					String op = cmdToExecute(cmdToRun.toString());
					op.trim().split(
							System.lineSeparator());
					// A failed status command is logged and skipped, and racStatus stays true once
					// any database was running. For example, with two databases where only the
					// second is running, the result is true.
					if (outputExists) {
						OLogger.printlnOnLog(TAGMSG + "Command output : " + op);
						if (op.contains("is running")) {
							System.out
									.println("WARNING : OH Service is running.  Please shutdown the services of OH");
							System.out
									.println("Service that is running : \n" + op);
							serviceRunningList.add(dbInst);
							racStatus = true;
						} else {
							OLogger.printlnOnLog(TAGMSG
									+ "No service is being run from OH for instance : "
									+ dbInst);
							continue;
						}
					} else {
						OLogger.printlnOnLog(TAGMSG
								+ "WARNING: Unable to check the DB Status");
						continue;
					}
				}
			}
			return racStatus;
		} else if ((type.equalsIgnoreCase(typesidb))) {
			boolean sidbstatus = false;
			OLogger.printlnOnLog(TAGMSG + "Type of the home is : " + type);
			// getDBName reruns getDBType; a NOFALLBACK or UNSUPPORTED result stops the check
			// before ps runs.
			String dbID = getDBName(oh);

			cmdToRun = new StringBuffer();
			cmdToRun.append("ps -ef");
			if (dbID.equalsIgnoreCase(nofallback)) {
				OLogger.printlnOnLog(TAGMSG
						+ "NO fallback mechanism as there is an error while parsing tnsnames.ora");
				return false;
			} else if (dbID.equalsIgnoreCase(nosupport)) {
				OLogger.printlnOnLog(TAGMSG
						+ "WARNING : Unable to get the SIDB.Hence ps command will not run. Please make sure that"
						+ "services are properly shutdown");
				return false;
			} else {

				OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
				String op = cmdToExecute(cmdToRun.toString());
				if (outputExists) {
					String[] cmdOPCRS = op.split(System.lineSeparator());
					for (int i = 0; i < cmdOPCRS.length; i++) {
						// Matching is by substring on the whole ps line, so dbID orcl also matches
						// a line containing ora_pmon_orcl2; the first hit prints the warning and
						// ends the scan.
						if (cmdOPCRS[i].contains("ora_pmon_" + dbID)) {
							System.out
									.println("WARNING : SIDB instance \""
											+ dbID
											+ "\" is running.  Please shutdown the services of OH : \n"
											+ cmdOPCRS[i]);
							sidbstatus = true;
							break;
						}
					}
				}
			}
			return sidbstatus;
		} else if ((type.equalsIgnoreCase(typecrs))) {
			OLogger.printlnOnLog(TAGMSG + "Type of the home is : " + type);
			cmdToRun = new StringBuffer();
			Path getCRSHomeCmd = Paths.get(oh, File.separator, "srvm",
					File.separator, "admin", File.separator, "getcrshome");
			String crsHomeOp = "";
			// getcrshome runs only if the script exists under the home's srvm/admin directory. Its
			// trimmed output must equal oh ignoring case for the check to go on; otherwise the
			// method returns false.
			if (getCRSHomeCmd.toFile().exists()) {
				crsHomeOp = cmdToExecute(getCRSHomeCmd.toString()).trim();
			} 
			OLogger.printlnOnLog(TAGMSG + "CRS Home from " + getCRSHomeCmd.toString()
					+ " is : " + crsHomeOp);
			if (crsHomeOp == "" || crsHomeOp == null) {
				OLogger.printlnOnLog(TAGMSG + "Error : Unable to run : "
						+ getCRSHomeCmd.toString());
				return false;
			} else if (!crsHomeOp.equalsIgnoreCase(oh)) {
				OLogger.printlnOnLog(TAGMSG + "CRS home is not matches with " +
						"Original home and hence OPatch will continue patching");
				return false;
			}

			crsctlLoc = Paths.get(oh, File.separator, "bin", File.separator,
					"crsctl");
			cmdToRun.append(crsctlLoc);
			cmdToRun.append(" check crs");
			boolean crsComplete = false;
			OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
			String op = cmdToExecute(cmdToRun.toString());
			if (outputExists) {
				OLogger.printlnOnLog(TAGMSG + "Command output : \n" + op);
				String[] cmdOPCRS = op.split(System.lineSeparator());
				for (int i = 0; i < cmdOPCRS.length; i++) {
					// Any line containing "is online" counts as running, and the whole crsctl
					// output is then echoed to standard output.
					if (cmdOPCRS[i].contains("is online")) {
						System.out
								.println("WARNING : CRS Service is running.  Please shutdown the services of CRS OH\n");
						System.out.println("CRS status :\n");
						for (String st : cmdOPCRS) {
							System.out.println(st);
						}
						crsComplete = true;
						break;
					}
				}
			}
			return crsComplete;
		} else if ((type.equalsIgnoreCase(typehas))) {
			OLogger.printlnOnLog(TAGMSG + "Type of the home is : " + type);
			cmdToRun = new StringBuffer();
			Path getCRSHomeCmd = Paths.get(oh, File.separator, "srvm",
					File.separator, "admin", File.separator, "getcrshome");
			String crsHomeOp = "";
			if (getCRSHomeCmd.toFile().exists()) {
				crsHomeOp = cmdToExecute(getCRSHomeCmd.toString()).trim();
			} 
			OLogger.printlnOnLog(TAGMSG + "CRS Home from " + getCRSHomeCmd.toString()
					+ " is : " + crsHomeOp);
			if ((crsHomeOp == "") || (crsHomeOp == null)){
				OLogger.printlnOnLog(TAGMSG + "Error : Unable to run : " + getCRSHomeCmd.toString());
				OLogger.printlnOnLog(TAGMSG + "OPatch cannot continue patching for the home :" + oh);
				return false;				
			} else if (!crsHomeOp.equalsIgnoreCase(oh)) {
				OLogger.printlnOnLog(TAGMSG + "HAS home is not matches with " +
						"Original home and hence OPatch will continue patching");
				return false;
			}
			crsctlLoc = Paths.get(oh, File.separator, "bin", File.separator,
					"crsctl");
			cmdToRun.append(crsctlLoc);
			// Uses the same getcrshome gate as the CRS branch, but asks crsctl about the HAS stack
			// instead of CRS.
			cmdToRun.append(" check has");
			boolean crsComplete = false;
			OLogger.printlnOnLog(TAGMSG + "Running :" + cmdToRun.toString());
			String op = cmdToExecute(cmdToRun.toString());
			if (outputExists) {
				OLogger.printlnOnLog(TAGMSG + "Command output : \n" + op);
				String[] cmdOPCRS = op.split(System.lineSeparator());
				for (int i = 0; i < cmdOPCRS.length; i++) {
					if (cmdOPCRS[i].contains("is online")) {
						System.out
								.println("WARNING : HAS Service is running.  Please shutdown the services of CRS OH\n");
						System.out.println("HAS status :\n");
						for (String st : cmdOPCRS) {
							System.out.println(st);
						}
						crsComplete = true;
						break;
					}
				}
			}
			return crsComplete;
		}
		// An SIHADB home without a running database, UNSUPPORTED and any other unmatched type all
		// end here.
		return false;
	}
}
