// Stands in for the javasqlite wrapper (SQLite Java wrapper) over sqlite-jdbc: SQLite.Callback (only exec's parameter type).
package SQLite;

public interface Callback {
}
