package com.ixvonex.securedNetwork.universal.connection.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// Represents a pool for reusing PreparedStatements
public class StatementPool {

	// Queue of available statements
	private Queue<PreparedStatement> available = new ConcurrentLinkedQueue<>();

	// Connection to create statements with and the query used
	private Connection connection;
	private String query;
	// Max number of statements that will be held
	private int size;

	// Instantiates a new StatementPool object
	// @param connection - connection to create the statements on
	// @param query - statement SQL query
	// @param size - max number of saved statements
	StatementPool(Connection connection, String query, int size) {
		// Statements belong to this connection and are unusable once it closes, so start builds
		// fresh pools on every connect.
		this.connection = connection;
		this.query = query;
		this.size = size;
	}

	// Obtains another PreparedStatement (reused or new one based on current size)
	synchronized PreparedStatement get() throws SQLException {
		// If there is no reusable statement
		return available.size() == 0 ? connection.prepareStatement(query) : available.poll();
	}

	// Returns the given PreparedStatement for reusing
	// @param - reusable PreparedStatement
	synchronized void add(PreparedStatement preparedStatement) throws SQLException {
		// Cleared so a reused statement carries no parameter from its last use.
		preparedStatement.clearParameters();

		// At most size statements are kept; extras are closed. A size of 0 keeps none.
		if (available.size() == size) {
			preparedStatement.close();
		} else {
			available.add(preparedStatement);
		}
	}
}
