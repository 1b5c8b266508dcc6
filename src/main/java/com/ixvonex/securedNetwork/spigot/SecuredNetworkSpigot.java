package com.ixvonex.securedNetwork.spigot;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.spigot.command.PluginCommand;
import com.ixvonex.securedNetwork.spigot.connection.ConnectionProviderSpigot;
import com.ixvonex.securedNetwork.spigot.connection.file.FileProvider;
import com.ixvonex.securedNetwork.spigot.connection.sockets.SocketProvider;
import com.ixvonex.securedNetwork.spigot.event.LoginEvent;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.database.DatabaseProvider;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point. The plugin, the SecuredNetwork instance and the current provider sit in
 * static fields so static helpers can reach them. onEnable sets the first two, and
 * initializeProvider sets the provider.
 */
public class SecuredNetworkSpigot extends JavaPlugin {

    /**
     * The spigot plugin.
     */
    private static Plugin plugin;

    /**
     * Currently-used connection provider
     */
    private static ConnectionProviderSpigot currentProvider;

    /**
     * SecuredNetwork instance
     */
    /*package*/ static SecuredNetwork securedNetwork;

    /**
     * Called on plugin enable
     */
    @Override
    public void onEnable() {
        //Plugin main class
        plugin = this;

        //SecuredNetwork instance
        securedNetwork = new SecuredNetwork(SecuredNetwork.Server.SPIGOT);

        //Call the plugin enable
        securedNetwork.onEnable(securedNetwork, plugin.getLogger(), plugin.getDescription().getVersion());
    }

    /**
     * Called on plugin disable
     */
    @Override
    public void onDisable() {
        //SecuredNetwork
        securedNetwork.onDisable();
    }

    /**
     * Register plugin's listeners and commands
     */
    public static void registerListenersCommands() {
        //Listeners
        Bukkit.getPluginManager().registerEvents(new LoginEvent(), getPlugin());

        //Commands
        Bukkit.getPluginCommand("securednetwork").setExecutor(new PluginCommand());
        // Each name gets its own executor. Both names must be declared in the plugin description,
        // because getPluginCommand returns null for an undeclared name.
        Bukkit.getPluginCommand("sn").setExecutor(new PluginCommand());
    }

    /**
     * Initializes a new connection provider.
     *
     * @return initialized connection provider
     */
    public static ConnectionProvider initializeProvider() {
        //Create a new provider instance
        switch (SecuredNetwork.getInstance().getConnectionType()) {
            // Any connection type other than FILE or SOCKET falls through to the database
            // provider.
            case FILE:
                currentProvider = new FileProvider();
                break;
            case SOCKET:
                currentProvider = new SocketProvider();
                break;
            default:
                currentProvider = new DatabaseProvider();
        }

        //Connect
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> currentProvider.start());

        //Return the provider
        return currentProvider;
    }

    /**
     * @return Spigot plugin
     */
    public static Plugin getPlugin() {
        // Null until onEnable has run.
        return plugin;
    }

    /**
     * @return SecuredNetwork instance
     */
    public static SecuredNetwork getSecuredNetwork() {
        // Set in onEnable. The field is package-private, so classes in this package can also read
        // it directly.
        return securedNetwork;
    }

    /**
     * @return current connection provider
     */
    public static ConnectionProviderSpigot getCurrentProvider() {
        // Null until initializeProvider runs, and replaced on each call. The provider may not be
        // connected yet, because initializeProvider starts it on an async task.
        return currentProvider;
    }
}
