package com.fenvovel.onboard.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Runs a tool's main in its own JVM as a user runs it from a shell: in the given working folder,
 * with the given folders first on the class path (the user's data and settings) before the test
 * class path.
 */
public final class ToolProcess {
    private ToolProcess() {
    }

    /** Fails with the tool's output unless it exits 0; returns that output. */
    public static String run(File workDir, List<File> classPathFirst, List<String> jvmArgs, String mainClass,
            String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvmArgs);
        StringBuilder cp = new StringBuilder();
        for (File dir : classPathFirst) {
            cp.append(dir.getAbsolutePath()).append(File.pathSeparator);
        }
        cmd.add("-cp");
        cmd.add(cp + System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("tool", ".log");
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(log).start();
        int exit = p.waitFor();
        String output = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        log.delete();
        assertEquals(mainClass + " " + Arrays.toString(args) + "\n" + output, 0, exit);
        return output;
    }
}
