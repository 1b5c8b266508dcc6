package com.ixvonex.securedNetwork;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvonex.securedNetwork.Host.ALICE;
import static com.ixvonex.securedNetwork.Host.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The DATABASE connection type against the MariaDB server that .ci/run starts, with the
 * database and user of the default configs.
 */
class DatabaseTest {

    static final String URL = "jdbc:mysql://localhost:3306/securednetwork?sslMode=DISABLED";
    private static final String ALICE_UUID = "00000000-0000-0000-0000-00000000000a";

    @TempDir
    Path root;

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "securednetwork", "securednetwork");
    }

    private static String registered(String table) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT GROUP_CONCAT(uuid) FROM " + table)) {
            result.next();
            return String.valueOf(result.getString(1));
        }
    }

    @Test
    void proxyRecreatesTheTableThenInsertsAndDeletesThroughThePools() throws Exception {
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
            spigot.awaitLog("read uuid=" + ALICE_UUID + " (waiting)");
            spigot.send("login " + BOB);
            spigot.await("Bob was kicked: \u00A7cPlease join through the network's proxy.");

            proxy.send("quit Alice");
            proxy.awaitLog("delete uuid=" + ALICE_UUID + " (finished)");
            spigot.send("quit Alice");
            spigot.send("login " + ALICE);
            spigot.await("Alice was kicked: \u00A7cPlease join through the network's proxy.");
        }
    }

    @Test
    void spigotReconnectsAfterItsConnectionIsClosed() throws Exception {
        try (Host spigot = Host.spigot(root, "connection.database.timeout.reconnect", 1)) {
            spigot.await("Connection provider has connected.");
            try (Connection connection = connect(); Statement statement = connection.createStatement();
                 ResultSet others = statement.executeQuery("SELECT id FROM information_schema.processlist WHERE user = 'securednetwork' AND id <> CONNECTION_ID()")) {
                PreparedStatement kill = connection.prepareStatement("KILL ?");
                while (others.next()) {
                    kill.setLong(1, others.getLong(1));
                    kill.execute();
                }
            }
            spigot.send("login " + ALICE);
            spigot.await("connection has been unexpectedly closed! Trying to reconnect in 1s.");
            spigot.await("Alice was kicked");
            spigot.await("Connected to the database server.");
        }
    }
}
