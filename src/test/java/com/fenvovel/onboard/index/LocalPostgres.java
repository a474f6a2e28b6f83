/*
 * Starts a private PostgreSQL server from the last-sorted version folder under
 * /usr/lib/postgresql, in a new temp folder and on a loopback port, and tears it down again.
 * start() picks the binaries, reserves a port, runs initdb and then pg_ctl start; jdbcUrl and
 * createDatabase then talk to that server, and stop() shuts it down and deletes the folder. Every
 * tool call goes through pg() and run(), which prefix runuser when the JVM runs as root and throw
 * with the tool's combined output on a non-zero exit. Trust authentication lets clients connect as
 * postgres with an empty password.
 */
package com.fenvovel.onboard.index;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A throwaway PostgreSQL server for job tests: initdb and pg_ctl from /usr/lib/postgresql/N/bin in
 * a temp folder, listening on 127.0.0.1 and a free port. As root, the server runs as the
 * "postgres" user, since initdb refuses root.
 */
public class LocalPostgres {
    /**
     * Holds the data folder, the server log and the Unix socket (passed as -k), so deleting it in
     * stop() removes everything the server made.
     */
    private final File dir;
    private final File bin;
    /**
     * Fixed at start; jdbcUrl builds every URL from it.
     */
    private final int port;

    private LocalPostgres(File dir, File bin, int port) {
        this.dir = dir;
        this.bin = bin;
        this.port = port;
    }

    public static LocalPostgres start() throws Exception {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null || versions.length == 0) {
            throw new IllegalStateException("PostgreSQL is not installed under /usr/lib/postgresql");
        }
        // File sorts by path name, so the last entry is the lexicographically greatest version
        // folder, e.g. of 14 and 16 it takes 16.
        Arrays.sort(versions);
        File bin = new File(versions[versions.length - 1], "bin");
        File dir = Files.createTempDirectory("pg").toFile();
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at the end of the try so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        LocalPostgres pg = new LocalPostgres(dir, bin, port);
        // initdb and pg_ctl below run as postgres when root, so that user must own the folder to
        // write data, log and socket into it.
        if (isRoot()) {
            run(false, "chown", "-R", "postgres", dir.getPath());
        }
        // Superuser postgres with trust authentication is why createDatabase can connect with an
        // empty password.
        pg.pg("initdb", "-D", dir + "/data", "-U", "postgres", "-A", "trust", "-E", "UTF8");
        pg.pg("pg_ctl", "-D", dir + "/data", "-l", dir + "/log", "-w", "-o",
                "-p " + port + " -h 127.0.0.1 -k " + dir, "start");
        return pg;
    }

    public String jdbcUrl(String database) {
        return "jdbc:postgresql://127.0.0.1:" + port + "/" + database;
    }

    /** Creates the database and runs the statements of the SQL files in it. */
    public void createDatabase(String database, File... sqlFiles) throws Exception {
        // The new database does not exist yet, so this connects to the default postgres database
        // to create it; the name goes straight into the SQL text.
        try (Connection conn = DriverManager.getConnection(jdbcUrl("postgres"), "postgres", "");
             Statement st = conn.createStatement()) {
            st.execute("create database " + database);
        }
        // A second connection, now to the new database, so the files' statements land there and
        // not in postgres.
        try (Connection conn = DriverManager.getConnection(jdbcUrl(database), "postgres", "");
             Statement st = conn.createStatement()) {
            // Files run in the given order, each read whole and sent in one execute, so a later
            // file can change what an earlier one created.
            for (File sqlFile : sqlFiles) {
                st.execute(FileUtils.readFileToString(sqlFile, StandardCharsets.UTF_8));
            }
        }
    }

    public void stop() throws Exception {
        try {
            // Immediate mode stops without a checkpoint, since the data is deleted right after;
            // finally removes the folder even when pg_ctl fails.
            pg("pg_ctl", "-D", dir + "/data", "-m", "immediate", "-w", "stop");
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    private void pg(String tool, String... args) throws Exception {
        // The tool's full path inside the chosen bin folder comes first, then its arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(bin, tool).getPath()));
        cmd.addAll(Arrays.asList(args));
        run(isRoot(), cmd.toArray(new String[0]));
    }

    /**
     * Root is detected only through the user.name system property.
     */
    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    private static void run(boolean asPostgres, String... cmd) throws IOException, InterruptedException {
        List<String> full = new ArrayList<>();
        if (asPostgres) {
            // runuser -u postgres -- runs the rest of the command as the postgres user.
            full.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        full.addAll(Arrays.asList(cmd));
        // stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // stall on a full pipe and the error message gets both streams.
        Process p = new ProcessBuilder(full).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the full command and its output.
        if (p.waitFor() != 0) {
            throw new IllegalStateException(full + " failed: " + output);
        }
    }
}
