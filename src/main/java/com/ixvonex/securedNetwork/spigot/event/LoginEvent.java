package com.ixvonex.securedNetwork.spigot.event;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.spigot.SecuredNetworkSpigot;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.log.Log;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

// Event that check if a player is in the database
public class LoginEvent implements Listener {

    /**
     * Only players with the updater permission or the wildcard see the update notice; an empty
     * join message means nothing is sent.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // If the user has permission 'securedNetwork.updater' and there is an update available, send him a message
        if (player.hasPermission("securedNetwork.updater") || player.hasPermission("securedNetwork.*")) {
            String message = SecuredNetwork.getInstance().getUpdater().getJoinMessage();
            if (!message.equals("")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    /**
     * Runs off the main thread, so the blocking read in isAllowed, including its optional delay,
     * does not stall the server.
     */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Define player identification
        String playerName = event.getName() + " (" + event.getUniqueId() + ")";

        // If there is a player with that name already online, disallow
        if (Bukkit.getPlayerExact(event.getName()) != null) {
            cancelWithMessage(event, "online");
            logResult(playerName, "disallow", "online");
            return;
        }

        // If connection provider is not ready, disconnect the player
        if (!SecuredNetworkSpigot.getCurrentProvider().isReady()) {
            // Checked before isAllowed, which also returns false when not ready, so the player and
            // the log get cause "failure" rather than "bypass".
            cancelWithMessage(event, "failure");
            logResult(playerName, "disallow", "failure");
            return;
        }

        // Check if player is allowed
        if (!SecuredNetworkSpigot.getCurrentProvider().isAllowed(event.getUniqueId())) {
            cancelWithMessage(event, "bypass");
            logResult(playerName, "disallow", "bypass");
            return;
        }

        logResult(playerName, "allow", null);
    }

    // Kicks the player with kick message from config corresponding to cause
    private void cancelWithMessage(AsyncPlayerPreLoginEvent event, String messagePath) {
        // The text comes from "disconnect.<cause>" in the main config, with & color codes
        // translated.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ChatColor.translateAlternateColorCodes('&', ConfigFiles.getConfig().getString("disconnect." + messagePath)));
    }

    // Logs player name and action after trying to connect to the server.
    private void logResult(String player, String result, String cause) {
        // For example "uuid=name (uuid) result=disallow, cause=online"; a null cause drops the
        // suffix.
        Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, "uuid=" + player + " result=" + result + (cause != null ? ", cause=" + cause : ""));
    }
}
