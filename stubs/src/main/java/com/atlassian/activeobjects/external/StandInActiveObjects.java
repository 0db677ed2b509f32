/* Stand-in for Confluence's ActiveObjects service (the host; not rebuilt): net.java.ao over H2. */
package com.atlassian.activeobjects.external;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * ActiveObjects over an H2 database. Tables are named AO_CSUM_&lt;TABLE&gt;, columns upper case
 * (USER_NAME). The stored model version lives in the table CSUM_STANDIN_MODEL_VERSION.
 */
public class StandInActiveObjects implements ActiveObjects, AutoCloseable {
	public static final String TABLE_PREFIX = "AO_CSUM_";
	private static final String VERSION_TABLE = "CSUM_STANDIN_MODEL_VERSION";

	private final EntityManager fEm;

	public StandInActiveObjects(String jdbcUrl) {
		fEm = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").auto()
				.tableNameConverter(new AtlassianTableNameConverter(name -> TABLE_PREFIX + name))
				.fieldNameConverter(new AtlassianFieldNameConverter())
				.build();
	}

	/**
	 * An H2 file database "csum" in the given folder (created if missing), kept open until {@link #close()},
	 * on H2's "async:" file system, whose channel an interrupted thread (a cancelled task) does not close,
	 * and in H2's page store, which runs one statement at a time (H2 1.4's MVStore loses a CLOB that a
	 * concurrent reader is still copying): a host's database is harmed by neither.
	 */
	public static StandInActiveObjects inFolder(File folder) {
		folder.mkdirs();
		return new StandInActiveObjects("jdbc:h2:async:" + new File(folder, "csum").getAbsolutePath() + ";DB_CLOSE_DELAY=-1;MV_STORE=FALSE");
	}

	/**
	 * Runs, in model version order, the upgrade tasks newer than the stored model version (each is
	 * given the version reached so far), stores each reached version, then migrates the entities.
	 * Returns the model version stored at the end.
	 */
	public ModelVersion migrateAndUpgrade(List<Class<? extends RawEntity<?>>> entities,
			List<? extends ActiveObjectsUpgradeTask> upgradeTasks) {
		ModelVersion current = getStoredModelVersion();
		List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>(upgradeTasks);
		tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
		for (ActiveObjectsUpgradeTask task : tasks) {
			ModelVersion target = task.getModelVersion();
			if (target.isNewerThan(current)) {
				task.upgrade(current, this);
				current = target;
				storeModelVersion(current);
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends RawEntity<?>>[] array = entities.toArray(new Class[0]);
		migrate(array);
		return current;
	}

	/** The stored model version, ZERO when none was stored yet. */
	public ModelVersion getStoredModelVersion() {
		try (Connection c = fEm.getProvider().getConnection(); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (ID INT PRIMARY KEY, MODEL_VERSION VARCHAR(32))");
			try (ResultSet rs = s.executeQuery("SELECT MODEL_VERSION FROM " + VERSION_TABLE + " WHERE ID = 1")) {
				return rs.next() ? ModelVersion.valueOf(rs.getString(1)) : ModelVersion.ZERO;
			}
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void storeModelVersion(ModelVersion version) {
		try (Connection c = fEm.getProvider().getConnection()) {
			try (Statement s = c.createStatement()) {
				s.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (ID INT PRIMARY KEY, MODEL_VERSION VARCHAR(32))");
			}
			try (PreparedStatement p = c.prepareStatement("MERGE INTO " + VERSION_TABLE + " (ID, MODEL_VERSION) KEY (ID) VALUES (1, ?)")) {
				p.setString(1, version.toString());
				p.executeUpdate();
			}
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public void close() {
		fEm.flushAll();
		try (Connection connection = fEm.getProvider().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("SHUTDOWN");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		fEm.getProvider().dispose();
	}

	@Override
	@SafeVarargs
	public final void migrate(Class<? extends RawEntity<?>>... entities) {
		try {
			fEm.migrate(entities);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return fEm.create(type, params);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			return fEm.get(type, key);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			return fEm.find(type);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			return fEm.find(type, query);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type) {
		try {
			return fEm.count(type);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
		try {
			return fEm.count(type, query);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public void delete(RawEntity<?>... entities) {
		try {
			fEm.delete(entities);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... params) {
		try {
			return fEm.deleteWithSQL(type, criteria, params == null ? new Object[0] : params);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	@Override
	public void flush(RawEntity<?>... entities) {
		fEm.flush(entities);
	}

	private static RuntimeException fail(SQLException e) {
		return new IllegalStateException("ActiveObjects: " + e.getMessage(), e);
	}
}
