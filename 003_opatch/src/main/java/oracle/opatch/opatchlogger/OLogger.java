package oracle.opatch.opatchlogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;

/**
 * Console output and the log file of an OPatch run, all static.
 *
 * Console output can be switched off (e.g. while the SDK works). Every message also goes to the
 * log file, which is created on the first message: under the home's cfgtoollogs/opatch when the
 * home is known and writable, else in the temp directory (none when logging is disabled).
 * Message ids such as "OUI-67306" are resolved from messages.properties beside this class; an
 * unknown id resolves to itself.
 */
public class OLogger {

    public static final Level SEVERE = Level.SEVERE;
    public static final Level WARNING = Level.WARNING;
    public static final Level INFO = Level.INFO;
    public static final Level FINE = Level.FINE;
    public static final Level FINEST = Level.FINEST;

    private static final String MESSAGES = "messages.properties";

    private static boolean consoleDisabled = false;
    private static int logFileLevel = Level.ALL.intValue();

    private static PrintWriter logWriter = null;
    private static Path logFile = null;
    private static boolean logUnavailable = false;
    private static String logDirectory = null;

    private static Properties messages = null;

    private OLogger() {
    }

    // ------------------------------------------------------------------ console

    /** Prints a line on the console (unless disabled) and logs it. */
    public static synchronized void println(String msg) {
        console(msg, true);
        write(INFO, msg);
    }

    /** Prints without a line end on the console (unless disabled) and logs it. */
    public static synchronized void print(String msg) {
        console(msg, false);
        write(INFO, msg);
    }

    /** Prints a line on the console only (unless disabled). */
    public static synchronized void printlnOnConsole(String msg) {
        console(msg, true);
    }

    public static synchronized boolean isConsoleOutputDisabled() {
        return consoleDisabled;
    }

    public static synchronized void disableConsoleOutput() {
        consoleDisabled = true;
    }

    /** disableConsoleOutput(true) switches the console off, (false) switches it back on. */
    public static synchronized void disableConsoleOutput(boolean disable) {
        consoleDisabled = disable;
    }

    public static synchronized void enableConsoleOutput() {
        consoleDisabled = false;
    }

    /** enableConsoleOutput(true) switches the console on, (false) switches it off. */
    public static synchronized void enableConsoleOutput(boolean enable) {
        consoleDisabled = !enable;
    }

    /** Whether OPatch runs from the command line (as opposed to the SDK). */
    public static boolean isOPatchCmdLineMode() {
        return OPatchEnv.isOPatchCLIMode();
    }

    private static void console(String msg, boolean newLine) {
        if (consoleDisabled) {
            return;
        }
        if (newLine) {
            System.out.println(msg);
        } else {
            System.out.print(msg);
            System.out.flush();
        }
    }

    private static boolean isVerbose() {
        String v = OPatchEnv.getOption("verbose");
        return v != null && !v.equalsIgnoreCase("false");
    }

    // ------------------------------------------------------------------ log only

    public static synchronized void printlnOnLog(String msg) {
        write(INFO, msg);
    }

    public static synchronized void printlnOnLog(Level level, String msg) {
        write(level, msg);
    }

    /** Logs the line; it is printed on the console too with the verbose option. */
    public static synchronized void printlnOnLogAndVerbose(String msg) {
        if (isVerbose()) {
            console(msg, true);
        }
        write(INFO, msg);
    }

    /** Logs the message for the given session; printed on the console with the verbose option. */
    public static synchronized void verbose(OPatchSession session, StringBuffer msg) {
        printlnOnLogAndVerbose(String.valueOf(msg));
    }

    public static synchronized void justlog(Level level, String msg) {
        write(level, msg);
    }

    public static synchronized void log(Level level, String msg) {
        write(level, msg);
    }

    public static synchronized void log(String msg) {
        write(INFO, msg);
    }

    /** Debug text: logged at FINE, and printed on the console in debug mode. */
    public static synchronized void debug(String msg) {
        if (OPatchEnv.isOPatchDebug()) {
            console(msg, true);
        }
        write(FINE, msg);
    }

    public static synchronized void debug(StringBuffer msg) {
        debug(String.valueOf(msg));
    }

