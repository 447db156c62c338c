package oracle.opatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;

/**
 * Runs system commands and does the file operations that need guarding.
 */
public class SystemCall {

    /** The outcome of a command: exit code, standard output and standard error. */
    public static class ExecReturn {
        private final int exitCode;
        private final String normalMessage;
        private final String errorMessage;

        public ExecReturn(int exitCode, String normalMessage, String errorMessage) {
            this.exitCode = exitCode;
            this.normalMessage = normalMessage == null ? "" : normalMessage;
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        /** True when the command ran and exited with 0. */
        public boolean isOK() {
            return exitCode == 0;
        }

        /** The exit code, or -1 when the command could not be run. */
        public int getExitCode() {
            return exitCode;
        }

        /** What the command wrote on its standard output. */
        public String getNormalMessage() {
            return normalMessage;
        }

        /** What the command wrote on its standard error, or why it could not be run. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private SystemCall() {
    }

    /** Runs a command line (split into words; double quotes group words) and waits for it. */
    public static ExecReturn runtimeExec(String command) {
        return run(split(command), null);
    }

    /**
     * Runs a command in the given directory (null or "" for the current one) and waits for it. A
     * single element is a whole command line and is split into words like runtimeExec(String).
     */
    public static ExecReturn runtimeExec(String[] command, String runDir) {
        List<String> words;
        if (command != null && command.length == 1) {
            words = split(command[0]);
        } else {
            words = new ArrayList<String>();
            for (int i = 0; command != null && i < command.length; i++) {
                words.add(command[i]);
            }
        }
        return run(words, runDir);
    }

    /* Splits on white space; a double-quoted part (quotes removed) stays one word. */
    private static List<String> split(String command) {
        List<String> words = new ArrayList<String>();
        if (command == null) {
            return words;
        }
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        boolean hasWord = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                hasWord = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasWord) {
                    words.add(cur.toString());
                    cur.setLength(0);
                    hasWord = false;
                }
            } else {
                cur.append(c);
                hasWord = true;
            }
        }
        if (hasWord) {
            words.add(cur.toString());
        }
        return words;
    }

    private static ExecReturn run(List<String> words, String runDir) {
        if (words.isEmpty()) {
            return new ExecReturn(-1, "", "empty command");
        }
        OLogger.printlnOnLog("SystemCall: running " + words
            + (runDir == null || runDir.length() == 0 ? "" : " under \"" + runDir + "\""));
        ProcessBuilder pb = new ProcessBuilder(words);
        if (runDir != null && runDir.length() > 0) {
            pb.directory(new File(runDir));
        }
        pb.environment().putAll(OUIReplacer.getEnvOverrides());
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            return new ExecReturn(-1, "", e.getMessage());
        }
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // nothing to write to the command anyway
        }
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final InputStream errStream = process.getErrorStream();
        Thread errReader = new Thread(new Runnable() {
            public void run() {
                copy(errStream, err);
            }
        }, "SystemCall-stderr");
        errReader.setDaemon(true);
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        int exitCode;
        try {
            exitCode = process.waitFor();
            errReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            return new ExecReturn(-1, text(out), "interrupted");
        }
        return new ExecReturn(exitCode, text(out), text(err));
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                synchronized (out) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // the stream ends with the command
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static String text(ByteArrayOutputStream out) {
        synchronized (out) {
            return new String(out.toByteArray(), Charset.defaultCharset());
        }
    }

    /**
     * Creates an empty file, and its missing parent directories. Returns false when the file
     * already exists.
     */
    public static boolean createNewFile(String path) throws IOException {
        Path p = Paths.get(path);
        Path parent = p.toAbsolutePath().getParent();
        if (parent != null && !Files.isDirectory(parent)) {
            Files.createDirectories(parent);
        }
        try {
            Files.createFile(p);
            return true;
        } catch (FileAlreadyExistsException e) {
            return false;
        }
    }

    /**
     * Deletes a file or directory tree that lies in the patch storage of the home: the path must
     * be inside oracleHomePath, below a ".patch_storage" directory, and have a part named key
     * (e.g. the cooked patch ID or "verify"). Anything else is refused and left alone. Links are
     * removed, not followed. With debug each removed path is logged. Returns true when the path
     * is gone afterwards.
     */
    public static boolean deleteRecurse(String oracleHomePath, String key, Path dir, boolean debug) {
        if (oracleHomePath == null || dir == null || key == null || key.length() == 0) {
            OLogger.printlnOnLog("SystemCall.deleteRecurse: refused, missing home, key or path.");
            return false;
        }
        Path home = Paths.get(oracleHomePath).toAbsolutePath().normalize();
        final Path target = dir.toAbsolutePath().normalize();
        boolean inStorage = false;
        boolean hasKey = false;
        if (target.startsWith(home) && !target.equals(home)) {
            for (Path part : home.relativize(target)) {
                String name = part.toString();
                if (name.equals(OPatchEnv.getPatchStorageName())) {
                    inStorage = true;
                } else if (inStorage && name.equals(key)) {
                    hasKey = true;
                }
            }
        }
        if (!inStorage || !hasKey) {
            OLogger.printlnOnLog("SystemCall.deleteRecurse: refused to delete \"" + target
                + "\": not under \"" + home + File.separator + OPatchEnv.getPatchStorageName()
                + "\" with \"" + key + "\" in the path.");
            return false;
        }
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        final boolean[] ok = {true};
        try {
            Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    delete(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    delete(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path d, IOException e) {
                    delete(d);
                    return FileVisitResult.CONTINUE;
                }

                private void delete(Path p) {
                    try {
                        Files.deleteIfExists(p);
                        if (debug) {
                            OLogger.printlnOnLog("Deleted \"" + p + "\"");
                        }
                    } catch (IOException e) {
                        ok[0] = false;
                        OLogger.printlnOnLog("Could not delete \"" + p + "\": " + e.getMessage());
                    }
                }
            });
        } catch (IOException e) {
            OLogger.printlnOnLog("Could not delete \"" + target + "\": " + e.getMessage());
            return false;
        }
        return ok[0] && !Files.exists(target, LinkOption.NOFOLLOW_LINKS);
    }
}
