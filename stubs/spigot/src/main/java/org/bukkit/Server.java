// Stand-in for the Spigot API's Server: what Bukkit hands on to.
package org.bukkit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    // null for a name that no plugin declares
    PluginCommand getPluginCommand(String name);

    BukkitScheduler getScheduler();

    // null when no player of that name is online
    Player getPlayerExact(String name);
}
