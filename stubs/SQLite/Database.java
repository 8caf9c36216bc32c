// Stands in for the javasqlite wrapper (SQLite Java wrapper) over sqlite-jdbc: SQLite.Database.
package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
	Connection _conn;

	public Database() {
	}

	public static String version() throws SQLite.Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT sqlite_version();")) {
			rs.next();
			return rs.getString(1);
		}
		catch (SQLException e) {
			throw wrap(e);
		}
	}

	/** The mode is ignored: the file is opened read/write and created if missing. */
	public synchronized void open(String filename, int mode) throws SQLite.Exception {
		try {
			_conn = DriverManager.getConnection("jdbc:sqlite:" + filename);
		}
		catch (SQLException e) {
			throw wrap(e);
		}
	}

	public synchronized void close() throws SQLite.Exception {
		try {
			if (_conn != null) {
				_conn.close();
			}
		}
		catch (SQLException e) {
			throw wrap(e);
		}
		finally {
			_conn = null;
		}
	}

	/** Runs one or more statements; the SQL is handed whole to sqlite3_exec, never split on ';'. */
	public synchronized void exec(String sql, Callback cb) throws SQLite.Exception {
		// The callback is never called here, unlike javasqlite, which hands each result row to it.
		try (Statement st = connection().createStatement()) {
			st.executeUpdate(sql);
		}
		catch (SQLException e) {
			throw wrap(e);
		}
	}

	public synchronized TableResult get_table(String sql) throws SQLite.Exception {
		TableResult tr = new TableResult();
		try (Statement st = connection().createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			int ncolumns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[ncolumns];
				for (int i = 0; i < ncolumns; ++i) {
					row[i] = rs.getString(i + 1);
				}
				tr.rows.add(row);
			}
			// Only rows and nrows are filled here, while javasqlite's TableResult also records the
			// column names.
			tr.nrows = tr.rows.size();
			return tr;
		}
		catch (SQLException e) {
			throw wrap(e);
		}
	}

	/** Valid while the INSERT's Stmt is still open. */
	public synchronized long last_insert_rowid() {
		try (Statement st = connection().createStatement();
				ResultSet rs = st.executeQuery("SELECT last_insert_rowid();")) {
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException | SQLite.Exception e) {
			return 0;
		}
	}

	public synchronized Stmt prepare(String sql) throws SQLite.Exception {
		try {
			return new Stmt(this, connection().prepareStatement(sql));
		}
		catch (SQLException e) {
			throw wrap(e);
		}
	}

	private Connection connection() throws SQLite.Exception {
		if (_conn == null) {
			throw new SQLite.Exception("database not open");
		}
		return _conn;
	}

	static SQLite.Exception wrap(SQLException e) {
		SQLite.Exception ex = new SQLite.Exception(e.getMessage());
		ex.initCause(e);
		return ex;
	}
}
