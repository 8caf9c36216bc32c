// Stands in for the javasqlite wrapper (SQLite Java wrapper) over sqlite-jdbc: SQLite.TableResult.
package SQLite;

import java.util.Vector;

public class TableResult {
	public int nrows;
	public Vector<String[]> rows = new Vector<String[]>();
}
