/*
 * Reloads the plugin on command. Bukkit calls onCommand, which moves all work to an async task and
 * always returns true, so the sender never gets the usage message. The task checks permission and
 * argument count, shuts down a connected provider, then reloads the config, log, updater and
 * provider in that order, and starts the provider again if it is disconnected. Each reply text is
 * read from the config, with '&' color codes translated.
 */
package com.ixvonex.securedNetwork.spigot.command;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.spigot.SecuredNetworkSpigot;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.log.Log;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.CONNECTED;
import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.DISCONNECTED;
import static com.ixvonex.securedNetwork.universal.log.Log.Level.INFO;
import static com.ixvonex.securedNetwork.universal.log.Log.LogSource.GENERAL;

/**
 * One instance each is set as executor for both "securednetwork" and "sn" in SecuredNetworkSpigot.
 */
public class PluginCommand implements CommandExecutor {

    /**
     * When the command is being executed
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        //Run asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(SecuredNetworkSpigot.getPlugin(), () -> {
            //Permission
            if (!sender.hasPermission("securedNetwork.command") && !sender.hasPermission("securedNetwork.*")) {
                // Either permission node is enough; without both, the task ends here.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ConfigFiles.getConfig().getString("command.no-permission")));
                return;
            }

            //Argument length
            if (args.length != 0) {
                // Only the bare command reloads, so any argument, as in "/sn reload", is rejected.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ConfigFiles.getConfig().getString("command.invalid-format")));
                return;
            }

            //Reload
            Log.log(INFO, GENERAL, "Reloading...");
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ConfigFiles.getConfig().getString("command.reload.reloading")));

            SecuredNetwork securedNetwork = SecuredNetwork.getInstance();
            // This reference is read again after the reload steps, and its status then decides
            // whether start is called.
            ConnectionProvider currentProvider = securedNetwork.getCurrentProvider();
            if (currentProvider.getConnectionStatus() == CONNECTED) currentProvider.shutdown();

            //Config
            ConfigFiles.getConfig().load();

            //Log
            Log.getInstance().reload();

            //Updater
            securedNetwork.getUpdater().reload();

            //Connection provider
            securedNetwork.getCurrentProvider().reload();

            //Connect if disconnected
            if (currentProvider.getConnectionStatus() == DISCONNECTED) securedNetwork.getCurrentProvider().start();

            //Message
            Log.log(INFO, GENERAL, "Finished reloading.");
            // This message is read after the config reload, so edited text shows at once.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', ConfigFiles.getConfig().getString("command.reload.reloaded")));
        });

        //Return
        return true;
    }
}
