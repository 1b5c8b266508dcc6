package com.ixvonex.securedNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A stand-in host started on the built jar as the README starts it: the jar in plugins/, config.yml
 * made from the jar's default with the given settings, lines typed on standard input.
 */
final class Host implements AutoCloseable {

    static final String ALICE = "Alice 00000000-0000-0000-0000-00000000000a";
    static final String BOB = "Bob 00000000-0000-0000-0000-00000000000b";

    final Path pluginFolder;
    private final Process process;
    private final PrintWriter in;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int read;

    /**
     * Starts the stand-in Spigot server in root/spigot.
     *
     * @param settings config paths and their values, in pairs
     */
    static Host spigot(Path root, Object... settings) {
        return new Host(root.resolve("spigot"), "spigot.standin", "spigot_config.yml", settings);
    }

    /**
     * Starts the stand-in proxy in root/proxy.
     *
     * @param settings config paths and their values, in pairs
     */
    static Host proxy(Path root, Object... settings) {
        return new Host(root.resolve("proxy"), "proxy.standin", "proxy_config.yml", settings);
    }

    @SuppressWarnings("unchecked")
    private Host(Path folder, String standIn, String defaults, Object... settings) {
        pluginFolder = folder.resolve("plugins/SecuredNetwork");
        try {
            Files.createDirectories(pluginFolder);
            Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.resolve("plugins/SecuredNetwork.jar"), StandardCopyOption.REPLACE_EXISTING);
            Map<String, Object> config;
            try (InputStream resource = Host.class.getClassLoader().getResourceAsStream(defaults)) {
                config = new Yaml().load(resource);
            }
            for (int i = 0; i < settings.length; i += 2) {
                Map<String, Object> section = config;
                String[] keys = ((String) settings[i]).split("\\.");
                for (int k = 0; k < keys.length - 1; k++) {
                    section = (Map<String, Object>) section.get(keys[k]);
                }
                section.put(keys[keys.length - 1], settings[i + 1]);
            }
            Files.write(pluginFolder.resolve("config.yml"), new Yaml().dump(config).getBytes(StandardCharsets.UTF_8));

            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", System.getProperty(standIn))
                    .directory(folder.toFile()).redirectErrorStream(true).start();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        in = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println(folder.getFileName() + "> " + line);
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) {
        in.println(line);
    }

    /**
     * Waits for an output line holding the text, past the lines read before.
     *
     * @return the lines read, up to and including that one
     */
    String await(String text) {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            while (read < lines.size()) {
                String line = lines.get(read++);
                seen.append(line).append('\n');
                if (line.contains(text)) {
                    return seen.toString();
                }
            }
            sleep(20);
        }
        return fail("No line with \"" + text + "\" in:\n" + seen);
    }

    /**
     * Waits for the plugin's log file to hold the text.
     *
     * @return the log file
     */
    String awaitLog(String text) {
        long end = System.currentTimeMillis() + 30_000;
        String log = "";
        while (System.currentTimeMillis() < end) {
            try {
                log = new String(Files.readAllBytes(pluginFolder.resolve("log.txt")), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            if (log.contains(text)) {
                return log;
            }
            sleep(20);
        }
        return fail("No \"" + text + "\" in the log:\n" + log);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Types stop and waits for the host to exit.
     */
    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
