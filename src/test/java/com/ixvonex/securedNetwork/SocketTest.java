/*
 * Checks the SOCKET connection type in two ways. The first test speaks the proxy's line protocol
 * over a raw socket: a heartbeat, a uuid lookup answered 1 or 0, and a disconnect command. The
 * second test runs the Spigot side as the client and drives logins through it. It closes the proxy
 * and expects failed reconnects every second, then starts a new proxy on the same port and expects
 * the client to connect again.
 */
package com.ixvonex.securedNetwork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.ixvonex.securedNetwork.Host.ALICE;
import static com.ixvonex.securedNetwork.Host.BOB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The SOCKET connection type: the proxy's server socket and the Spigot server's client, on a port of this machine.
 */
class SocketTest {

    @TempDir
    Path root;

    @Test
    void proxyAnswersChecksAndUuidsAndLetsClientsDisconnect() throws Exception {
        // The port is free when picked, so the proxy can bind it and no other service answers on
        // it.
        int port = Host.freePort();
        try (Host proxy = Host.proxy(root, "connection.type", "SOCKET", "connection.socket-port", port)) {
            // The console and the log file get their own wording
            proxy.await("Started on port " + port + ", waiting for connections.");
            proxy.awaitLog("[INFO] [SOCKET] Server socket started on port " + port + ", waiting for connections.");
            proxy.send("login " + ALICE + " localhost:25565");
            proxy.await("Alice joined");
            // The writer flushes on every println; without that, each request would sit in its
            // buffer and readLine would block forever.
            try (Socket socket = new Socket("localhost", port);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                // The heartbeat request is answered with OK.
                out.println("CHECK_CONNECTION");
                assertEquals("OK", in.readLine());
                // A uuid line gets 1 when that player is online on the proxy and 0 otherwise; uuid
                // ...0b has not logged in, so it gets 0.
                out.println("00000000-0000-0000-0000-00000000000a");
                assertEquals("1", in.readLine());
                out.println("00000000-0000-0000-0000-00000000000b");
                assertEquals("0", in.readLine());
                // After Alice quits, the same uuid gets 0, so the answer follows the current state
                // and not the state at connect time.
                proxy.send("quit Alice");
                proxy.await("Alice left");
                out.println("00000000-0000-0000-0000-00000000000a");
                assertEquals("0", in.readLine());
                // CLIENT_DISCONNECT makes the proxy close this connection, so the next readLine
                // reaches end of stream and returns null.
                out.println("CLIENT_DISCONNECT");
                proxy.await("disconnected.");
                assertNull(in.readLine());
            }
        }
    }

    @Test
    void spigotAsksTheProxyAndReconnectsWhenItComesBack() throws Exception {
        int port = Host.freePort();
        // The settings are kept so that a second proxy can later be started on the same port.
        Object[] proxySettings = {"connection.type", "SOCKET", "connection.socket-port", port};
        // The proxy is left out of the try-with-resources because it is replaced halfway through;
        // the finally block closes whichever proxy is current.
        Host proxy = Host.proxy(root, proxySettings);
        try (Host spigot = Host.spigot(root, "connection.type", "SOCKET", "connection.socket.port", port,
                "connection.socket.timeout.reconnect", 1)) {
            spigot.await("Connection provider has connected.");
            // The heartbeat is logged once the reload command has read its switch
            Path config = spigot.pluginFolder.resolve("config.yml");
            // check-connection is switched on in the written config, and the "sn" command run from
            // the console reloads it; the heartbeat log line appears only after that reload.
            Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                    .replace("check-connection: false", "check-connection: true").getBytes(StandardCharsets.UTF_8));
            spigot.send("console sn");
            spigot.await("reloaded");
            spigot.awaitLog("out=CHECK_CONNECTION, in=OK (finished)");
            proxy.send("login " + ALICE + " localhost:25565");
            proxy.await("Alice joined");
            // The Spigot side asks the proxy about each login: Alice is online on the proxy and
            // joins, while Bob is refused.
            spigot.send("login " + ALICE);
            spigot.await("Alice joined");
            spigot.send("login " + BOB);
            spigot.await("Bob was kicked: \u00A7cPlease join through the network's proxy.");

            // Closing the proxy first shows up as an unexpected close, then as a failed connect
            // retried every 1s.
            proxy.close();
            spigot.await("connection has been unexpectedly closed! Trying to reconnect in 1s.");
            spigot.await("An error occurred while connecting to the server! Trying to reconnect in 1s.");
            // While it is disconnected, the Spigot side kicks logins with the failure message.
            spigot.send("login " + BOB);
            spigot.await("Bob was kicked: \u00A7cThe network cannot check your login right now, please try again later.");
            proxy = Host.proxy(root, proxySettings);
            spigot.await("Connection provider has connected.");
            // Stopping Spigot sends the disconnect, which the proxy logs.
            spigot.send("stop");
            proxy.await("disconnected.");
        } finally {
            proxy.close();
        }
    }
}
