package com.ixvonex.securedNetwork.spigot.connection.sockets;

import com.ixvonex.securedNetwork.spigot.SecuredNetworkSpigot;
import com.ixvonex.securedNetwork.spigot.connection.ConnectionProviderSpigot;
import com.ixvonex.securedNetwork.universal.config.Config;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.ConnectionStatus;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.CONNECTED;
import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.CONNECTING;
import static com.ixvonex.securedNetwork.universal.connection.ConnectionStatus.DISCONNECTED;
import static com.ixvonex.securedNetwork.universal.log.Log.Level.INFO;
import static com.ixvonex.securedNetwork.universal.log.Log.Level.SEVERE;
import static com.ixvonex.securedNetwork.universal.log.Log.LogSource.GENERAL;
import static com.ixvonex.securedNetwork.universal.log.Log.LogSource.SOCKET;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_CONNECTED;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED;
import static com.ixvonex.securedNetwork.universal.log.Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_CONNECT;
import static com.ixvonex.securedNetwork.universal.log.Log.log;
import static com.ixvonex.securedNetwork.universal.log.Log.logConsole;
import static com.ixvonex.securedNetwork.universal.log.Log.logConsoleWithoutThrowable;

/**
 * Line-based protocol: one UUID per line, and the reply "1" means allowed. A closed stream or "-1"
 * is treated as a lost connection. Any other reply means not allowed. The provider reconnects on
 * its own after a failed connect or a lost connection.
 */
public class SocketProvider implements ConnectionProvider, ConnectionProviderSpigot {

    /**
     * Socket instance
     */
    private Socket socket;

    /**
     * Current connection status
     */
    private ConnectionStatus connectionStatus = DISCONNECTED;

    /**
     * Buffered reader & writer
     */
    private BufferedReader in;
    /**
     * Autoflush is on, so each println reaches the server before readLine waits for the reply.
     */
    private PrintWriter out;

    /**
     * Socket data - ip & port
     */
    private String ip;
    /**
     * The reply to a request must arrive on this same socket.
     */
    private int port;

    /**
     * Timeouts
     */
    private int connectionCheckTimeout;
    /**
     * connectionCheckTimeout is a timer period in ticks. reconnectTimeout is in seconds and is
     * multiplied by 20 ticks, so 5 becomes 100 ticks.
     */
    private int reconnectTimeout;

    /**
     * Checker of a connection
     */
    private ConnectionChecker connectionChecker;

    /**
     * Whether to send messages with the contents of check connections
     */
    private boolean logCheckConnection;

    /**
     * Constructor, reloads variables
     */
    public SocketProvider() {
        // Reads the config first, so ip and port are set before the first start.
        reload();
    }

    /**
     * Starts the provider
     */
    @Override
    public synchronized void start() {
        //Check
        if (isReady()) return;

        //Changing status
        connectionStatus = CONNECTING;

        //Connecting
        try {
            //Creating the socket connection to the ip & port
            socket = new Socket(ip, port);

            //Streams
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            //Changing status
            connectionStatus = CONNECTED;

            //Faster checking for sudden disconnect
            connectionChecker = new ConnectionChecker();

            //Message
            logConsole(INFO, SOCKET, "Connected to the server on " + ip + ":" + port + ".");
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_CONNECTED.getMessage());
        } catch (IOException ex) {
            //Message
            logConsoleWithoutThrowable(SEVERE, SOCKET, "An error occurred while connecting to the server! Trying to reconnect in " + reconnectTimeout + "s.", ex);
            // After a failed attempt the status stays CONNECTING. A retry is scheduled
            // reconnectTimeout seconds later and repeats until one succeeds.
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_FAILED_CONNECT.getMessage());

