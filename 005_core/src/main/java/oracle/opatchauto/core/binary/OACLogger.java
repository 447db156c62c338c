package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logger of the opatchauto core. Messages go to the log file "opatchauto_core.log" in logDir once
 * logDir is set; console() also prints to stdout, and severe() also prints to stderr.
 */
public class OACLogger
{
    /**
     * The opatchauto log directory, set by the caller; null or empty when there is none.
     */
    public static String logDir = null;

    private static final Logger LOGGER = Logger.getLogger("oracle.opatchauto.core");
    private static String handlerDir = null;

    static
    {
        LOGGER.setUseParentHandlers(false);
    }

    private OACLogger()
    {
    }

    public static void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    public static void severe(String msg)
    {
        System.err.println(msg);
        log(Level.SEVERE, msg, null);
    }

    /**
     * Prints msg to stdout and logs it.
     */
    public static void console(String msg)
    {
        System.out.println(msg);
        log(Level.INFO, msg, null);
    }

    /**
     * Logs the stack trace of t.
     */
    public static void printStackTrace(Throwable t)
    {
        log(Level.SEVERE, String.valueOf(t), t);
    }

    private static synchronized void log(Level level, String msg, Throwable t)
    {
        attachHandler();
        LOGGER.log(level, msg, t);
    }

    // Opens the log file when logDir is set or has changed since the last message.
    private static void attachHandler()
    {
        String dir = logDir;
        if (dir == null || dir.isEmpty() || dir.equals(handlerDir))
            return;
        handlerDir = dir;
        for (java.util.logging.Handler h : LOGGER.getHandlers())
        {
            LOGGER.removeHandler(h);
            h.close();
        }
        try
        {
            new File(dir).mkdirs();
            String pattern = (dir + File.separator + "opatchauto_core.log").replace("%", "%%");
            FileHandler handler = new FileHandler(pattern, true);
            handler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(handler);
        }
        catch (IOException | SecurityException e)
        {
            System.err.println("Cannot open the log in " + dir + ": " + e);
        }
    }
}
