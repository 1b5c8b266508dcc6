package com.ixvonex.securedNetwork.universal.updater;

import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Compares the plugin's version with the latest one, read from the address in updater.address
public class Updater {

    // Version of the running plugin
    private final String version;

    // Message for players with the updater permission, "" when there is nothing to say
    private volatile String joinMessage = "";

    // Instantiates the Updater object; reload runs the check
    // @param version - version of the running plugin
    public Updater(String version) {
        this.version = version;
    }

    // Returns the join message, "" when no newer version is known
    public String getJoinMessage() {
        return joinMessage;
    }

    // Reads the address again and checks for a newer version; a failed check leaves the message ""
    public void reload() {
        joinMessage = "";
        String address = ConfigFiles.getConfig().getString("updater.address");

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
            String latest = in.readLine().trim();

            if (isNewer(latest)) {
                joinMessage = "&e[SecuredNetwork] &fVersion &a" + latest + " &fis available, this server runs &c" + version + "&f.";
                Log.logConsole(Log.Level.WARN, Log.LogSource.GENERAL, "Version " + latest + " is available, this server runs " + version + ".");
            } else {
                Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, "The plugin is up to date (" + version + ").");
            }
        } catch (IOException | RuntimeException ex) {
            Log.logConsoleWithoutThrowable(Log.Level.WARN, Log.LogSource.GENERAL, "Could not check for a newer version at " + address + "!", ex);
        }
    }

    // Returns true if the latest version is above the running one, comparing the dotted numbers in turn
    private boolean isNewer(String latest) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = version.split("\\.");

        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }
}
