package com.ixvonex.securedNetwork;

import com.ixvonex.securedNetwork.proxy.SecuredNetworkProxy;
import com.ixvonex.securedNetwork.spigot.SecuredNetworkSpigot;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.log.Log;
import com.ixvonex.securedNetwork.universal.scheduler.Scheduler;
import com.ixvonex.securedNetwork.universal.updater.Updater;

import java.io.File;
import java.util.logging.Logger;

/**
 * The part shared by both platforms. The platform's plugin class creates it and hands its enable
 * and disable on to it; the platform classes are only touched on their own platform.
 */
public class SecuredNetwork {

    /**
     * Platform the plugin runs on
     */
    public enum Server {
        SPIGOT,
        PROXY
    }

    /**
     * How the proxy and the Spigot servers share the registered players, read from connection.type
     */
    public enum ConnectionType {
        FILE,
        SOCKET,
        DATABASE
    }

    /**
     * The instance set in onEnable
     */
    private static SecuredNetwork instance;

    private final Server server;
    private ConfigFiles configFiles;
    private Updater updater;
    private Scheduler scheduler;
    private ConnectionType connectionType;
    private ConnectionProvider currentProvider;

    public SecuredNetwork(Server server) {
        this.server = server;
    }

    /**
     * Makes the log, the config files, the scheduler and the updater, then registers the platform's
     * listeners (and commands) and starts its connection provider.
     */
    public void onEnable(SecuredNetwork securedNetwork, Logger logger, String version) {
        instance = securedNetwork;

        new Log(logger, new File(getDataFolder(), "log.txt"));
        configFiles = new ConfigFiles();
        scheduler = new Scheduler();
        updater = new Updater(version);
        scheduler.runAsync(updater::reload);

        connectionType = ConnectionType.valueOf(ConfigFiles.getConfig().getString("connection.type").toUpperCase());
        Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, "Enabling version " + version + " with connection type " + connectionType + ".");

        if (server == Server.SPIGOT) {
            SecuredNetworkSpigot.registerListenersCommands();
            currentProvider = SecuredNetworkSpigot.initializeProvider();
        } else {
            SecuredNetworkProxy.registerListeners();
            currentProvider = SecuredNetworkProxy.initializeProvider();
        }
    }

    /**
     * Shuts the connection provider down and stops the tasks still waiting
     */
    public void onDisable() {
        currentProvider.shutdown();
        scheduler.shutdown();
    }

    public static SecuredNetwork getInstance() {
        return instance;
    }

    /**
     * @return the plugin's folder on this platform
     */
    public File getDataFolder() {
        return server == Server.SPIGOT ? SecuredNetworkSpigot.getPlugin().getDataFolder() : SecuredNetworkProxy.getPlugin().getDataFolder();
    }

    public Server getServer() {
        return server;
    }

    public ConfigFiles getConfigFiles() {
        return configFiles;
    }

    public Updater getUpdater() {
        return updater;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public ConnectionProvider getCurrentProvider() {
        return currentProvider;
    }
}
