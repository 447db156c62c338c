/*
 * Command-line entry point with two paths. When the first argument is deleteInactivePatches, it
 * removes inactive patches from a home and exits with a status that reflects the result. Otherwise
 * it reads a command, an operation name and options, and picks the matching query operation. It
 * runs that operation with the Oracle home and patch locations, then serializes the session result
 * to the file named by the result option. The parsed values live in instance fields, so parseArgs
 * must run before getOperation, getParam and persistResult.
 */
package oracle.opatchauto.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.utility.OPatchAutoUtilOptions;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;
import oracle.opatchauto.core.utility.QueryOperation;
import oracle.opatchauto.core.utility.operation.HomePatchLevelQueryOperation;
import oracle.opatchauto.core.utility.operation.OPatchAutoCoreUtilOperation;
import oracle.opatchauto.core.utility.operation.PatchMetadataQueryOperation;

public class OpatchAutoCoreUtility
{
    /**
     * Taken from args[0]. Options are parsed only when it equals QUERY exactly, which is
     * case-sensitive.
     */
    private String command;
    public static final String QUERY="query";

    /**
     * Taken from args[1] and matched against the QueryOperation values in getOperation.
     */
    private String operation;
    /**
     * Grows with each patch-location option, so repeating the option adds to the list instead of
     * replacing it.
     */
    private List<String> patchLocationList= new ArrayList<String>();
    /**
     * Path of the file that persistResult writes the serialized session result to.
     */
    private String resultLoc;
    private String oracleHome;


    /**
     * This mehtod is invoked on calling any opatchauto operation like query
     *
     * @param args start command
     */
    public static void main(String args[])
    {
        OpatchAutoCoreUtility coreUtility = new OpatchAutoCoreUtility();

        // This check ignores case. The three arguments after it are, in order, the Oracle home,
        // the inventory pointer location and the log directory.
        if(args[0].equalsIgnoreCase("deleteInactivePatches"))
        {
            coreUtility.deleteInactivePatches(args[1], args[2], args[3]);
        }

        try
        {
            coreUtility.parseArgs(args);
            OPatchAutoCoreUtilOperation utilOperation= coreUtility.getOperation();
            if (utilOperation == null)
            {
                throw new OPatchAutoException("Unknown operation: " + coreUtility.operation);
            }
            // The result is only persisted after execute returns. An OPatchAutoException from
            // either step skips persistence and goes to the handler below.
            OPatchBinarySessionResult result=utilOperation.execute(coreUtility.getParam());
            coreUtility.persistResult(result);
        }catch (OPatchAutoException e)
        {
            coreUtility.printMessage(e.getLocalizedMessage());
            // Exits with status -1 after printing the exception's localized message to standard
            // output.
            System.exit(-1);
        }
    }

    private void deleteInactivePatches(String oh, String invPtrLoc, String logDir)
    {
        System.out.println("Deleting inactive patches on home " + oh);
        System.out.println("Inventory pointer being used is  " + invPtrLoc );
        PatchResult result = OPatchAutoBinaryUtil.deleteInactivePatches(oh, invPtrLoc, logDir);
        System.out.println("Log file for the operation is : " + result.getLogLocn());
        System.out.println(result.getReason());

        // FAILED exits with -1, while SKIPPED and SUCCESSFUL both exit with 0.
        if(result.getResult() == "FAILED") {
            System.exit(-1);
        }
        else if (result.getResult() == "SKIPPED") {
            System.exit(0);
        }
        else if (result.getResult() == "SUCCESSFUL") {
            System.exit(0);
        }
    }

    private void parseArgs(String args[])
    {
        this.command=args[0];
        this.operation=args[1];
        if(command.equals(QUERY))
        {
            // Scanning starts after the command and the operation. Arguments that match no known
            // option are ignored.
            for (int i=2;i<args.length;i++)
            {
                if(args[i].equalsIgnoreCase(OPatchAutoUtilOptions.PATCH_LOCATION.getValue()))
                {
                    // The pre-increment takes the next argument as the option's value and skips it
                    // in the loop. A value such as /p1,/p2 adds both /p1 and /p2 to the list.
                    String patchLoc=args[++i];
                    patchLocationList.addAll(Arrays.asList(patchLoc.split(",")));
                }else if (args[i].equalsIgnoreCase(OPatchAutoUtilOptions.ORACLE_HOME.getValue()))
                {
                    oracleHome=args[++i];
                } else if (args[i].equalsIgnoreCase(OPatchAutoUtilOptions.RESULT.getValue()))
                {
                    resultLoc=args[++i];
                }
            }
        }
    }

    private OPatchAutoCoreUtilOperation getOperation()
    {
        // This stays null when the operation names neither the patch metadata query nor the patch
        // level query; main then refuses the operation.
        OPatchAutoCoreUtilOperation coreUtilOperation= null;
        if (QueryOperation.PATCH_METADATA.getValue().equals(operation))
        {
            coreUtilOperation = new PatchMetadataQueryOperation();
        }else if (QueryOperation.PATCH_LEVEL.getValue().equals(operation)){
            coreUtilOperation=new HomePatchLevelQueryOperation();
        }
        return coreUtilOperation;
    }

    private OPatchCoreUtilParam getParam()
    {
        // Only the Oracle home and the patch locations go to the operation. The result location is
        // used only by persistResult.
        OPatchCoreUtilParam param= new OPatchCoreUtilParam();
        param.setOracleHome(oracleHome);
        param.setPatchLocation(patchLocationList);
        return param;
    }
    private void printMessage(String msg)
    {
        System.out.println(msg);
    }

    private void persistResult(OPatchBinarySessionResult result)
    {
        // The try-with-resources closes the file stream on both the success and the failure path.
        // The object stream is flushed first, so bytes it has buffered reach the file before the
        // close.
        try (FileOutputStream outputStream = new FileOutputStream(resultLoc))
        {
            // Creating an ObjectOutputStream writes the serialization stream header straight away.
            // The file therefore begins with that header, followed by whatever the result's
            // writeExternal emits, and is meant to be read back through an ObjectInputStream.
            ObjectOutputStream objectOutputStream= new ObjectOutputStream(outputStream);
            result.writeExternal(objectOutputStream);
            objectOutputStream.flush();
        }catch (IOException e)
        {
            // A write failure ends the process with status -1: the caller finds no result to read.
            OACLogger.severe("Failed while persisting result " + e.toString());
            System.exit(-1);
        }
    }


}
