package com.ixvonex.securedNetwork.proxy.event;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.proxy.SecuredNetworkProxy;
import com.ixvonex.securedNetwork.proxy.api.SecuredNetworkAPI;
import com.ixvonex.securedNetwork.proxy.ipWhitelist.IPWhitelist;
import com.ixvonex.securedNetwork.proxy.util.message.MessageSender;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Player login and quit events to register players in the connection provider.
 */
public class LoginQuitEvent implements Listener {

  /**
   * Login event.
   *
   * @param event Login event.
   */
  @EventHandler
  public void onLogin(PostLoginEvent event) {
    //Get the player's UUID
    UUID uuid = event.getPlayer().getUniqueId();
    //Write
    SecuredNetworkProxy.getCurrentProvider().write(uuid);
    sendUpdaterMessage(event.getPlayer());
  }

  /**
   * Sends a join message with info about an available update for SecuredNetwork if the player has the permission.
   *
   * @param player Player instance
   */
  private void sendUpdaterMessage(ProxiedPlayer player) {
    if (!player.hasPermission("securedNetwork.updater") && !player.hasPermission("securedNetwork.*")) return;
    String message = SecuredNetwork.getInstance().getUpdater().getJoinMessage();
    MessageSender.sendMessage(player, message);
  }

  /**
   * Disconnect event.
   *
   * @param event Disconnect event.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDisconnect(PlayerDisconnectEvent event) {
    //Get the player's UUID
    UUID uuid = event.getPlayer().getUniqueId();
    //Delete
    SecuredNetworkProxy.getCurrentProvider().delete(uuid);
  }

  /**
   * PreLogin event - used to cancel the connection when the player is already online, the connection provider
   * is not ready or the player did not connect from a whitelisted IP.
   *
   * @param event PreLogin event
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPreLogin(PreLoginEvent event) {
    String virtualHost = event.getConnection().getVirtualHost().getHostString() + ":" + event.getConnection().getVirtualHost().getPort();
    if (ProxyServer.getInstance().getPlayer(event.getConnection().getName()) != null) {
      cancelWithMessage(event, "online");
      logResult(event.getConnection().getName(), "disallow", "online", virtualHost);
      return;
    }
    //If the connection provider is not ready, cancel the connection as a protection
    if (!SecuredNetworkAPI.getInstance().getCurrentProvider().isReady()) {
      cancelWithMessage(event, "failure");
      logResult(event.getConnection().getName(), "disallow", "failure", virtualHost);
      return;
    }
    //If the player did not connect from the whitelisted IP and port, cancel the connection
    if (!IPWhitelist.getInstance().checkConnectingIP(event.getConnection().getVirtualHost())) {
      cancelWithMessage(event, "whitelist");
      logResult(event.getConnection().getName(), "disallow", "whitelist", virtualHost);
      return;
    }
    logResult(event.getConnection().getName(), "allow", null, virtualHost);
  }

  /**
   * Set event's cause to a nice disconnect message after colorizing it.
   *
   * @param event       PreLogin event
   * @param messagePath Message config path
   */
  private void cancelWithMessage(PreLoginEvent event, String messagePath) {
    //If the proxy version does not contain 1.7, change the kick reason
    if (!ProxyServer.getInstance().getVersion().contains("1.7"))
      event.setCancelReason(new TextComponent(ChatColor.translateAlternateColorCodes('&',
        ConfigFiles.getConfig().getString("disconnect." + messagePath))));
    //Cancel the event
    event.setCancelled(true);
  }

  /**
   * Log PreLogin process.
   *
   * @param player      Logged player
   * @param result      PreLogin result
   * @param cause       Result cause
   * @param virtualHost Player's virtualHost
   */
  private void logResult(String player, String result, String cause, String virtualHost) {
    Log.log(Log.Level.INFO, Log.LogSource.CONNECTOR, "uuid=" + player + " result=" + result + (cause != null ? ", cause=" + cause : "")
      + (Log.getInstance().getSpecificSwitch("connector.virtual-host-address") ? " (hostAddress=" + virtualHost + ")" : ""));
  }

}
