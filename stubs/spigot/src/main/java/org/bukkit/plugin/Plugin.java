// Stand-in for the Spigot API's Plugin: the members the plugin calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();
}
