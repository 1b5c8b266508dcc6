/*
 * Runs the built plugin as separate proxy and Spigot processes against a local MariaDB and checks
 * the DATABASE connection type from outside: the rows the proxy writes and deletes, Spigot's kicks
 * based on those rows, reconnecting after the database kills the plugin's connections, and leaving
 * no connection open when a start fails. Each test drives a Host by typing lines, waits on its
 * console output or log file, then queries the database itself through connect.
 */
package com.ixvonex.securedNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvonex.securedNetwork.Host.ALICE;
import static com.ixvonex.securedNetwork.Host.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The DATABASE connection type against the MariaDB server that .ci/run starts, with the
 * database and user of the default configs.
 */
class DatabaseTest {

    static final String URL = "jdbc:mysql://localhost:3306/securednetwork?sslMode=DISABLED";
    private static final String ALICE_UUID = "00000000-0000-0000-0000-00000000000a";
    /**
     * Ids of each session of the plugin's database user except the test's own connection, so any
     * row means the plugin still holds a connection.
     */
    private static final String OTHERS = "SELECT id FROM information_schema.processlist WHERE user = 'securednetwork' AND id <> CONNECTION_ID()";
    private static final String KEEPING = "Sending the connection keeping query.";
    /**
     * Thread dump lines begin with the quoted thread name; Executors' default thread factory names
     * threads pool-N-thread-M, and group 1 captures N.
     */
    private static final Pattern POOL_THREAD = Pattern.compile("^\"pool-(\\d+)-thread-");

