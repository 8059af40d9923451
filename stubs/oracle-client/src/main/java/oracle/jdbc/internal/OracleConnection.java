// Stand-in for the Oracle JDBC driver class of the same name; not the vendor's code. It holds only
// the member that the MicroTx library calls.
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {

    /**
     * Session details of the server, e.g. the property INSTANCE_NAME of a RAC instance.
     */
    Properties getServerSessionInfo() throws SQLException;
}
