package com.brisavio.totalutilities.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.dedicated.DedicatedServer;

/**
 * Starts the stand-in dedicated server as the example starts it, in a new folder, and reads what
 * it prints (chat to each player and the console).
 */
final class TestServer {
    /**
     * Everything written to System.out since the last printed(); filled by the stream set below.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Each byte also goes to the real console, so output stays visible.
        final PrintStream console = System.out;
        try {
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public synchronized void write(int b) {
                    printed.write(b);
                    console.write(b);
                }
            }, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new server folder holding the given files: pairs of a path and its lines. */
    static File folder(String... pathsAndContents) throws IOException {
        File folder = Files.createTempDirectory("server").toFile();
        // An odd argument count throws on the missing contents of the last path.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(folder, pathsAndContents[i]);
            // Creates the folders of nested paths such as config/x.cfg.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    static DedicatedServer start(File folder, String... mods) throws ReflectiveOperationException {
        return new DedicatedServer(folder, mods);
    }

    /** Runs the lines and returns what they printed. */
    static String run(DedicatedServer server, String... lines) {
        printed();
        for (String line : lines) {
            server.runLine(line);
        }
        return printed();
    }

    /** What was printed since the last call. */
    static String printed() {
        // PrintStream writes lock the stream itself, so holding it keeps a print from landing
        // between the read and the reset.
        synchronized (System.out) {
            String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
            printed.reset();
            return text;
        }
    }

    /** Runs the example in its own process on the folder, with the input, and returns its output. */
    static String runExample(File folder, String input) throws IOException, InterruptedException {
        // Uses the same java and class path as this JVM, with UTF-8 so the § in messages survives;
        // stderr is merged into the output.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8", "-cp",
                System.getProperty("java.class.path"), DedicatedServer.class.getName(), folder.getPath()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin marks the end of input after the given lines.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        // Output is read to its end before waiting, so a full pipe cannot stall the child.
        process.waitFor();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
