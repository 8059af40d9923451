// Stand-in for the Oracle UCP class of the same name; not the vendor's code. It is an XADataSource
// that hands every call on to an instance of the XA data source class named by its connection
// factory class name, e.g. org.postgresql.xa.PGXADataSource, configured with the URL, user and
// password set here. As connections of an Oracle pool are, the JDBC connections of its XA
// connections are OracleConnections; their server session INSTANCE_NAME is the session's database
// (Connection.getCatalog).
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.internal.OracleConnection;

public class PoolXADataSourceImpl implements XADataSource {

    private String connectionFactoryClassName;
    private String url;
    private String user;
    private String password;
    private XADataSource delegate;

    public String getConnectionFactoryClassName() {
        return connectionFactoryClassName;
    }

    public void setConnectionFactoryClassName(String connectionFactoryClassName) {
        this.connectionFactoryClassName = connectionFactoryClassName;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Creates the named data source on first use and passes the URL, user and password to its
     * setURL, setUser and setPassword, skipping those left unset.
     */
    private synchronized XADataSource delegate() throws SQLException {
        if (delegate == null) {
            try {
                Class<?> type = Class.forName(connectionFactoryClassName);
                XADataSource ds = (XADataSource) type.getDeclaredConstructor().newInstance();
                String[][] settings = {{"setURL", url}, {"setUser", user}, {"setPassword", password}};
                for (String[] setting : settings) {
                    if (setting[1] != null) {
                        type.getMethod(setting[0], String.class).invoke(ds, setting[1]);
                    }
                }
                delegate = ds;
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new SQLException("Cannot create connection factory " + connectionFactoryClassName, e);
            }
        }
        return delegate;
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        return oracle(delegate().getXAConnection());
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return oracle(delegate().getXAConnection(user, password));
    }

    /** The XA connection, whose getConnection gives its connection as an OracleConnection. */
    private static XAConnection oracle(XAConnection xaConnection) {
        return proxy(XAConnection.class, (p, m, a) -> {
            Object result = call(xaConnection, m, a);
            if (!m.getName().equals("getConnection")) {
                return result;
            }
            Connection connection = (Connection) result;
            return proxy(OracleConnection.class, (cp, cm, ca) -> {
                if (!cm.getName().equals("getServerSessionInfo")) {
                    return call(connection, cm, ca);
                }
                Properties info = new Properties();
                info.setProperty("INSTANCE_NAME", connection.getCatalog());
                return info;
            });
        });
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(PoolXADataSourceImpl.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
