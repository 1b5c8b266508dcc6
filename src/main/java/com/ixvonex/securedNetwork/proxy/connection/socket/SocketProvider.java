package com.ixvonex.securedNetwork.proxy.connection.socket;

import com.ixvonex.securedNetwork.proxy.connection.ConnectionProviderProxy;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.ConnectionStatus;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SecuredNetwork's ConnectionProvider implementation based on the socket from the subserver side.
 */
public class SocketProvider implements ConnectionProvider, ConnectionProviderProxy {

  /**
   * Server socket which listens for connections.
   */
  private ServerSocket serverSocket;
  /**
   * Connection status.
   */
  private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
  /**
   * Collection of opened Client Handlers.
   */
  Collection<ClientHandler> clientHandlers = new CopyOnWriteArrayList<>();

  /**
   * Starts this provider's resources and prepares it for usage.
   */
  @Override
  public void start() {
    //Return if the status is not DISCONNECTED
    if (connectionStatus != ConnectionStatus.DISCONNECTED)
      return;
    //Try to start
    try {
      Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "Starting...");
      clientHandlers.clear();
      //Create the socket
      serverSocket = new ServerSocket(ConfigFiles.getConfig().getInt("connection.socket-port"));
      connectionStatus = ConnectionStatus.CONNECTED;
      //Log
      Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Started on port " + serverSocket.getLocalPort() + ", waiting for connections.",
        "Server socket started on port " + serverSocket.getLocalPort() + ", waiting for connections.");
      Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_STARTED.getMessage());
      //Start handling connections
      new Thread(this::handleConnections).start();
    } catch (IOException ex) {
      //Log
      Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET,
        "An error occurred while starting!", "An error occurred while starting the server socket!", ex);
      //Log warning
      Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
    }
  }

  /**
   * Handles connections from the other application.
   */
  public void handleConnections() {
    try {
      //Repeat until the server socket is closed
      while (!serverSocket.isClosed()) {
        //Accept the connection
        Socket socket = serverSocket.accept();
        //Log
        Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Client on " + socket.getRemoteSocketAddress().toString() + " connected.");
        //Create a new ClientHandler and handle the connection
        ClientHandler clientHandler = new ClientHandler(socket);
        clientHandlers.add(clientHandler);
        new Thread(clientHandler).start();
      }
    } catch (IOException ex) {
      //If an error caught was a socket closed exception, return
      if (ex.toString().contains("SocketException: Socket closed")) return;
      //Log
      Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "An error occurred while processing the client's request!", ex);
    }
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
    //Try to close the server socket
    try {
      Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "Closing...");
      serverSocket.close();
      //Close all client handlers
      for (ClientHandler clientHandler : new ArrayList<>(clientHandlers)) {
        clientHandler.close();
        clientHandlers.remove(clientHandler);
      }
      //Log
      Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Closed the server.", "Closed the server socket.");
    } catch (IOException ex) {
      //Log
      Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET,
        "An error occurred while closing the server!", "An error occurred while closing the server socket!", ex);
    }
    //Log
    Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_SHUTDOWN.getMessage());
  }

  /**
   * Writes a registered player
   *
   * @param uuid Registered player's UUID
   */
  @Override
  public void write(UUID uuid) {
    //Not used by the socket provider.
  }

  /**
   * Deletes a registered player
   *
   * @param uuid Registered player's UUID
   */
  @Override
  public void delete(UUID uuid) {
    //Not used by the socket provider.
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

}
