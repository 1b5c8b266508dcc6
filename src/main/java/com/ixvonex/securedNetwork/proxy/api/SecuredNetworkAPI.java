package com.ixvonex.securedNetwork.proxy.api;

import com.ixvonex.securedNetwork.proxy.SecuredNetworkProxy;
import com.ixvonex.securedNetwork.proxy.connection.ConnectionProviderProxy;

/**
 * SecuredNetwork's API for other proxy plugins.
 */
public class SecuredNetworkAPI {

  /**
   * The API instance.
   */
  private static final SecuredNetworkAPI instance = new SecuredNetworkAPI();

  /**
   * @return API instance
   */
  public static SecuredNetworkAPI getInstance() {
    return instance;
  }

  /**
   * @return connection provider the proxy currently uses
   */
  public ConnectionProviderProxy getCurrentProvider() {
    return SecuredNetworkProxy.getCurrentProvider();
  }

}
