/*
 * Runs the plugin's Spigot side inside a server process started by Host, using the FILE connection
 * type. That type reads the registered list from a data.yml laid out as the proxy writes it.
 * Before each test, the file is placed under root with Alice registered and Bob absent. The tests
 * cover enabling, login checks, the updater notice, the reload command, and how
 * connection.file-path is resolved.
 */
package com.ixvonex.securedNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvonex.securedNetwork.Host.ALICE;
import static com.ixvonex.securedNetwork.Host.BOB;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Spigot side on the stand-in server, with the FILE connection type: the proxy's data.yml is
 * written here as the proxy writes it.
 */
class SpigotTest {

    @TempDir
    Path root;

    /**
     * The file written before each test; the file-path tests move or rename it.
     */
    private Path data;

    /**
     * Runs before every test, so each test starts with Alice registered, whatever earlier tests
     * did to the file.
     */
    @BeforeEach
    void registerAlice() throws IOException {
        data = root.resolve("proxy/plugins/SecuredNetwork/data.yml");
        Files.createDirectories(data.getParent());
        Files.write(data, Arrays.asList("registered:", "- 00000000-0000-0000-0000-00000000000a"), StandardCharsets.UTF_8);
    }

    @Test
    void enablesWithConfigLogAndProviderAndShutsItDownOnDisable() throws Exception {
        try (Host spigot = Host.spigot(root, "connection.type", "FILE")) {
            spigot.await("Connection provider has started.");
            assertTrue(Files.exists(spigot.pluginFolder.resolve("config.yml")));
            spigot.send("stop");
            spigot.await("Connection provider has been shut down.");
            // The enable line in the log must name the configured connection type.
            assertTrue(spigot.awaitLog("[INFO] [GENERAL] Enabling version").contains("with connection type FILE"));
        }
    }

    @Test
    void preLoginAllowsRegisteredAndKicksOnlineAndBypassingPlayers() throws Exception {
        try (Host spigot = Host.spigot(root, "connection.type", "FILE", "disconnect.bypass", "&cbypass")) {
            spigot.await("Connection provider has started.");
            spigot.send("login " + ALICE);
            spigot.await("Alice joined");
            // Bob is not registered, so he is refused with the bypass reason, which is logged as
            // cause=bypass.
            spigot.send("login " + BOB);
            spigot.await("Bob was kicked: \u00A7cbypass");
            spigot.send("login " + ALICE);
            spigot.await("Alice was kicked: " + "\u00A7cA player with your name is already online.");
            // Waiting for the last of the three lines means the returned log also holds the two
            // earlier ones.
            String log = spigot.awaitLog("uuid=Alice (00000000-0000-0000-0000-00000000000a) result=disallow, cause=online");
            assertTrue(log.contains("uuid=Alice (00000000-0000-0000-0000-00000000000a) result=allow"));
            assertTrue(log.contains("uuid=Bob (00000000-0000-0000-0000-00000000000b) result=disallow, cause=bypass"));
        }
    }

    @Test
    void joinNoticeFollowsTheUpdaterAndItsReload() throws Exception {
        // 1.0.1 is newer than the running 1.0.0, so the plugin announces it on enable.
        Path latest = root.resolve("latest.txt");
        Files.write(latest, "1.0.1\n".getBytes(StandardCharsets.UTF_8));
        try (Host spigot = Host.spigot(root, "connection.type", "FILE", "updater.address", latest.toUri().toString())) {
            spigot.await("Version 1.0.1 is available, this server runs 1.0.0.");
            spigot.send("login " + ALICE + " securedNetwork.updater");
            // The output up to the join ends with the join line, so the notice is sent only after
            // the player has joined.
            assertTrue(spigot.await("Alice joined").endsWith("Alice joined\n"));
            spigot.await("[Alice] \u00A7e[SecuredNetwork] \u00A7fVersion \u00A7a1.0.1 \u00A7fis available, this server runs \u00A7c1.0.0\u00A7f.");
            spigot.send("quit Alice");
            // The second login has no updater permission, so no notice may appear before the
            // leave.
            spigot.send("login " + ALICE);
            spigot.send("quit Alice");
            assertFalse(spigot.await("Alice left").contains("[Alice]"));

            // The same version, then an address that cannot be read, leave nothing to say
            Files.write(latest, "1.0.0\n".getBytes(StandardCharsets.UTF_8));
            // The reload checks the version again; with the file now at 1.0.0 the plugin reports
            // that it is up to date.
            spigot.send("console sn");
            spigot.await("The plugin is up to date (1.0.0).");
            spigot.await("reloaded");
            // Even a player with this permission gets no notice once no newer version is known.
            spigot.send("login " + ALICE + " securedNetwork.*");
            spigot.send("quit Alice");
            assertFalse(spigot.await("Alice left").contains("[Alice]"));
            // With the file deleted, the address cannot be read, and the reload reports the failed
            // check rather than a version.
            Files.delete(latest);
            spigot.send("console sn");
            spigot.await("Could not check for a newer version at " + latest.toUri());
        }
    }

