package com.ixvonex.securedNetwork.spigot.connection;

import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;

import java.util.UUID;

/**
 * Spigot-side providers answer, per UUID, whether a player may join. They return false instead of
 * throwing when unusable.
 */
public interface ConnectionProviderSpigot extends ConnectionProvider {

    /**
     * Checks whether the player UUID is on the data list. Returns false if not started, shutdown, unavailable or any error occurs while processing.
     *
     * @param uuid UUID to check
     * @return true if allowed, false if not
     */
    boolean isAllowed(UUID uuid);

}
