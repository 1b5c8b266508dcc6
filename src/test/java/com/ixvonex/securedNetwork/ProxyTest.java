/*
 * Runs the plugin's proxy side inside a proxy process started by Host, mostly with the FILE
 * connection type. Each test drives players with lines sent to the process's input. It then checks
 * three things: the console text that await returns, the log text that awaitLog returns, and the
 * plugin's data.yml. Every test gets a fresh temporary root, so its folders and files start empty
 * unless the test writes them first.
 */
package com.ixvonex.securedNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvonex.securedNetwork.Host.ALICE;
import static com.ixvonex.securedNetwork.Host.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The proxy side on the stand-in proxy, with the FILE connection type unless a test says otherwise.
 */
class ProxyTest {

    /**
     * Alice's uuid as it is written in data.yml; its presence in the file is how these tests tell
     * that she is registered.
     */
    private static final String ALICE_UUID = "00000000-0000-0000-0000-00000000000a";

    @TempDir
    Path root;

    /**
     * Reads data.yml anew on every call, so each assertion sees the file as it stands at that
     * moment.
     */
    private String data(Host proxy) throws Exception {
        return new String(Files.readAllBytes(proxy.pluginFolder.resolve("data.yml")), StandardCharsets.UTF_8);
    }

    @Test
    void enablesWithConfigDataAndLogAndClearsTheRegisteredListOnStartAndShutdown() throws Exception {
        // Seeds data.yml with Alice already registered, at the folder under root that the test
        // expects the proxy's plugin folder to be; startup must then remove her.
        Path data = root.resolve("proxy/plugins/SecuredNetwork/data.yml");
        Files.createDirectories(data.getParent());
        Files.write(data, Arrays.asList("registered:", "- " + ALICE_UUID), StandardCharsets.UTF_8);
        try (Host proxy = Host.proxy(root, "connection.type", "FILE")) {
            proxy.await("Enabled plugin SecuredNetwork");
            // Waiting for this log line before reading the file keeps the read from racing the
            // clear.
            proxy.awaitLog("Registered list has been cleared.");
            assertFalse(data(proxy).contains(ALICE_UUID));
            assertTrue(Files.exists(proxy.pluginFolder.resolve("config.yml")));

            // Alice's registration is written when she joins, and the stop below must remove it
            // again, so no entry survives a restart.
            proxy.send("login " + ALICE + " localhost:25565");
            proxy.await("Alice joined");
            assertTrue(data(proxy).contains(ALICE_UUID));
            proxy.send("stop");
            proxy.await("Connection provider has been shut down.");
            assertFalse(data(proxy).contains(ALICE_UUID));
        }
    }

    /**
     * The whitelist holds one host:port; Bob uses the same host on port 25566 and is refused, so a
     * match needs the port as well as the host.
     */
    @Test
    void preLoginKicksOnlineAndNotWhitelistedPlayersAndLogsTheHostBySwitch() throws Exception {
        try (Host proxy = Host.proxy(root, "connection.type", "FILE", "ip-whitelist.enabled", true,
                "ip-whitelist.addresses", Arrays.asList("play.example.net:25565"))) {
            proxy.await("Enabled plugin SecuredNetwork");
            proxy.awaitLog("Registered list has been cleared.");
            proxy.send("login " + ALICE + " play.example.net:25565");
            proxy.await("Alice joined");
            proxy.send("login " + ALICE + " play.example.net:25565");
            proxy.await("Alice was kicked: \u00A7f\u00A7cA player with your name is already online.");
            proxy.send("login " + BOB + " play.example.net:25566");
            proxy.await("Bob was kicked: \u00A7f\u00A7cPlease connect through the network's address.");
            // Bob's line is logged last, so waiting for it first means the returned log already
            // holds both of Alice's earlier lines.
            String log = proxy.awaitLog("uuid=Bob result=disallow, cause=whitelist (hostAddress=play.example.net:25566)");
            assertTrue(log.contains("uuid=Alice result=allow (hostAddress=play.example.net:25565)"));
            assertTrue(log.contains("uuid=Alice result=disallow, cause=online (hostAddress=play.example.net:25565)"));
        }
        // The second process uses its own folder under root/off, has no whitelist, and has the
        // host-address switch off, so Bob joins from any host and his log line omits hostAddress.
        try (Host proxy = Host.proxy(root.resolve("off"), "connection.type", "FILE", "log.specific-switches.connector.virtual-host-address", false)) {
            proxy.awaitLog("Registered list has been cleared.");
            proxy.send("login " + BOB + " other.example.net:25577");
            proxy.await("Bob joined");
            assertFalse(proxy.awaitLog("uuid=Bob result=allow").contains("hostAddress"));
        }
    }

    @Test
    void preLoginKicksWithFailureWhileTheProviderIsNotReady() throws Exception {
        // Nothing listens on this free port, so every database connection attempt fails; the
        // reconnect timeout of 1 gives the "1s" in the messages.
        int closedPort = Host.freePort();
        try (Host proxy = Host.proxy(root, "connection.database.port", closedPort, "connection.database.timeout.reconnect", 1)) {
            proxy.await("Connection provider has failed to connect!");
            proxy.send("login " + ALICE + " localhost:25565");
            // A login that arrives while the provider has not connected is kicked with the failure
            // message rather than let in.
            proxy.await("Alice was kicked: \u00A7f\u00A7cThe network cannot check your login right now, please try again later.");
            // The reconnect is scheduled again after each failure; the stack trace goes to the log file only
            assertFalse(proxy.await("Trying to reconnect in 1s.").contains("\tat "));
            proxy.await("Trying to reconnect in 1s.");
            // The log copy of the same retry line carries frames from the com.mysql driver.
            assertTrue(proxy.awaitLog("Trying to reconnect in 1s.").contains("\tat com.mysql"));
        }
    }

    @Test
    void postLoginWritesAndSendsTheNoticeAndDisconnectDeletes() throws Exception {
        // The updater reads this local file through its file URI; 2.0 against the running 1.0.0
        // makes the plugin announce a newer version.
        Path latest = root.resolve("latest.txt");
        Files.write(latest, "2.0\n".getBytes(StandardCharsets.UTF_8));
        try (Host proxy = Host.proxy(root, "connection.type", "FILE", "updater.address", latest.toUri().toString())) {
            proxy.await("Version 2.0 is available, this server runs 1.0.0.");
            proxy.awaitLog("Registered list has been cleared.");
            // Only a player holding securedNetwork.updater receives the notice; Bob joins without
            // it.
            proxy.send("login " + ALICE + " localhost:25565 securedNetwork.updater");
            proxy.await("[Alice] \u00A7e[SecuredNetwork] \u00A7fVersion \u00A7a2.0 \u00A7fis available, this server runs \u00A7c1.0.0\u00A7f.");
            assertTrue(data(proxy).contains(ALICE_UUID));
            proxy.send("login " + BOB + " localhost:25565");
            proxy.send("quit Bob");
            // No line prefixed [Bob] may appear before he leaves, so Bob got no notice.
            assertFalse(proxy.await("Bob left").contains("[Bob]"));
            proxy.send("quit Alice");
            proxy.await("Alice left");
            // Once both players have quit, the list is written back as an empty YAML sequence.
            assertEquals("registered: []", data(proxy).trim());
        }
    }
}
