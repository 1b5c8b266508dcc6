package com.ixvonex.securedNetwork.universal.config;

import com.ixvonex.securedNetwork.SecuredNetwork;

// Manages the config files
public class ConfigFiles {

    // Object of the main config file
    private Config config;
    // Object of the data file
    private Config data;

    // Instantiates ConfigFiles object
    public ConfigFiles() {
        // If the platform is Proxy, instantiate data file
        if (SecuredNetwork.getInstance().getServer() == SecuredNetwork.Server.PROXY) {
            config = new ConfigProxy("proxy_config.yml", "config.yml");
            data = new ConfigProxy("proxy_data.yml", "data.yml");
        } else {
            // Only the proxy loads a data file; elsewhere data stays null and getData returns
            // null.
            config = new ConfigSpigot("spigot_config.yml", "config.yml");
        }
    }

    // Returns Config instance
    public static Config getConfig() {
        // Both accessors go through the SecuredNetwork instance, so its ConfigFiles must exist
        // first.
        return SecuredNetwork.getInstance().getConfigFiles().config;
    }

    // Returns Config instance of the data file. Can be null!
    public static Config getData() {
        return SecuredNetwork.getInstance().getConfigFiles().data;
    }
}
