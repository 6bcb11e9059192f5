package com.belvadex.tarjeta.virtual;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Starts the installer as a user does: a child java process, the answer typed on its standard input. */
final class ProgramRun {

    private static final File CLASSES = new File("target/classes").getAbsoluteFile();

    private static final File STUBS = new File("stubs").getAbsoluteFile();

    final int exitCode;

    final String output;

    private ProgramRun(final int exitCode, final String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Runs in workDir with user.home set to home and stubs/ first on PATH. */
    static ProgramRun start(final File workDir, final File home, final String base, final String answer) throws Exception {
        final ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-cp", CLASSES.getPath(), TarjetaVirtual.class.getName(), base);
        builder.directory(workDir);
        builder.redirectErrorStream(true);
        builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
        final Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((answer + "\n").getBytes());
        } catch (final IOException programExitedBeforeReading) {
            // the program may stop before it asks
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream stream = process.getInputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new ProgramRun(process.waitFor(), out.toString());
    }
}