    /** Logs the message followed by the current time. */
    public static synchronized void logTime(StringBuffer msg) {
        write(INFO, msg + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** Logs the stack trace; it is printed on the console too in debug mode. */
    public static synchronized void printStackTrace(Throwable t) {
        if (t == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        if (OPatchEnv.isOPatchDebug()) {
            console(sw.toString(), false);
        }
        write(SEVERE, sw.toString());
    }

    /** Messages below this level (a java.util.logging.Level value) stay out of the log file. */
    public static synchronized void setLogFileLevel(int level) {
        logFileLevel = level;
    }

    /**
     * Closes the current log file; the next message starts a new one in dir (e.g. the scratch
     * directory of an SDK operation) instead of the home's log directory.
     */
    public static synchronized void setLogDirectory(String dir) {
        if (logWriter != null) {
            logWriter.close();
        }
        logWriter = null;
        logFile = null;
        logUnavailable = false;
        logDirectory = dir;
    }

    /** The log file of this run, or null while none has been written. */
    public static synchronized String getLogFileName() {
        return logFile == null ? null : logFile.toString();
    }

    // ------------------------------------------------------------------ warnings and messages

    /** Prints and logs a warning: a message id (resolved) or an already formatted text. */
    public static synchronized void warn(String idOrText) {
        String msg = isMessageId(idOrText) ? getString(idOrText) : idOrText;
        printWarning(msg);
    }

    /** Prints and logs the warning of the given message id, formatted with args. */
    public static synchronized void warn(String id, Object[] args) {
        printWarning(getString(id, args));
    }

    private static void printWarning(String msg) {
        String text = msg == null ? "null" : msg;
        int start = 0;
        while (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == '\r')) {
            start++;
        }
        String line = text.substring(0, start) + "WARNING: " + text.substring(start);
        console(line, true);
        write(WARNING, line);
    }

    /** The text of a message id, or the id itself when it is unknown. */
    public static String getString(String id) {
        return getString(id, null);
    }

    /** The text of a message id formatted with args ({0}, {1}...), or the id when unknown. */
    public static String getString(String id, Object[] args) {
        String pattern = lookup(id);
        if (pattern == null) {
            return id;
        }
        try {
            return MessageFormat.format(pattern, args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private static boolean isMessageId(String s) {
        return s != null && s.matches("OUI-\\d+");
    }

    private static synchronized String lookup(String id) {
        if (id == null) {
            return null;
        }
        if (messages == null) {
            Properties p = new Properties();
            try (InputStream in = OLogger.class.getResourceAsStream(MESSAGES)) {
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // no texts: every id resolves to itself
            }
            messages = p;
        }
        return messages.getProperty(id);
    }

    // ------------------------------------------------------------------ log file

    private static void write(Level level, String msg) {
        if (level == null) {
            level = INFO;
        }
        if (logFileLevel == Level.OFF.intValue() || level.intValue() < logFileLevel) {
            return;
        }
        PrintWriter w = writer();
        if (w == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        w.println("[" + time + "] [" + level.getName() + "] " + msg);
        w.flush();
    }

    private static PrintWriter writer() {
        if (logWriter != null || logUnavailable) {
            return logWriter;
        }
        if (OPatchEnv.isLogDisabled()) {
            return null;
        }
        String dir;
        String oh = OPatchEnv.getOracleHome();
        if (logDirectory != null) {
            dir = logDirectory;
        } else if (oh != null && OPatchEnv.canOhWriteLog()) {
            dir = OPatchEnv.getLogDirectoryPath(oh);
        } else {
            dir = System.getProperty("java.io.tmpdir");
        }
        String name = "opatch" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        try {
            Path p = Paths.get(dir, name + ".log");
            for (int i = 1; Files.exists(p); i++) {
                p = Paths.get(dir, name + "_" + i + ".log");
            }
            logWriter = new PrintWriter(Files.newBufferedWriter(p, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
            logFile = p;
        } catch (IOException | RuntimeException e) {
            logUnavailable = true;
            System.err.println("OPatch could not create a log file in \"" + dir + File.separator
                + "\": " + e.getMessage());
        }
        return logWriter;
    }
}