    @TempDir
    Path root;

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "securednetwork", "securednetwork");
    }

    /**
     * GROUP_CONCAT yields SQL NULL on an empty table, which String.valueOf turns into "null"; a
     * table holding only Alice yields her UUID alone.
     */
    private static String registered(String table) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT GROUP_CONCAT(uuid) FROM " + table)) {
            result.next();
            return String.valueOf(result.getString(1));
        }
    }

    /**
     * @return the number of thread pools in the running stand-in Spigot server, from a thread dump
     */
    private static int spigotPools() throws IOException {
        // jcmd finds the target JVM by the jar it was started from and prints its threads.
        Process jcmd = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(), "spigot-standin.jar", "Thread.print").start();
        Set<String> pools = new HashSet<>();
        try (BufferedReader dump = new BufferedReader(new InputStreamReader(jcmd.getInputStream()))) {
            for (String line; (line = dump.readLine()) != null; ) {
                Matcher pool = POOL_THREAD.matcher(line);
                if (pool.find()) {
                    pools.add(pool.group(1));
                }
            }
        }
        // Counts distinct pool numbers, so the four threads of one pool count as 1.
        return pools.size();
    }

    @Test
    void proxyRecreatesTheTableThenInsertsAndDeletesThroughThePools() throws Exception {
        // The table exists with a left-over row before the proxy starts, so an empty table after
        // connecting shows the proxy recreated it.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS proxy_test");
            statement.executeUpdate("CREATE TABLE proxy_test (uuid char(36))");
        }
        try (Connection connection = connect(); PreparedStatement insert = connection.prepareStatement("INSERT INTO proxy_test VALUES (?)")) {
            insert.setString(1, "left over");
            insert.executeUpdate();
        }
        try (Host proxy = Host.proxy(root, "connection.database.table", "proxy_test")) {
            proxy.await("Connection provider has connected.");
            assertEquals("null", registered("proxy_test"));
            proxy.awaitLog("Sending the connection keeping query.");

            proxy.send("login " + ALICE + " localhost:25565");
            // The finished entry is awaited so the database check runs only after the insert is
            // done.
            proxy.awaitLog("write uuid=" + ALICE_UUID + " (finished)");
            assertEquals(ALICE_UUID, registered("proxy_test"));
            proxy.send("quit Alice");
            proxy.awaitLog("delete uuid=" + ALICE_UUID + " (finished)");
            assertEquals("null", registered("proxy_test"));
        }
    }

    @Test
    void spigotReadsWhatTheProxyWritesAfterTheReadDelay() throws Exception {
        try (Host proxy = Host.proxy(root, "connection.database.table", "read_test");
             Host spigot = Host.spigot(root, "connection.database.table", "read_test", "connection.database.timeout.read", 100)) {
            proxy.await("Connection provider has connected.");
            spigot.await("Connection provider has connected.");
            proxy.send("login " + ALICE + " localhost:25565");
            proxy.awaitLog("write uuid=" + ALICE_UUID + " (finished)");
            spigot.send("login " + ALICE);
            spigot.await("Alice joined");
            // Alice's lookup logs a waiting entry, which is the read delay set to 100 above.
            spigot.awaitLog("read uuid=" + ALICE_UUID + " (waiting)");
            spigot.send("login " + BOB);
            // Bob never logged in through the proxy, so no row exists for him and Spigot kicks
            // him.
            spigot.await("Bob was kicked: \u00A7cPlease join through the network's proxy.");

            proxy.send("quit Alice");
            proxy.awaitLog("delete uuid=" + ALICE_UUID + " (finished)");
            spigot.send("quit Alice");
            spigot.send("login " + ALICE);
            // Once the proxy has deleted Alice's row, a fresh Spigot login is refused too.
            spigot.await("Alice was kicked: \u00A7cPlease join through the network's proxy.");
        }
    }

    @Test
    void spigotReconnectsAfterItsConnectionIsClosed() throws Exception {
        // A 1-second reconnect delay keeps the wait short and appears in the message awaited
        // below.
        try (Host spigot = Host.spigot(root, "connection.database.timeout.reconnect", 1)) {
            spigot.await("Connection provider has connected.");
            spigot.awaitLog(KEEPING);
            // Counted while the first connection is still healthy, as the baseline checked at the
            // end.
            int pools = spigotPools();
            try (Connection connection = connect(); Statement statement = connection.createStatement();
                 ResultSet others = statement.executeQuery(OTHERS)) {
                PreparedStatement kill = connection.prepareStatement("KILL ?");
                // Kills each other session of the plugin's user, so the plugin's open connections
                // break on the server side.
                while (others.next()) {
                    kill.setLong(1, others.getLong(1));
                    kill.execute();
                }
            }
            // After the kill, this login is answered with the closed-connection message and a kick
            // before the reconnect succeeds.
            spigot.send("login " + ALICE);
            spigot.await("connection has been unexpectedly closed! Trying to reconnect in 1s.");
            spigot.await("Alice was kicked");
            spigot.await("Connected to the database server.");

            // Once the new keeper has sent its first query, its pool has taken the old one's place
            for (int i = 0; i < 1500 && spigot.awaitLog(KEEPING).split(Pattern.quote(KEEPING), -1).length < 3; i++) {
                // split with limit -1 keeps the trailing empty piece, so the piece count is
                // occurrences plus one and the loop waits for a second keeping entry, at most 1500
                // rounds of 20 ms, about 30 s.
                Host.sleep(20);
            }
            // The pool count must match the baseline taken before the kill.
            assertEquals(pools, spigotPools());
        }
    }

    @Test
    void proxyClosesTheConnectionOfAStartThatFails() throws Exception {
        try (Host proxy = Host.proxy(root, "connection.database.table", "registered-players", "connection.database.timeout.reconnect", 2)) {
            // Two awaits need two separate reconnect messages, because await only searches lines
            // after its last match; each message follows a failed start.
            proxy.await("Trying to reconnect in 2s.");
            proxy.await("Trying to reconnect in 2s.");
            // The pause gives the plugin time to close the failed attempt's connection before the
            // database is checked.
            Host.sleep(500);
            try (Connection connection = connect(); Statement statement = connection.createStatement();
                 ResultSet others = statement.executeQuery(OTHERS)) {
                // Any remaining session of the plugin's user fails the test.
                assertFalse(others.next());
            }
        }
    }
}
