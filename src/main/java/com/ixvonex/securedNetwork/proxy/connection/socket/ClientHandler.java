package com.ixvonex.securedNetwork.proxy.connection.socket;

import com.ixvonex.securedNetwork.proxy.SecuredNetworkProxy;
import com.ixvonex.securedNetwork.proxy.ipWhitelist.IPWhitelist;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * A runnable class for the Socket client to be handled in a separate thread.
 */
public class ClientHandler implements Runnable {

  /**
   * Socket for connection to the other application.
   */
  private Socket socket;
  /**
   * Whether check connection requests should be logged.
   */
  private boolean logCheckConnection;

  /**
   * Constructs a new ClientHandler from the provided Socket.
   *
   * @param socket Constructing socket
   */
  ClientHandler(Socket socket) {
    this.socket = socket;
    logCheckConnection = Log.getInstance().getSpecificSwitch("socket.check-connection");
  }

  /**
   * Handles this clients connection.
   */
  @Override
  public void run() {
    try {
      if (socket.isClosed()) return;
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

      String input;
      while ((input = in.readLine()) != null) {
        //If the socket was closed while waiting for a request, return
        if (socket.isClosed()) return;
        //Disconnect
        if (input.equals("CLIENT_DISCONNECT")) {
          socket.close();
          ((SocketProvider)SecuredNetworkProxy.getCurrentProvider()).clientHandlers.remove(this);
          //Log
          Log.log(Log.Level.INFO, Log.LogSource.SOCKET, "in=CLIENT_DISCONNECT");
          Log.logConsole(Log.Level.INFO, Log.LogSource.SOCKET, "Client on " + socket.getRemoteSocketAddress().toString() + " disconnected.");
          return;
        } else if (input.equals("CHECK_CONNECTION")) {
          //Return "OK"
          if (logCheckConnection) logProcessable("in=" + input + ", out=OK", false);
          out.println("OK");
          if (logCheckConnection) logProcessable("in=" + input + ", out=OK", true);
        } else {
          //Get the player instance
          ProxiedPlayer player = ProxyServer.getInstance().getPlayer(UUID.fromString(input));
          //If the player is null or does not fit the whitelist
          if (player == null || !IPWhitelist.getInstance().checkConnectingIP(player.getPendingConnection().getVirtualHost())) {
            //Log and return
            logProcessable("in=" + input + ", out=0", false);
            out.println("0");
            logProcessable("in=" + input + ", out=0", true);
            continue;
          }
          //If the player is on the server, log the result and return "1"
          logProcessable("in=" + input + ", out=1", false);
          out.println("1");
          logProcessable("in=" + input + ", out=1", true);
        }
      }
    } catch (IOException | IllegalArgumentException ex) {
      //If an error caught was a socket closed exception, return
      if (ex.toString().contains("SocketException: Socket closed")) return;
      //Log
      Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.SOCKET, "An error occurred while processing the client's request!", ex);
    } finally {
      //However the loop ended, close the socket and remove this handler
      ((SocketProvider)SecuredNetworkProxy.getCurrentProvider()).clientHandlers.remove(this);
      try {
        close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Logs information while processing the request.
   *
   * @param message  Message to be logged
   * @param finished Whether the processing is finished
   */
  public static void logProcessable(String message, boolean finished) {
    Log.log(Log.Level.INFO, Log.LogSource.SOCKET, message + " (" + (finished ? "finished" : "processing") + ")");
  }

  /**
   * Closes the socket.
   *
   * @throws IOException In case an IO error occurs
   */
  void close() throws IOException {
    if (socket != null)
      socket.close();
  }

}
