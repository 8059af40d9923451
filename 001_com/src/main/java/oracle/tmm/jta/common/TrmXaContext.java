package oracle.tmm.jta.common;

import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicSession;
import jakarta.persistence.EntityManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the connections used by one XA operation. close releases all of them.
 */
public class TrmXaContext {

	public XAConnection xaCon = null;
	public Connection connection = null;
	public XAResource xaRes = null;
	public TrmXid trmXid = null;

	public EntityManager entityManager = null;
	public jakarta.jms.XATopicConnection xaTopicConnection = null;
	public jakarta.jms.XATopicSession xaTopicSession = null;

	private static final Logger LOGGER = LoggerFactory.getLogger(TrmXaContext.class);


	public TrmXaContext(XAConnection xaCon, TrmXid trmXid, String requestId, EntityManager entityManager)
			throws SQLException {
		this.xaCon = xaCon;
		this.xaRes = this.xaCon.getXAResource();
		this.trmXid = trmXid;
		this.entityManager = entityManager;
		createConnection(requestId);
	}

	/**
	 * Either xaTopicSession or xaCon must be non-null to obtain an XAResource. A JDBC connection
	 * is only opened when xaCon is present.
	 */
	public TrmXaContext(XAConnection xaCon, TrmXid trmXid, String requestId, EntityManager entityManager,
			XATopicConnection xaTopicConnection, XATopicSession xaTopicSession) throws SQLException {
		this.xaCon = xaCon;
		this.xaRes = (xaTopicSession != null) ? xaTopicSession.getXAResource() : this.xaCon.getXAResource();
		this.trmXid = trmXid;
		this.entityManager = entityManager;
		this.xaTopicConnection = xaTopicConnection;
		this.xaTopicSession = xaTopicSession;
		if (this.xaCon != null) {
			createConnection(requestId);
		}
	}

	private void createConnection(final String requestId) throws SQLException {
		connection = xaCon.getConnection();
		// The request id goes to the connection's client info, cut to 64 characters. A
		// 100-character id keeps its first 64.
		if (requestId != null && !requestId.isEmpty()) {
			int MAX_OCSID_CLIENTID_LENGTH = 64;
			Properties prop = new Properties();
			prop.setProperty("OCSID.CLIENTID", requestId.substring(0, Math.min(requestId.length(), MAX_OCSID_CLIENTID_LENGTH)));
			connection.setClientInfo(prop);
		}
	}

	/**
	 * Closes the entity manager, then the JDBC connection, then the XA connection, and finally the
	 * JMS session before its connection. Exceptions are logged and not rethrown; one from the entity
	 * manager or the JDBC connection does not keep the rest open.
	 */
	public void close() {
		try {
			LOGGER.trace("for xid {} , closing the TrmXaContext", trmXid);
			if (entityManager != null && entityManager.isOpen()) {
				entityManager.close();
			}
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (Exception e) {
			LOGGER.error("XA CTX close exception: ", e);
		}
		// The XA connection and the JMS session and connection are released even when a close
		// above failed.
		try {
			if (xaCon != null) {
				xaCon.close();
			}
			if (xaTopicSession != null) {
				xaTopicSession.close();
			}
			if (xaTopicConnection != null) {
				xaTopicConnection.close();
			}
			xaRes = null;
		} catch (Exception e) {
			LOGGER.error("XA CTX close exception: ", e);
		}
	}

	protected void finalize() throws Throwable {
		close();
	}

}
