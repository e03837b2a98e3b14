/*
 * Opens one JDBC connection to a MariaDB database, built from the host and database name, and runs
 * SQL text on it: queries through scroll-insensitive read-only result sets, and changes through
 * executeUpdate.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

// Connection to a MariaDB database; each query gets its own scrollable statement.
public class SqlCon {

    Connection conexion;

    public SqlCon(String host, String user, String password, String database) throws SQLException {
        conexion = DriverManager.getConnection("jdbc:mariadb://" + host + "/" + database, user, password);
    }

    public ResultSet execQuery(String sql) throws SQLException {
        // Scroll-insensitive lets callers move back and forth through rows, which a default
        // forward-only result set would not allow.
        return conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
    }

    public void execConsulta(String sql) throws SQLException {
        conexion.createStatement().executeUpdate(sql);
    }
}
