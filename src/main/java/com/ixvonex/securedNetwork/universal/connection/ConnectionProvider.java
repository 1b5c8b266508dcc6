package com.ixvonex.securedNetwork.universal.connection;

/**
 * Lifecycle shared by connection backends; callers check isReady before relying on one.
 */
public interface ConnectionProvider {

	// Returns connection status
	ConnectionStatus getConnectionStatus();

	// Returns true if connection status == CONNECTED
	boolean isReady();

	// Starts the connection provider
	void start();
	// Shuts down the connection provider
	void shutdown();
	// Reloads the config
	void reload();

}
