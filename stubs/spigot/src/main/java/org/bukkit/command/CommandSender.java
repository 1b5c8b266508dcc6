// Stand-in for the Spigot API's CommandSender: the members the plugin calls.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String name);

    void sendMessage(String message);
}