            //Run task to reconnect
            Bukkit.getScheduler().runTaskLaterAsynchronously(SecuredNetworkSpigot.getPlugin(), this::start, reconnectTimeout * 20L);
        }
    }

    /**
     * @return current connection status
     */
    @Override
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @return true if the connection status is equal to CONNECTED
     */
    @Override
    public boolean isReady() {
        return connectionStatus == CONNECTED;
    }

    /**
     * Checks whether the player UUID is on the registered list.
     *
     * @param uuid UUID to check
     * @return if allowed
     */
    @Override
    public synchronized boolean isAllowed(UUID uuid) {
        //Shutdown or not reloaded yet
        if (connectionStatus != CONNECTED) return false;

        // Synchronized, so concurrent player checks don't interleave their requests and replies.
        try {
            //Sending the player's data to the server & receiving
            logProcessable("out=" + uuid.toString() + ", in=?", false);
            out.println(uuid.toString());

            // Blocks the calling thread until the server sends a line or the stream ends.
            String input = in.readLine();

            logProcessable("out=" + uuid.toString() + ", in=" + input, true);

            // End of stream (null) and "-1" both become "Connection closed", which handleException
            // treats as a lost connection and reconnects.
            if (input == null || input.equals("-1")) throw new IOException("Connection closed");

            //Returning the returned boolean
            return input.equals("1");
        } catch (IOException ex) {
            //Handle the exception
            handleException(ex);
            // Any I/O failure denies the player.
            return false;
        }
    }

    /**
     * Shuts down the server connection
     */
    @Override
    public synchronized void shutdown() {
        //Shutdown or not reloaded yet
        if (!isReady()) return;

        //Connection status
        connectionStatus = DISCONNECTED;

        //Disable checker
        if (connectionChecker != null) connectionChecker.stop();

        // The status is already DISCONNECTED here, so checker ticks that run before it stops do
        // nothing.
        try {
            //Sending the disconnect message to the server
            logProcessable("out=CLIENT_DISCONNECT", false);
            // The server is told before the socket closes.
            out.println("CLIENT_DISCONNECT");

            logProcessable("out=CLIENT_DISCONNECT", true);

            //Closing the connection
            socket.close();

            //Message
            logConsole(INFO, SOCKET, "Disconnected from the server.");
        } catch (IOException ex) {
            logConsoleWithoutThrowable(SEVERE, SOCKET, "An error occurred while disconnecting from the server!", ex);
        }

        // Logged whether or not closing succeeded.
        logConsole(INFO, GENERAL, CONNECTION_PROVIDER_DISCONNECTED.getMessage());
    }

    /**
     * Reloads the variables
     */
    @Override
    public void reload() {
        //Config file
        Config config = ConfigFiles.getConfig();

        //Values
        ip = config.getString("connection.socket.ip");
        port = config.getInt("connection.socket.port");
        connectionCheckTimeout = config.getInt("connection.socket.timeout.check-connection");
        // Read again on each reload, but a live socket keeps its old ip and port until the next
        // start.
        reconnectTimeout = config.getInt("connection.socket.timeout.reconnect");

        //Switch
        logCheckConnection = Log.getInstance().getSpecificSwitch("socket.check-connection");
    }

    /**
     * Logs the message together with its processing state
     */
    public static void logProcessable(String message, boolean finished) {
        log(INFO, SOCKET, message + " (" + (finished ? "finished" : "processing") + ")");
    }

    /**
     * Class for checking the connection so that it's faster acknowledged when the connection is closed
     */
    private class ConnectionChecker {
        /**
         * Cancels the run
         */
        boolean cancel = false;

        /**
         * One checker is created per successful start. It is stopped in shutdown and in
         * handleException.
         */
        private ConnectionChecker() {
            run();
        }

        /**
         * Runs a timer with the check connection task
         */
        private void run() {
            //Runnable
            new BukkitRunnable() {
                // Runs immediately, then every connectionCheckTimeout ticks, for example 40 gives
                // 2 seconds at 20 ticks per second.
                @Override
                public void run() {
                    //Cancel
                    if (cancel) {
                        // The flag is polled on each tick, so stop takes effect at most one period
                        // later.
                        cancel();
                        return;
                    }

                    //Shutdown or not reloaded yet
                    if (connectionStatus != CONNECTED) return;

                    // Holds the provider's lock, as isAllowed does, so a player check never reads
                    // the heartbeat's reply or the other way round.
                    synchronized (SocketProvider.this) {
                        //Process
                        try {
                            //Sending the check connection message to the server & receiving
                            if (logCheckConnection) logProcessable("out=CHECK_CONNECTION, in=?", false);
                            // Heartbeat: blocks this async thread until the server replies.
                            out.println("CHECK_CONNECTION");

                            String input = in.readLine();

                            if (logCheckConnection) logProcessable("out=CHECK_CONNECTION, in=" + input, true);
                            if (input == null || input.equals("-1")) throw new IOException("Connection closed");
                        } catch (IOException ex) {
                            //Handle the exception
                            handleException(ex);
                        }
                    }
                }
            }.runTaskTimerAsynchronously(SecuredNetworkSpigot.getPlugin(), 0, connectionCheckTimeout);
        }

        /**
         * Stops the run
         */
        private void stop() {
            cancel = true;
        }
    }

    /**
     * Handles the exception (log, reconnect, etc.) that occurred while processing an action with socket
     *
     * @param ex exception
     */
    private synchronized void handleException(IOException ex) {
        //Shutdown or not reloaded yet
        if (connectionStatus != CONNECTED) return;

        // A null message is treated as empty so the checks below don't throw.
        String message = ex.getMessage() != null ? ex.getMessage() : "";

        // Only these message texts count as a lost connection. Other IOExceptions are just logged
        // and the connection is kept. "Connection closed" is the text this class throws itself.
        if (message.contains("Connection closed")
                || message.contains("Connection reset")
                || message.contains("Connection timed out")
                || message.contains("Software caused connection abort")) {
            //Change
            connectionStatus = DISCONNECTED;

            //Disable checker
            if (connectionChecker != null) connectionChecker.stop();

            //Close
            try {
                // Close errors are ignored, since the connection is already treated as lost.
                socket.close();
            } catch (IOException ignored) {
            }

            //Log
            logConsoleWithoutThrowable(SEVERE, SOCKET, "An error occurred while processing the last request, connection has been unexpectedly closed! Trying to reconnect in " + reconnectTimeout + "s.", ex);
            logConsole(INFO, GENERAL, CONNECTION_PROVIDER_DISCONNECTED.getMessage());

            //Reconnect
            Bukkit.getScheduler().runTaskLaterAsynchronously(SecuredNetworkSpigot.getPlugin(), this::start, reconnectTimeout * 20L);
        } else {
            logConsoleWithoutThrowable(SEVERE, SOCKET, "An error occurred while processing the last request!", ex);
        }
    }
}
