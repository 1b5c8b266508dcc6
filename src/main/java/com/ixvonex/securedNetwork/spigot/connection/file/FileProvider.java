package com.ixvonex.securedNetwork.spigot.connection.file;

import com.ixvonex.securedNetwork.spigot.SecuredNetworkSpigot;
import com.ixvonex.securedNetwork.spigot.connection.ConnectionProviderSpigot;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.ConnectionStatus;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.CONNECTED;
import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.DISCONNECTED;
import static com.ixvonex.securedNetwork.universal.log.Log.Level.INFO;
import static com.ixvonex.securedNetwork.universal.log.Log.Level.SEVERE;
import static com.ixvonex.securedNetwork.universal.log.Log.LogSource.FILE;
import static com.ixvonex.securedNetwork.universal.log.Log.LogSource.GENERAL;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_SHUTDOWN;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_STARTED;
import static com.ixvonex.securedNetwork.universal.log.Log.log;
import static com.ixvonex.securedNetwork.universal.log.Log.logConsole;
import static com.ixvonex.securedNetwork.universal.log.Log.logConsoleWithoutThrowable;

/**
 * Provider backed by a local YAML file. CONNECTED only means the file was found at start. The file
 * is read again on every check, so edits apply without a reload.
 */
public class FileProvider implements ConnectionProvider, ConnectionProviderSpigot {

    /**
     * The data.yml file
     */
    private File data;

    /**
     * The path+file of the data.yml file
     */
    private String path = "";

    /**
     * Current connection status
     */
    private ConnectionStatus connectionStatus = DISCONNECTED;

    /**
     * Starts the provider. Loads the file data.yml from the path provided in the config. Returns without changing the connection status if already started.
     */
    @Override
    public synchronized void start() {
        //Check
        if (connectionStatus != DISCONNECTED) return;

        //Path config
        String path = ConfigFiles.getConfig().getString("connection.file-path");

        // The resolved path goes into this.path, and the local path keeps the config value for the
        // log lines. On failure the status stays DISCONNECTED.
        if (!translateParentCodes(path)) return;

        //File instance
        data = new File(this.path);

        //Check
        if (data.exists() && data.getName().equals("data.yml")) {
            // The file must exist and be named exactly data.yml. Otherwise the status stays
            // DISCONNECTED and start may be called again.
            logConsole(INFO, FILE, "File data.yml found (config: \"" + path + "\", actual: \"" + this.path + "\").");
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_STARTED.getMessage());

            //Connection status
            connectionStatus = CONNECTED;
        } else {
            logConsole(SEVERE, FILE, "File data.yml not found (config: \"" + path + "\", actual: \"" + this.path + "\")!");
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_FAILED_START.getMessage());
        }
    }

    /**
     * Translates the parent folder codes (../)
     *
     * @return true if translated, false if the path could not be resolved or an exception occurred.
     */
    private boolean translateParentCodes(String path) {
        // Any exception, for example from a null config value, is logged and reported as false.
        try {
            //Plugin dir
            File folder = SecuredNetworkSpigot.getPlugin().getDataFolder().getAbsoluteFile().getParentFile();

            //Contains parent folder codes
            if (path.startsWith("../")) {
                //Path is relative
                while (path.startsWith("../")) {
                    // Returns false when the walk would go above the filesystem root.
                    if (folder == null) return false;
                    folder = folder.getAbsoluteFile().getParentFile();
                    // Strips exactly one leading "../" per step up.
                    path = path.substring(3);
                }

                //Change the path
                path = path.replace("../", "");
                // Leading "../" are relative to the plugins folder. For a data folder of
                // /srv/plugins/SecuredNetwork, "../x/data.yml" gives /srv/x/data.yml. Any "../"
                // left inside the path is removed, not resolved.
                this.path = folder.getAbsolutePath() + File.separator + path;
                log(INFO, FILE, "Parent folder codes (../) have been successfully translated.");
            } else {
                // Without a leading "../", File resolves a relative path against the working
                // directory.
                this.path = path;
            }

            return true;
        } catch (Exception ex) {
            logConsoleWithoutThrowable(SEVERE, FILE, "An error occurred while translating the parent folder codes (../)!", ex);
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_FAILED_START.getMessage());
            return false;
        }
    }

    /**
     * @return current connection status
     */
    @Override
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @return true if the connection status is equal to CONNECTED
     */
    @Override
    public boolean isReady() {
        return connectionStatus == CONNECTED;
    }

    /**
     * Reloads the variables
     */
    @Override
    public void reload() {

    }

    /**
     * Checks whether the player UUID is on the data list. Returns false if not started, shutdown, unavailable or any error occurs while processing.
     *
     * @param uuid UUID to check
     * @return true if allowed, false if not
     */
    @Override
    public boolean isAllowed(UUID uuid) {
        //Check
        if (connectionStatus != CONNECTED) return false;

        //Data
        log(INFO, FILE, "read uuid=" + uuid.toString() + " (processing).");
        // The whole file is parsed on the calling thread for every call. A UUID only matches its
        // exact toString form, lowercase with dashes. A missing "registered" list gives an empty
        // list, so the result is false.
        boolean registered = YamlConfiguration.loadConfiguration(data).getStringList("registered").contains(uuid.toString());

        log(INFO, FILE, "read uuid=" + uuid.toString() + " (finished).");
        return registered;
    }

    /**
     * Shuts down the provider
     */
    @Override
    public void shutdown() {
        //Check
        if (!isReady()) return;

        //Connection status
        connectionStatus = DISCONNECTED;

        // Only the status flips. Nothing is held open, and reload does nothing, because the path
        // is read only in start.
        logConsole(INFO, GENERAL, CONNECTION_PROVIDER_SHUTDOWN.getMessage());
    }

}
