package com.ixvonex.securedNetwork.universal.log;

import com.ixvonex.securedNetwork.universal.config.ConfigFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

// Writes every line to the log file with its time, level and source; the logConsole forms also
// show it on the console through the plugin's logger
public class Log {

    // Level of a line
    public enum Level {
        INFO(java.util.logging.Level.INFO),
        WARN(java.util.logging.Level.WARNING),
        SEVERE(java.util.logging.Level.SEVERE);

        // Level of the console logger
        private final java.util.logging.Level consoleLevel;

        Level(java.util.logging.Level consoleLevel) {
            this.consoleLevel = consoleLevel;
        }
    }

    // Part of the plugin a line comes from
    public enum LogSource {
        GENERAL,
        CONNECTOR,
        FILE,
        SOCKET,
        DATABASE
    }

    // Messages that several connection providers log
    public enum PredefinedMessage {
        CONNECTION_PROVIDER_STARTED("Connection provider has started."),
        CONNECTION_PROVIDER_FAILED_START("Connection provider has failed to start!"),
        CONNECTION_PROVIDER_SHUTDOWN("Connection provider has been shut down."),
        CONNECTION_PROVIDER_CONNECTED("Connection provider has connected."),
        CONNECTION_PROVIDER_DISCONNECTED("Connection provider has disconnected."),
        CONNECTION_PROVIDER_FAILED_CONNECT("Connection provider has failed to connect!");

        private final String message;

        PredefinedMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    // The instance made on enable
    private static Log instance;

    // Plugin's logger for the console
    private final Logger logger;
    // The log file
    private final File file;
    // Specific switches read since the last reload
    private final Map<String, Boolean> switches = new ConcurrentHashMap<>();

    // Instantiates the Log object and makes it the instance
    // @param logger - plugin's logger
    // @param file - log file
    public Log(Logger logger, File file) {
        this.logger = logger;
        this.file = file;
        file.getParentFile().mkdirs();
        instance = this;
    }

    public static Log getInstance() {
        return instance;
    }

    // Reads the specific switches again on their next use
    public void reload() {
        switches.clear();
    }

    // Returns the switch log.specific-switches.<name> of the config, which adds details to some lines
    public boolean getSpecificSwitch(String name) {
        return switches.computeIfAbsent(name, key -> ConfigFiles.getConfig().getBoolean("log.specific-switches." + key));
    }

    // Writes the message to the log file
    public static void log(Level level, LogSource source, String message) {
        instance.write(level, source, message, null);
    }

    // Shows the message on the console and writes it to the log file
    public static void logConsole(Level level, LogSource source, String message) {
        logConsole(level, source, message, message);
    }

    // Shows consoleMessage on the console and writes logMessage to the log file
    public static void logConsole(Level level, LogSource source, String consoleMessage, String logMessage) {
        instance.logger.log(level.consoleLevel, "[" + source + "] " + consoleMessage);
        log(level, source, logMessage);
    }

    // Shows the message and the exception's own message on the console; the log file gets the stack trace too
    public static void logConsoleWithoutThrowable(Level level, LogSource source, String message, Throwable ex) {
        logConsoleWithoutThrowable(level, source, message, message, ex);
    }

    // Shows consoleMessage and the exception's own message on the console; the log file gets logMessage and the stack trace
    public static void logConsoleWithoutThrowable(Level level, LogSource source, String consoleMessage, String logMessage, Throwable ex) {
        instance.logger.log(level.consoleLevel, "[" + source + "] " + consoleMessage + " (" + ex + ")");
        instance.write(level, source, logMessage, ex);
    }

    // Appends a line, and the stack trace if there is one, to the log file
    private synchronized void write(Level level, LogSource source, String message, Throwable ex) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] [" + level + "] [" + source + "] " + message);
            if (ex != null) {
                ex.printStackTrace(out);
            }
        } catch (IOException e) {
            logger.warning("Could not write to " + file + ": " + e);
        }
    }
}
