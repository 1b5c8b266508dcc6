package com.ixvonex.securedNetwork.proxy.connection;

import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;

import java.util.UUID;

/**
 * SecuredNetwork's ConnectionProvider implementation for the proxy.
 */
public interface ConnectionProviderProxy extends ConnectionProvider {

  /**
   * Writes a registered player.
   *
   * @param uuid Registered player's UUID.
   */
  void write(UUID uuid);

  /**
   * Deletes a registered player.
   *
   * @param uuid Registered player's UUID.
   */
  void delete(UUID uuid);

}
