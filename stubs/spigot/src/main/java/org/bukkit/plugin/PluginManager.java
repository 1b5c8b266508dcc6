// Stand-in for the Spigot API's PluginManager: the member the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    // Each public method of the listener marked @EventHandler receives the events of its parameter's type
    void registerEvents(Listener listener, Plugin plugin);
}
