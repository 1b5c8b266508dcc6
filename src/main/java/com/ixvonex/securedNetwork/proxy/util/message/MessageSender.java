package com.ixvonex.securedNetwork.proxy.util.message;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Sends chat messages to players.
 */
public class MessageSender {

  /**
   * Sends the message with its & colour codes translated; an empty message is not sent.
   *
   * @param player  Receiving player
   * @param message Message to send
   */
  public static void sendMessage(ProxiedPlayer player, String message) {
    if (message.isEmpty())
      return;
    player.sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', message)));
  }

}