    @Test
    void commandChecksPermissionAndArgumentsThenReloadsConfigAndProvider() throws Exception {
        try (Host spigot = Host.spigot(root, "connection.type", "FILE", "disconnect.bypass", "&cfirst")) {
            spigot.await("Connection provider has started.");
            spigot.send("login " + ALICE);
            // A player line runs the command as that player; Alice lacks securedNetwork.command,
            // so it is refused.
            spigot.send("Alice sn");
            spigot.await("[Alice] \u00A7cYou do not have permission to do this.");
            // The command takes no arguments, so "reload" only draws the usage line.
            spigot.send("console securednetwork reload");
            spigot.await("[console] \u00A7cUsage: /securednetwork");

            // The reload must reread config.yml from disk: Bob's kick text changes from first to
            // second, and the provider is shut down and started again.
            Path config = spigot.pluginFolder.resolve("config.yml");
            Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                    .replace("&cfirst", "&csecond").getBytes(StandardCharsets.UTF_8));
            spigot.send("quit Alice");
            spigot.send("login " + ALICE + " securedNetwork.command");
            spigot.send("Alice sn");
            spigot.await("[Alice] \u00A7eReloading SecuredNetwork...");
            spigot.await("Connection provider has been shut down.");
            spigot.await("Connection provider has started.");
            spigot.await("[Alice] \u00A7aSecuredNetwork has been reloaded.");
            spigot.send("login " + BOB);
            spigot.await("Bob was kicked: \u00A7csecond");
        }
    }

    @Test
    void fileProviderTakesLeadingParentCodesFromThePluginsFolder() throws Exception {
        // The file sits in root/spigot; "../data.yml" must resolve to that path, which the log
        // prints as the actual path.
        Files.createDirectories(root.resolve("spigot"));
        Files.move(data, root.resolve("spigot/data.yml"));
        try (Host spigot = Host.spigot(root, "connection.type", "FILE", "connection.file-path", "../data.yml")) {
            spigot.await("File data.yml found (config: \"../data.yml\", actual: \"" + root.resolve("spigot/data.yml") + "\").");
            spigot.send("login " + ALICE);
            spigot.await("Alice joined");
        }
    }

    @Test
    void fileProviderRefusesAMissingOrMisnamedFileAndKicksWithFailure() throws Exception {
        // After the rename, the first path points at a file that no longer exists, and the second
        // names other.yml, which exists under a different name; the test expects both to be
        // reported not found.
        Files.move(data, data.resolveSibling("other.yml"));
        for (String path : new String[]{"../../proxy/plugins/SecuredNetwork/data.yml", "../../proxy/plugins/SecuredNetwork/other.yml"}) {
            try (Host spigot = Host.spigot(root, "connection.type", "FILE", "connection.file-path", path)) {
                spigot.await("not found (config: \"" + path + "\"");
                spigot.await("Connection provider has failed to start!");
                spigot.send("login " + ALICE);
                // A provider that failed to start kicks every login with the failure message.
                spigot.await("Alice was kicked: \u00A7cThe network cannot check your login right now, please try again later.");
            }
        }
    }
}
