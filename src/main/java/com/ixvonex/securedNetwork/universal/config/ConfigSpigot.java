/*
 * Works like the proxy version on Bukkit: one YamlConfiguration read from the file backs every
 * getter, set changes only that copy, save writes it out and load swaps in a fresh copy from disk.
 */
package com.ixvonex.securedNetwork.universal.config;

import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

// Config file on Spigot, read and written by Bukkit's YamlConfiguration
public class ConfigSpigot extends Config {

    /**
     * Set by load during the Config constructor, before field initializers run, so it must stay
     * without an initializer.
     */
    private YamlConfiguration configuration;

    public ConfigSpigot(String resource, String fileName) {
        super(resource, fileName);
    }

    @Override
    public String getString(String path) {
        return configuration.getString(path);
    }

    @Override
    public int getInt(String path) {
        return configuration.getInt(path);
    }

    @Override
    public boolean getBoolean(String path) {
        return configuration.getBoolean(path);
    }

    @Override
    public List<String> getStringList(String path) {
        return configuration.getStringList(path);
    }

    @Override
    public void set(String path, Object value) {
        configuration.set(path, value);
    }

    @Override
    public void save() {
        try {
            // Save errors are logged, not thrown, so callers carry on.
            configuration.save(file);
        } catch (IOException ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.GENERAL, "An error occurred while saving " + file.getName() + "!", ex);
        }
    }

    @Override
    public void load() {
        // No try block is needed here because loadConfiguration declares no checked exception.
        configuration = YamlConfiguration.loadConfiguration(file);
    }
}
