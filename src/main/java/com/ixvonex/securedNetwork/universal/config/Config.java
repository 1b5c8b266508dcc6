package com.ixvonex.securedNetwork.universal.config;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

// A YAML file in the plugin's folder, made from a resource of the jar when missing
public abstract class Config {

    // The file in the plugin's folder
    protected final File file;

    // Instantiates the Config object, copies the resource when the file is missing and loads it
    // @param resource - name of the default file in the jar
    // @param fileName - name of the file in the plugin's folder
    public Config(String resource, String fileName) {
        file = new File(SecuredNetwork.getInstance().getDataFolder(), fileName);

        if (!file.exists()) {
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream(resource)) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException ex) {
                Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.GENERAL, "An error occurred while creating " + fileName + "!", ex);
            }
        }

        load();
    }

    // Returns the string at the path, null if there is none
    public abstract String getString(String path);

    // Returns the number at the path, 0 if there is none
    public abstract int getInt(String path);

    // Returns the boolean at the path, false if there is none
    public abstract boolean getBoolean(String path);

    // Returns a new list of the strings at the path, which the caller may change
    public abstract List<String> getStringList(String path);

    // Sets the value at the path; save writes it to the file
    public abstract void set(String path, Object value);

    // Writes the file
    public abstract void save();

    // Reads the file again
    public abstract void load();
}
