// Stand-in for the Oracle AQ JMS class of the same name; not the vendor's code. AQ keeps its
// messages in the database, so a session's XA branch is a branch of a database connection: here
// each XATopicSession owns an XAConnection of the given XADataSource and hands out its XAResource.
// Only the members the MicroTx library calls work (createXATopicConnection, start,
// createXATopicSession, getXAResource, close); every other JMS call throws
// UnsupportedOperationException.
package oracle.jakarta.jms;

import jakarta.jms.JMSException;
import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicConnectionFactory;
import jakarta.jms.XATopicSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class AQjmsFactory {

    private AQjmsFactory() {
    }

    public static XATopicConnectionFactory getXATopicConnectionFactory(XADataSource xaDataSource) throws JMSException {
        return proxy(XATopicConnectionFactory.class, (p, m, a) -> switch (m.getName()) {
            case "createXATopicConnection" -> connection(xaDataSource);
            default -> other(p, m.getName(), a);
        });
    }

    private static XATopicConnection connection(XADataSource xaDataSource) {
        return proxy(XATopicConnection.class, (p, m, a) -> switch (m.getName()) {
            case "start", "close" -> null;
            case "createXATopicSession" -> session(xaDataSource);
            default -> other(p, m.getName(), a);
        });
    }

    private static XATopicSession session(XADataSource xaDataSource) throws JMSException {
        XAConnection xaConnection;
        try {
            xaConnection = xaDataSource.getXAConnection();
        } catch (SQLException e) {
            JMSException jmsException = new JMSException(e.getMessage());
            jmsException.setLinkedException(e);
            throw jmsException;
        }
        return proxy(XATopicSession.class, (p, m, a) -> switch (m.getName()) {
            case "getXAResource" -> xaConnection.getXAResource();
            case "close" -> {
                xaConnection.close();
                yield null;
            }
            default -> other(p, m.getName(), a);
        });
    }

    private static Object other(Object proxy, String name, Object[] args) {
        return switch (name) {
            case "toString" -> "AQjmsFactory stand-in " + proxy.getClass().getInterfaces()[0].getSimpleName();
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(name + " is not part of the AQ JMS stand-in");
        };
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(AQjmsFactory.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
