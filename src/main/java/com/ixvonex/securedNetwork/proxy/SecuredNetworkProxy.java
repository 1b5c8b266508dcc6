package com.ixvonex.securedNetwork.proxy;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.proxy.connection.ConnectionProviderProxy;
import com.ixvonex.securedNetwork.proxy.connection.file.FileProvider;
import com.ixvonex.securedNetwork.proxy.connection.socket.SocketProvider;
import com.ixvonex.securedNetwork.proxy.event.LoginQuitEvent;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.database.DatabaseProvider;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * BungeeCord entry point. The plugin, the SecuredNetwork instance and the current provider sit in
 * static fields so static helpers can reach them.
 */
public class SecuredNetworkProxy extends Plugin {

  /**
   * The proxy plugin.
   */
  private static Plugin plugin;

  /**
   * Currently-used connection provider.
   */
  private static ConnectionProviderProxy currentProvider;

  /**
   * SecuredNetwork instance.
   */
  private static SecuredNetwork securedNetwork;

  /**
   * Called on plugin enable.
   */
  @Override
  public void onEnable() {
    plugin = this;
    securedNetwork = new SecuredNetwork(SecuredNetwork.Server.PROXY);
    securedNetwork.onEnable(securedNetwork, getLogger(), getDescription().getVersion());
  }

  /**
   * Called on plugin disable.
   */
  @Override
  public void onDisable() {
    securedNetwork.onDisable();
  }

  /**
   * Registers the plugin's listeners.
   */
  public static void registerListeners() {
    ProxyServer.getInstance().getPluginManager().registerListener(plugin, new LoginQuitEvent());
  }

  /**
   * Initializes a new connection provider of the configured type and starts it off the main thread.
   *
   * @return initialized connection provider
   */
  public static ConnectionProvider initializeProvider() {
    switch (SecuredNetwork.getInstance().getConnectionType()) {
      case FILE:
        currentProvider = new FileProvider();
        break;
      case SOCKET:
        currentProvider = new SocketProvider();
        break;
      default:
        currentProvider = new DatabaseProvider();
    }
    SecuredNetwork.getInstance().getScheduler().runAsync(currentProvider::start);
    return currentProvider;
  }

  /**
   * @return proxy plugin
   */
  public static Plugin getPlugin() {
    return plugin;
  }

  /**
   * @return current connection provider
   */
  public static ConnectionProviderProxy getCurrentProvider() {
    return currentProvider;
  }

}
