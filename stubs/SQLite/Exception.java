// Stands in for the javasqlite wrapper (SQLite Java wrapper) over sqlite-jdbc: SQLite.Exception.
package SQLite;

public class Exception extends java.lang.Exception {

	public Exception(String msg) {
		super(msg);
	}
}
