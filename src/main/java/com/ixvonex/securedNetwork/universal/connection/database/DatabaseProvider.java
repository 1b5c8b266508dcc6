package com.ixvonex.securedNetwork.universal.connection.database;

import com.ixvonex.securedNetwork.SecuredNetwork;
import com.ixvonex.securedNetwork.proxy.connection.ConnectionProviderProxy;
import com.ixvonex.securedNetwork.spigot.connection.ConnectionProviderSpigot;
import com.ixvonex.securedNetwork.universal.config.Config;
import com.ixvonex.securedNetwork.universal.config.ConfigFiles;
import com.ixvonex.securedNetwork.universal.connection.ConnectionProvider;
import com.ixvonex.securedNetwork.universal.connection.ConnectionStatus;
import com.ixvonex.securedNetwork.universal.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Database provider that communicate over SQL database
public class DatabaseProvider implements ConnectionProvider, ConnectionProviderProxy, ConnectionProviderSpigot {

	// Driver class name
	public static final String DRIVER = "com.mysql.jdbc.Driver";

	// Database connection
	private Connection connection;
	// Database data
	private String host;
	private String database;
	private String username;
	private String password;
	private String sslMode;

	// Database timeouts
	private int port;
	private int reconnectTimeout;
	private int connectTimeout;
	private int socketTimeout;
	private int readTimeout;

	// Statement pool sizes
	private int writePoolSize;
	private int deletePoolSize;
	private int readPoolSize;

	private String table;

	private StatementPool writePool;
	private StatementPool deletePool;
	private StatementPool readPool;

	// The object that keeps the connection alive
	private ConnectionKeeper connectionKeeper;

	// Connected status
	private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

	/**
	 * Cleared once in the constructor if the driver class is missing; start then never connects
	 * for this object's lifetime.
	 */
	private boolean driverInstalled = true;

