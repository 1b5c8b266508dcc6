package com.ixvonex.securedNetwork.proxy.connection.file;

import com.ixvonex.securedNetwork.proxy.connection.ConnectionProviderProxy;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.ConnectionStatus;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SecuredNetwork's ConnectionProvider implementation based on the file from the subserver side.
 */
public class FileProvider implements ConnectionProvider, ConnectionProviderProxy {

  /**
   * Connection status.
   */
  private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

  /**
   * Starts this provider's resources and prepares it for usage.
   */
  @Override
  public void start() {
    //Return if the status is not DISCONNECTED
    if (connectionStatus != ConnectionStatus.DISCONNECTED)
      return;
    connectionStatus = ConnectionStatus.CONNECTED;
    clear();
  }

  /**
   * Writes a registered player.
   *
   * @param uuid Registered player's UUID.
   */
  @Override
  public void write(UUID uuid) {
    //Return if this provider is not ready
    if (!isReady())
      return;
    Log.log(Log.Level.INFO, Log.LogSource.FILE, "write uuid=" + uuid.toString());
    //Add the UUID to the registered list
    List<String> registered = new ArrayList<>(ConfigFiles.getData().getStringList("registered"));
    registered.add(uuid.toString());
    ConfigFiles.getData().set("registered", registered);
    //Save
    ConfigFiles.getData().save();
  }

  /**
   * Deletes a registered player
   *
   * @param uuid Registered player's UUID
   */
  @Override
  public void delete(UUID uuid) {
    //Return if this provider is not ready
    if (!isReady())
      return;
    Log.log(Log.Level.INFO, Log.LogSource.FILE, "delete uuid=" + uuid.toString());
    //Remove the UUID from the registered list
    List<String> registered = ConfigFiles.getData().getStringList("registered");
    registered.remove(uuid.toString());
    ConfigFiles.getData().set("registered", registered);
    //Save
    ConfigFiles.getData().save();
  }

  /**
   * Clears the registered players list.
   */
  public void clear() {
    ConfigFiles.getData().set("registered", new ArrayList<>());
    ConfigFiles.getData().save();
    Log.log(Log.Level.INFO, Log.LogSource.FILE, "Registered list has been cleared.");
  }

  /**
   * Reloads this provider and heals it (in case it was broken).
   */
  @Override
  public void reload() {
    //Is not implemented.
  }

  /**
   * Gets status of this connection provider's connection.
   *
   * @return Connection status
   */
  @Override
  public ConnectionStatus getConnectionStatus() {
    return connectionStatus;
  }

  /**
   * Determines whether the connection provider is currently ready to use.
   *
   * @return true if the connection status is CONNECTED, otherwise false
   */
  @Override
  public boolean isReady() {
    return (connectionStatus == ConnectionStatus.CONNECTED);
  }

  /**
   * Disables this provider and removes its elements (such as Socket server socket, MySQL connector.. etc).
   */
  @Override
  public void shutdown() {
    //Return if this provider is not ready
    if (!isReady())
      return;
    connectionStatus = ConnectionStatus.DISCONNECTED;
    //Clear
    clear();
    //Log
    Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_SHUTDOWN.getMessage());
  }

}
