// Stands in for the javasqlite wrapper (SQLite Java wrapper) over sqlite-jdbc: SQLite.Stmt.
// Bind positions are 1-based, column indexes 0-based. Every call synchronizes on the owning Database.
package SQLite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Stmt {
	private final Database _db;
	private final PreparedStatement _ps;
	private ResultSet _rs;
	private boolean _executed;

	Stmt(Database db, PreparedStatement ps) {
		_db = db;
		_ps = ps;
	}

	public void bind(int pos, String value) throws SQLite.Exception {
		synchronized (_db) {
			try {
				if (value == null) {
					_ps.setNull(pos, Types.VARCHAR);
				}
				else {
					_ps.setString(pos, value);
				}
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	public void bind(int pos, int value) throws SQLite.Exception {
		synchronized (_db) {
			try {
				_ps.setInt(pos, value);
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	public void bind(int pos, long value) throws SQLite.Exception {
		synchronized (_db) {
			try {
				_ps.setLong(pos, value);
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	/** True when a row is available, false when done (always false for writes). */
	public boolean step() throws SQLite.Exception {
		synchronized (_db) {
			try {
				if (!_executed) {
					_executed = true;
					if (!_ps.execute()) {
						return false;
					}
					_rs = _ps.getResultSet();
				}
				return _rs != null && _rs.next();
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	public int column_count() throws SQLite.Exception {
		synchronized (_db) {
			try {
				return _rs.getMetaData().getColumnCount();
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	/** 0 for NULL; text such as '1' is coerced. */
	public int column_int(int col) throws SQLite.Exception {
		synchronized (_db) {
			try {
				return _rs.getInt(col + 1);
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	public long column_long(int col) throws SQLite.Exception {
		synchronized (_db) {
			try {
				return _rs.getLong(col + 1);
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	/** null for NULL. */
	public String column_string(int col) throws SQLite.Exception {
		synchronized (_db) {
			try {
				return _rs.getString(col + 1);
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}

	public void close() throws SQLite.Exception {
		synchronized (_db) {
			try {
				_ps.close();
			}
			catch (SQLException e) {
				throw Database.wrap(e);
			}
		}
	}
}