	// Instantiates DatabaseProvider, loads the config and the driver
	public DatabaseProvider() {
		// Load config
		reload();

		// reload runs first so every setting is in place before start uses it.
		try {
			// Load ConnectorJ
			Class.forName(DRIVER);
		} catch (ClassNotFoundException ex) {
			Log.logConsole(Log.Level.SEVERE, Log.LogSource.DATABASE, "ConnectorJ not found!");
			Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_START.getMessage());
			driverInstalled = false;
		}
	}

	@Override
	public synchronized void start() {
		if (isReady() || !driverInstalled) {
			return;
		}
		// CONNECTING keeps isReady false, so reads and writes made while connecting are refused.
		connectionStatus = ConnectionStatus.CONNECTING;

		try {
			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Connecting to the server on " + host + ":" + port + "...");

			String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?sslMode=" + sslMode + "&connectTimeout=" + connectTimeout
					+ "&socketTimeout=" + socketTimeout;
			connection = DriverManager.getConnection(url, username, password);

			// Proxy tables
			if (SecuredNetwork.getInstance().getServer() == SecuredNetwork.Server.PROXY) {
				// Reset the table
				recreateTable();

				// Creates statement pools
				writePool = new StatementPool(connection, "INSERT INTO " + table + " (uuid) VALUES (?)", writePoolSize);
				deletePool = new StatementPool(connection, "DELETE FROM " + table + " WHERE uuid=?", deletePoolSize);
			} else {
				// Create statement pool only for read
				readPool = new StatementPool(connection, "SELECT * FROM " + table + " WHERE uuid=?", readPoolSize);
			}

			// Set only after the table and pools exist. On the proxy the table is dropped and
			// recreated on every start, reconnects included, so earlier entries are gone.
			connectionStatus = ConnectionStatus.CONNECTED;

			// Log database details
			Log.logConsole(Log.Level.INFO, Log.LogSource.DATABASE, "Connected to the database server. Using database " + database + ".");
			Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_CONNECTED.getMessage());

			// Create and run the connection keeper
			keepConnection();
		} catch (SQLException ex) {
			// A connection opened before the failure is closed, so each retry holds only its own.
			try {
				if (connection != null) connection.close();
			} catch (SQLException ignored) {
			}
			// Status stays CONNECTING, so isReady stays false until a later retry succeeds.
			Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while connecting to the database server! Trying to reconnect in " + reconnectTimeout + "s.", ex);
			Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_FAILED_CONNECT.getMessage());
			SecuredNetwork.getInstance().getScheduler().runLaterAsync(this::start, reconnectTimeout);
		}
	}

	@Override
	public synchronized void shutdown() {
		// Only a connected provider shuts down; in any other state this does nothing.
		if (!isReady()) {
			return;
		}
		// Status changes before closing, so checkException treats errors from in-flight operations
		// as handled and schedules no reconnect.
		connectionStatus = ConnectionStatus.DISCONNECTED;

		// Stops the connection keeper
		if (connectionKeeper != null) {
			connectionKeeper.stop();
		}

		// Shutdown the connection
		try {
			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Disconnecting from the server...");
			connection.close();
			Log.logConsole(Log.Level.INFO, Log.LogSource.DATABASE, "Disconnected from the database server.");
		} catch (SQLException ex) {
			Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while disconnecting from the database server!", ex);
		}

		Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());
	}

	// Sends a request to the database every wait_timeout-3 seconds so the connection is kept alive
	private synchronized void keepConnection() {
		int wait_timeout;

		if (!isReady()) {
			return;
		}

		// Obtain wait_timeout variable
		try {
			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Obtaining the wait_timeout variable from the database...");

			PreparedStatement preparedStatement = connection.prepareStatement("SHOW SESSION VARIABLES LIKE 'wait_timeout'");
			ResultSet resultSet = preparedStatement.executeQuery();
			// SHOW VARIABLES yields Variable_name and Value columns; wait_timeout is in seconds.
			// With no row, reading Value fails and the fallback applies.
			resultSet.next();

			wait_timeout = resultSet.getInt("Value");
			preparedStatement.close();

			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Obtained the wait_timeout variable successfully (" + wait_timeout + ").");
		} catch (SQLException | NullPointerException ex) {
			// When checkException has torn the connection down, no keeper is built here; the next
			// successful start builds one.
			if (checkException(ex)) {
				return;
			}

			Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while obtaining the 'wait_timeout' variable from the database server! Using value 1s.", ex);
			wait_timeout = 1;
		}

		connectionKeeper = new ConnectionKeeper(wait_timeout);
	}

	// Recreates the table form the configuration
	private void recreateTable() throws SQLException {
		Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Dropping and recreating table " + table + "...");

		PreparedStatement preparedStatement = connection.prepareStatement("DROP TABLE IF EXISTS " + table);
		preparedStatement.executeUpdate();
		preparedStatement.close();

		// char(36) fits the hyphenated UUID string, 8-4-4-4-12 = 36 characters. The primary key
		// makes a second insert of the same uuid fail with an SQLException.
		preparedStatement = connection.prepareStatement("CREATE TABLE " + table + "(uuid char(36), PRIMARY KEY(uuid))");
		preparedStatement.executeUpdate();
		preparedStatement.close();

		Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Table " + table + " has been dropped and recreated.");
	}

	// Adds the player to the database
	@Override
	public void write(UUID uuid) {
		// When not ready the write is dropped, not queued.
		if (!isReady()) {
			return;
		}

		SecuredNetwork.getInstance().getScheduler().runAsync(() -> {
			try {
				Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "write uuid=" + uuid.toString() + " (processing)");

				// Prepare the statement and run it
				PreparedStatement preparedStatement = writePool.get();
				prepareStatement(preparedStatement, uuid.toString()).executeUpdate();
				// Returned to the pool only after a successful update; on an exception the
				// statement is left out and the pool prepares a new one later.
				writePool.add(preparedStatement);

				Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "write uuid=" + uuid.toString() + " (finished)");
			} catch (SQLException | NullPointerException ex) {
				// true means a lost connection was already logged and a reconnect scheduled, or
				// the provider was not ready.
				if (!checkException(ex)) {
					Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while writing data to the database!", ex);
				}
			}
		});
	}

	// Removes the player from the database
	@Override
	public void delete(UUID uuid) {
		if (!isReady()) {
			return;
		}

		SecuredNetwork.getInstance().getScheduler().runAsync(() -> {
			try {
				Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "delete uuid=" + uuid.toString() + " (processing)");

				// Prepare the statement and run it
				PreparedStatement preparedStatement = deletePool.get();
				prepareStatement(preparedStatement, uuid.toString()).executeUpdate();
				deletePool.add(preparedStatement);

				Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "delete uuid=" + uuid.toString() + " (finished)");
			} catch (SQLException | NullPointerException ex) {
				if (!checkException(ex)) {
					Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while deleting data from the database!", ex);
				}
			}
		});
	}

	// Returns if the player is whitelisted
	@Override
	public boolean isAllowed(UUID uuid) {
		// If the connection provider is not ready, disallow by default
		if (!isReady()) {
			// A false result cannot tell a denied player from an unavailable database; callers
			// needing the difference check isReady first.
			return false;
		}

		boolean result = false;
		try {
			// Delay in milliseconds, loaded only on Spigot; elsewhere it stays 0 and no wait
			// happens. The sleep blocks the calling thread.
			if (readTimeout > 0) {
				Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "read uuid=" + uuid.toString() + " (waiting)");
				Thread.sleep(readTimeout);
			}

			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "read uuid=" + uuid.toString() + " (processing)");

			// Prepare and run the statement
			PreparedStatement preparedStatement = readPool.get();
			ResultSet resultSet = prepareStatement(preparedStatement, uuid.toString()).executeQuery();

			Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "read uuid=" + uuid.toString() + " (finished)");

			// An error while stepping the results counts as not allowed.
			try {
				// If there is at least one result, the player is whitelisted
				if (resultSet.next()) {
					result = true;
				}
			} catch (SQLException ignored) {
			}

			resultSet.close();
			readPool.add(preparedStatement);
		} catch (SQLException | InterruptedException ex) {
			if (!checkException(ex)) {
				Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while reading data from the database!", ex);
			}
		}
		return result;
	}

	// Sets the given statement parameters and returns the statement
	private PreparedStatement prepareStatement(PreparedStatement statement, Object... toSet) throws SQLException {
		// JDBC parameters are 1-based, so toSet[0] binds to the first ?.
		for (int i = 1; i <= toSet.length; i++) {
			statement.setObject(i, toSet[i - 1]);
		}
		return statement;
	}

	@Override
	public void reload() {
		// Only updates fields; an open connection keeps its old settings until the next start.
		Config config = ConfigFiles.getConfig();

		host = config.getString("connection.database.host");
		port = config.getInt("connection.database.port");
		database = config.getString("connection.database.database");
		username = config.getString("connection.database.username");
		password = config.getString("connection.database.password");
		sslMode = config.getString("connection.database.ssl-mode");

		reconnectTimeout = config.getInt("connection.database.timeout.reconnect");
		connectTimeout = config.getInt("connection.database.timeout.connect");
		socketTimeout = config.getInt("connection.database.timeout.socket");

		// Each platform loads only its own keys; the others keep their previous values, 0 on first
		// load.
		if (SecuredNetwork.getInstance().getServer() == SecuredNetwork.Server.SPIGOT) {
			readTimeout = config.getInt("connection.database.timeout.read");
		}

		if (SecuredNetwork.getInstance().getServer() == SecuredNetwork.Server.PROXY) {
			writePoolSize = config.getInt("connection.database.statement-pool-size.write");
			deletePoolSize = config.getInt("connection.database.statement-pool-size.delete");
		} else {
			readPoolSize = config.getInt("connection.database.read-statement-pool-size");
		}

		table = config.getString("connection.database.table");

		// Check timeout
		if (reconnectTimeout < 0) {
			// Only the reconnect delay is clamped; other values are used as configured.
			reconnectTimeout = 0;
			Log.log(Log.Level.WARN, Log.LogSource.DATABASE, "Database reconnect delay is smaller than 0s! Using 0s for instant reconnecting.");
		}

		Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Connection data loaded.");
	}

	// Checks whether the connection is alright (based on the thrown exception
	// by executing a query)
	synchronized boolean checkException(Exception ex) {
		// Returns true when the caller should not log the error: the provider was already not
		// ready, or this call just tore the connection down.
		if (!isReady()) {
			return true;
		}

		// A null message becomes empty so the contains checks below cannot throw.
		String message = ex.getMessage() != null ? ex.getMessage() : "";

		// Log only these errors that indicate a closing connection (disconnect the
		// database provider)
		if ((message.contains("No operations allowed after connection closed")) || (message.contains("Communications link failure"))) {
			connectionStatus = ConnectionStatus.DISCONNECTED;

			// Disable the connection keeper
			if (connectionKeeper != null) {
				connectionKeeper.stop();
			}

			try {
				connection.close();
			} catch (SQLException ignored) {
			}

			Log.logConsoleWithoutThrowable(Log.Level.SEVERE, Log.LogSource.DATABASE, "An error occurred while executing last database operation, connection has been unexpectedly closed! Trying to reconnect in " + reconnectTimeout + "s.", ex);
			Log.logConsole(Log.Level.INFO, Log.LogSource.GENERAL, Log.PredefinedMessage.CONNECTION_PROVIDER_DISCONNECTED.getMessage());

			// Reconnect after defined time
			SecuredNetwork.getInstance().getScheduler().runLaterAsync(this::start, reconnectTimeout);
			return true;
		}
		return false;
	}

	@Override
	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	@Override
	public boolean isReady() {
		return connectionStatus == ConnectionStatus.CONNECTED;
	}

	// Sends a regular request to the database in order to keep the connection
	// alive
	private class ConnectionKeeper {

		// Represents a single-threaded executor
		private final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
		// Represents the future task
		private ScheduledFuture<?> scheduledTask;
		// wait_timeout variable from the database
		private long wait_timeout;

		// Prepared statement to avoid unnecessary overhead from creating new statements
		private PreparedStatement preparedStatement;

		// Instantiates ConnectionKeeper objects
		// @param - wait_timeout variable from the database
		private ConnectionKeeper(long wait_timeout) {
			this.wait_timeout = wait_timeout;
			try {
				// Prepare a simple statement
				preparedStatement = connection.prepareStatement("SELECT 0 LIMIT 0");
			} catch (SQLException ex) {
				checkException(ex);
			}

			run();
		}

		// Runs the task
		private void run() {
			// Runs at once, then every wait_timeout-3 seconds: 28800 gives (28800-3)*1000 =
			// 28797000 ms; 3 or less, including the fallback 1, gives 100 ms.
			scheduledTask = EXECUTOR.scheduleAtFixedRate(() -> {
				if (!isReady()) {
					stop();
				}

				try {
					Log.log(Log.Level.INFO, Log.LogSource.DATABASE, "Sending the connection keeping query.");
					// SELECT 0 LIMIT 0 returns no rows but counts as activity, resetting the
					// server's idle timer.
					preparedStatement.executeQuery().close();
				} catch (SQLException | NullPointerException ex) {
					checkException(ex);
				}
			}, 0, wait_timeout - 3 < 1 ? 100 : (wait_timeout - 3) * 1000, TimeUnit.MILLISECONDS);
		}

		// Stops the task and lets the executor's thread end
		private void stop() {
			EXECUTOR.shutdown();
			if (scheduledTask == null || scheduledTask.isCancelled()) {
				return;
			}
			scheduledTask.cancel(true);
		}
	}
}
