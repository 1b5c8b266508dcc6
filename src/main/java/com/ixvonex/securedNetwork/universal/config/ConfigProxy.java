/*
 * Keeps one BungeeCord Configuration read from the file and answers every getter from it; set
 * changes only that copy in memory until save writes it back, and load replaces the whole copy,
 * dropping unsaved sets.
 */
package com.ixvonex.securedNetwork.universal.config;

import com.ixvonex.securedNetwork.universal.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

// Config file on the proxy, read and written by BungeeCord's YAML ConfigurationProvider
public class ConfigProxy extends Config {

    /**
     * Assigned by load, which the Config constructor calls before this class's field initializers
     * run, so an initializer on this field would overwrite the loaded value.
     */
    private Configuration configuration;

    public ConfigProxy(String resource, String fileName) {
        super(resource, fileName);
    }

    @Override
    public String getString(String path) {
        // The explicit null default gives the Config contract's null for a missing path.
        return configuration.getString(path, null);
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
        // Copied so callers may change the list without touching the configuration.
        return new ArrayList<>(configuration.getStringList(path));
    }

    @Override
    public void set(String path, Object value) {
        configuration.set(path, value);
    }

    @Override
    public void save() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
        } catch (IOException ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.GENERAL, "An error occurred while saving " + file.getName() + "!", ex);
        }
    }

    @Override
    public void load() {
        try {
            // A failed load is logged and keeps the previous configuration.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ex) {
            Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.GENERAL, "An error occurred while loading " + file.getName() + "!", ex);
        }
    }
}
