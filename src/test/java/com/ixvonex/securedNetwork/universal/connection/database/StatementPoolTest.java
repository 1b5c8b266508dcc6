/*
 * Needs a MySQL server on localhost:3306 with the securednetwork database and user. The pool is
 * built with a size of 1: two statements taken from it and both returned leave only the first
 * kept, and the second is closed. The next get gives back that kept statement, and the get after
 * it prepares a new one.
 */
package com.ixvonex.securedNetwork.universal.connection.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatementPoolTest {

	@Test
	void keepsAtMostSizeClearedStatementsAndClosesTheRest() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/securednetwork?sslMode=DISABLED", "securednetwork", "securednetwork")) {
			StatementPool pool = new StatementPool(connection, "SELECT ?", 1);
			PreparedStatement first = pool.get();
			PreparedStatement second = pool.get();
			assertNotSame(first, second);
			first.setString(1, "kept");

			pool.add(first);
			pool.add(second);
			assertTrue(second.isClosed());
			assertFalse(first.isClosed());

			// The kept statement comes back without its parameter, then the pool prepares new ones
			assertSame(first, pool.get());
			assertThrows(java.sql.SQLException.class, first::executeQuery);
			assertNotSame(first, pool.get());
		}
	}
}
