/*
 * Runs the memory storage against MySQL as configured in `settings.yml`. Connection details come
 * from system properties or environment variables, with local defaults. Each run writes a table
 * prefix built from the current time, so rows from earlier runs cannot satisfy the assertions. The
 * first test deletes the memory file between restarts so the edits can only come back from the
 * database. The second test points at a port with nothing listening and expects the edits to land
 * in the file instead.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

/** Memory in MySQL: the MariaDB that .ci/run starts, or the server EASYPH_MYSQL_* name. */
class MySqlMemoryTest {
    private static final String CONFIG = "placeholders:\n  rank:\n    placeholders: []\n    output: Stone\n"
            + "  coins:\n    placeholders: []\n    output: '0'\n";

    @TempDir
    File folder;

    private static String setting(String name, String def) {
        // A system property wins over the environment variable of the same name, and the default
        // is used only when both are absent.
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : def;
    }

    private void writeSettings(String port) throws Exception {
        File data = new File(folder, "plugins/EasyPlaceholders");
        TestServer.write(data, "settings.yml", "memory:\n  storage: mysql\n  mysql:\n"
                + "    host: " + setting("EASYPH_MYSQL_HOST", "127.0.0.1") + "\n"
                + "    port: " + port + "\n"
                + "    database: " + setting("EASYPH_MYSQL_DATABASE", "easyph_test") + "\n"
                + "    username: " + setting("EASYPH_MYSQL_USER", "easyph") + "\n"
                + "    password: '" + setting("EASYPH_MYSQL_PASSWORD", "easyph") + "'\n"
                + "    table-prefix: t" + System.currentTimeMillis() + "_\n"
                + "    connection-timeout-ms: 2000\n");
        TestServer.write(data, "placeholders/config.yml", CONFIG);
    }

    @Test
    void editsComeBackFromTheTable() throws Exception {
        writeSettings(setting("EASYPH_MYSQL_PORT", "3306"));
        try (TestServer server = TestServer.start(folder)) {
            assertEquals(List.of("[EasyPlaceholders] Placeholder has been edited successfully!"),
                    server.console("easyph edit rank Steve string Gold"));
            // `steve` in lower case is a separate player from `Steve`, as the later assertions
            // show.
            server.console("easyph edit rank steve string Iron");
            server.console("easyph edit coins #ALL math +5");
        }
        // Removing the file means any restored override must have been read from the table.
        new File(folder, "plugins/EasyPlaceholders/placeholders.memory").delete();
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            HostPlayer alex = server.server.join("Alex");
            assertEquals("Gold", server.expand(steve, "%easyph_rank%"));
            assertEquals("Stone", server.expand(alex, "%easyph_rank%"));
            assertEquals("Iron", server.expand(server.server.join("steve"), "%easyph_rank%"), "names differ in case");
            assertEquals("5", server.expand(alex, "%easyph_coins%"));
        }
    }

    @Test
    void fallsBackToTheFileWhereMySqlCantBeReached() throws Exception {
        int closedPort;
        // Port 0 asks the system for a free port. The socket is closed on leaving the block, so
        // nothing listens there when the plugin tries to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        writeSettings(String.valueOf(closedPort));
        try (TestServer server = TestServer.start(folder)) {
            server.console("easyph edit rank Steve string Gold");
            // With the database unreachable, the edit still succeeds and is stored in the file.
            assertTrue(server.read("placeholders.memory").contains("rank: output:Gold"));
        }
    }
}
