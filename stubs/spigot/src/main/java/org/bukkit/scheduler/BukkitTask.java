// Stand-in for the Spigot API's BukkitTask: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    // A cancelled timer runs no more
    void cancel();
}
