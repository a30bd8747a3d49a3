/*
 * Hands out one shared KeyValuesStore per SQLite file at buildDir/name/scope.sqlite, keyed by the
 * file's absolute path. getKeyValueStore is synchronized, so two threads asking for the same file
 * get the same store and only one connection is opened for it. Each store keeps a single JDBC
 * connection and serializes its own writes and reads on itself. A key's list is stored as one row
 * per element, indexed by its position.
 */
package com.dalvaza.enovia.commons.storage;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Opens {@link KeyValuesStore}s kept in SQLite files under the build dir:
 * {@code <buildDir>/<name>/<scope>.sqlite}. One store is opened per name and scope and shared.
 */
public final class KeyValueStoreFactory {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(KeyValueStoreFactory.class);

	private static final KeyValueStoreFactory INSTANCE = new KeyValueStoreFactory();

	private final ConcurrentMap<String, KeyValuesStore> stores = Maps.newConcurrentMap();

	private KeyValueStoreFactory() {
	}

	public static KeyValueStoreFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param scope the scope the keys belong to (one file per scope)
	 * @param name the store name
	 * @return the store, opened on first use
	 * @throws Exception when the store cannot be opened
	 */
	public synchronized KeyValuesStore getKeyValueStore(final String scope, final String name) throws Exception {
		// Characters other than letters, digits, dot, underscore and hyphen become underscores, so
		// scope "a/b c" gives file a_b_c.sqlite; a null scope uses default.sqlite.
		final String fileName = (scope == null ? "default" : scope.replaceAll("[^A-Za-z0-9._-]", "_")) + ".sqlite";
		final File file = new File(new File(ConnectorsEnvironment.getInstance().getBuildDir(), name), fileName);
		final String key = file.getAbsolutePath();
		KeyValuesStore store = stores.get(key);
		if (store == null) {
			store = new SQLiteKeyValuesStore(file);
			stores.put(key, store);
		}
		return store;
	}

	/**
	 * One SQLite file, table kv(k, idx, v): the values of a key in list order.
	 */
	private static final class SQLiteKeyValuesStore implements KeyValuesStore {

		private final Connection connection;

		private SQLiteKeyValuesStore(final File file) throws Exception {
			// Creates the name directory on first use, since SQLite will not create missing parent
			// directories for the database file.
			file.getParentFile().mkdirs();
			logger.info("Opening key values store '{}'", file);
			this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
			try (Statement st = connection.createStatement()) {
				st.executeUpdate("CREATE TABLE IF NOT EXISTS kv (k TEXT NOT NULL, idx INTEGER NOT NULL, v TEXT, PRIMARY KEY (k, idx))");
			}
		}

		@Override
		public synchronized void store(final String key, final List<String> values) throws Exception {
			// The delete and the inserts run in one transaction, so a key's values are replaced
			// all or nothing; on failure the rollback keeps the old values.
			connection.setAutoCommit(false);
			try (PreparedStatement delete = connection.prepareStatement("DELETE FROM kv WHERE k = ?");
				 PreparedStatement insert = connection.prepareStatement("INSERT INTO kv (k, idx, v) VALUES (?, ?, ?)")) {
				delete.setString(1, key);
				delete.executeUpdate();
				for (int i = 0; i < values.size(); i++) {
					insert.setString(1, key);
					insert.setInt(2, i);
					insert.setString(3, values.get(i));
					insert.addBatch();
				}
				insert.executeBatch();
				connection.commit();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			} finally {
				// Auto-commit is restored even after a failure, so later statements on the shared
				// connection commit on their own.
				connection.setAutoCommit(true);
			}
		}

		@Override
		public synchronized Map<String, List<String>> getBatchValues(final Set<String> keys) throws Exception {
			final Map<String, List<String>> ret = Maps.newHashMapWithExpectedSize(keys.size());
			try (PreparedStatement select = connection.prepareStatement("SELECT v FROM kv WHERE k = ? ORDER BY idx")) {
				for (String key : keys) {
					select.setString(1, key);
					final List<String> values = Lists.newArrayList();
					try (ResultSet rs = select.executeQuery()) {
						while (rs.next()) {
							values.add(rs.getString(1));
						}
					}
					// Keys with no rows are left out of the map rather than mapped to an empty
					// list, so a stored empty list reads back as absent.
					if (!values.isEmpty()) {
						ret.put(key, values);
					}
				}
			}
			return ret;
		}
	}
}
