package com.ixvonex.securedNetwork.universal.connection;

// Represents a connection status
public enum ConnectionStatus {

	// Only inercia, connection might still work!
	DISCONNECTED,
	// When the provider is starting up
	CONNECTING,
	// If the connection is definately working
	CONNECTED

}
