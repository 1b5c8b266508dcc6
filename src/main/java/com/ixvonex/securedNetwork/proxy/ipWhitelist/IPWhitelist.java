package com.ixvonex.securedNetwork.proxy.ipWhitelist;

import com.ixvonex.securedNetwork.universal.config.Config;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;

import java.net.InetSocketAddress;

/**
 * Whitelist of the addresses (host:port) players may connect to the proxy through.
 */
public class IPWhitelist {

  /**
   * The whitelist instance.
   */
  private static final IPWhitelist instance = new IPWhitelist();

  /**
   * @return whitelist instance
   */
  public static IPWhitelist getInstance() {
    return instance;
  }

  /**
   * Checks the virtual host a player connected to against ip-whitelist.addresses.
   *
   * @param virtualHost Host and port the player connected to
   * @return true if the whitelist is off or lists the host and port, otherwise false
   */
  public boolean checkConnectingIP(InetSocketAddress virtualHost) {
    Config config = ConfigFiles.getConfig();
    if (!config.getBoolean("ip-whitelist.enabled"))
      return true;
    return config.getStringList("ip-whitelist.addresses").contains(virtualHost.getHostString() + ":" + virtualHost.getPort());
  }

}
