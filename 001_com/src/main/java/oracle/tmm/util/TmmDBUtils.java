/*
 * Helpers that inspect JDBC connections. One reads the server instance name from an Oracle
 * connection's session info. Another decides whether a connection is to an Oracle database from
 * its metadata, and a third does the same for an XA data source by opening a connection from it.
 */
package oracle.tmm.util;

import com.oracle.microtx.exception.MicroTxException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.XADataSource;

import oracle.jdbc.internal.OracleConnection;

public class TmmDBUtils {

  private TmmDBUtils() {}

  /**
   * A null connection gives an empty string; a missing INSTANCE_NAME property gives null.
   */
  public static String getInstanceName(Connection connection) throws SQLException {
    if (connection == null) {
      return "";
    }
    String instanceName = null;
    try {
      // The cast assumes an Oracle driver connection; any other type throws ClassCastException,
      // which the catch does not wrap.
      instanceName = ((OracleConnection) connection).getServerSessionInfo().
      getProperty("INSTANCE_NAME");
    } catch (SQLException e) {
      throw new SQLException(
        "Failed to extract instance name from connection. Please check if the datasource is of type " +
        "Oracle " + e.getMessage(), e);
    }

    return instanceName;
  }

  /**
   * Returns true when the product name equals Oracle, ignoring case, or the driver name contains
   * oracle in any case; null metadata gives false, and a null connection throws
   * NullPointerException.
   */
  public static boolean isOracleDatabase(Connection connection) throws SQLException {
    DatabaseMetaData databaseMetaData;
    try {
      databaseMetaData = connection.getMetaData();
      return databaseMetaData != null &&
           ((databaseMetaData.getDatabaseProductName() != null && databaseMetaData.
      getDatabaseProductName().equalsIgnoreCase("Oracle")) ||
             (databaseMetaData.getDriverName() != null && databaseMetaData.getDriverName().
        toLowerCase().contains("oracle")));
    } catch (SQLException e) {
      throw new SQLException("Unable to extract database metadata from connection object", e);
    }
  }

  /**
   * Opens an XA connection and checks its underlying connection; any SQLException is rethrown as
   * an unchecked MicroTxException with the same message.
   */
  public static boolean isOracleDatabase(XADataSource xaDataSource) {
    try {
      return isOracleDatabase(xaDataSource.getXAConnection().getConnection());
    } catch (SQLException e) {
      throw new MicroTxException(e.getMessage(), e);
    }
  }

}
