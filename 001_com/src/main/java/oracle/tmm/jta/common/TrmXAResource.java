/*
 * Runs XA verbs against one resource manager. Given a global transaction id and a branch
 * qualifier, xaop opens a connection for the resource and wraps it in a TrmXaContext. It then
 * calls prepare, commit, rollback, forget or recover on that context's XAResource, and closes the
 * context before returning. The connection comes from the entity manager factory, from a JMS topic
 * factory built on the XA data source, or from the data source itself, in that order of
 * preference. For PostgreSQL, addXaContext registers an active branch's context in xaContexts, so
 * a later prepare, rollback or one-phase commit reuses that connection and then drops the entry.
 */
package oracle.tmm.jta.common;

import jakarta.jms.JMSException;
import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicConnectionFactory;
import jakarta.jms.XATopicSession;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jakarta.jms.AQjmsFactory;
import oracle.tmm.jta.XAOperation;
import oracle.tmm.util.TmmDBUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmXAResource {

	public javax.sql.XADataSource xaPds;

	public EntityManagerFactory entityMgrFactory;

	/**
	 * Maps XA error codes to their constant names for logging. It is filled once in the static
	 * block below and read by getXAErrCodeString.
	 */
	public static Map<Integer, String> xaExceptions = new HashMap<>();

	/**
	 * This map is static, so every TrmXAResource shares it. It is keyed by TrmXid.contextString
	 * alone and holds PostgreSQL branch contexts from addXaContext until xaop finishes a prepare,
	 * rollback or one-phase commit on them.
	 */
	public static ConcurrentHashMap<String, TrmXaContext> xaContexts = new ConcurrentHashMap<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(TrmXAResource.class);

	/**
	 * The XADataSource init of TrmXAResourceManager sets exactly one of these three flags; the
	 * other inits set none, so then neither branch test below holds.
	 */
	public boolean isXaSupport;
	public boolean isLLRSupport;
	public boolean isLRCSupport;

	private boolean isRAC;

	public boolean isJms;

	/**
	 * Oracle unless TrmXAResourceManager.init copies the database type from DataSourceInfo.
	 */
	public TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

	static {
		xaExceptions.put(XAException.XA_HEURCOM, "XA_HEURCOM");
		xaExceptions.put(XAException.XA_HEURHAZ, "XA_HEURHAZ");
		xaExceptions.put(XAException.XA_HEURMIX, "XA_HEURMIX");
		xaExceptions.put(XAException.XA_HEURRB, "XA_HEURRB");
		xaExceptions.put(XAException.XA_NOMIGRATE, "XA_NOMIGRATE");
		xaExceptions.put(XAException.XA_RBBASE, "XA_RBBASE");

		xaExceptions.put(XAException.XA_RBCOMMFAIL, "XA_RBCOMMFAIL");
		xaExceptions.put(XAException.XA_RBDEADLOCK, "XA_RBDEADLOCK");
		xaExceptions.put(XAException.XA_RBEND, "XA_RBEND");

		xaExceptions.put(XAException.XA_RBINTEGRITY, "XA_RBINTEGRITY");
		xaExceptions.put(XAException.XA_RBOTHER, "XA_RBOTHER");
		xaExceptions.put(XAException.XA_RBPROTO, "XA_RBPROTO");

		// XA_RBROLLBACK shares its code with XA_RBBASE, and XA_RBTRANSIENT shares one with
		// XA_RBEND, so the later put wins: 100 reads back as XA_RBROLLBACK and 107 as
		// XA_RBTRANSIENT.
		xaExceptions.put(XAException.XA_RBROLLBACK, "XA_RBROLLBACK");
		xaExceptions.put(XAException.XA_RBTIMEOUT, "XA_RBTIMEOUT");
		xaExceptions.put(XAException.XA_RBTRANSIENT, "XA_RBTRANSIENT");

		xaExceptions.put(XAException.XA_RDONLY, "XA_RDONLY");
		xaExceptions.put(XAException.XA_RETRY, "XA_RETRY");

		xaExceptions.put(XAException.XAER_ASYNC, "XAER_ASYNC");
		xaExceptions.put(XAException.XAER_DUPID, "XAER_DUPID");
		xaExceptions.put(XAException.XAER_INVAL, "XAER_INVAL");
		xaExceptions.put(XAException.XAER_NOTA, "XAER_NOTA");
		xaExceptions.put(XAException.XAER_OUTSIDE, "XAER_OUTSIDE");
		xaExceptions.put(XAException.XAER_PROTO, "XAER_PROTO");
		xaExceptions.put(XAException.XAER_RMERR, "XAER_RMERR");
		xaExceptions.put(XAException.XAER_RMFAIL, "XAER_RMFAIL");

	}

	/**
	 * True only when LLR is the sole flag: isXaSupport=false, isLLRSupport=true,
	 * isLRCSupport=false gives true, but also setting isLRCSupport gives false.
	 */
	public boolean isLLRBranch() {
		return !isXaSupport && isLLRSupport && !isLRCSupport;
	}

	public boolean isLRCBranch() {
		return !isXaSupport && !isLLRSupport && isLRCSupport;
	}

	public boolean isRAC() {
		return isRAC;
	}

	public void setIsRAC(boolean isRAC) {
		this.isRAC = isRAC;
	}

	public void init(XADataSource xaDataSource) {
		this.xaPds = xaDataSource;
	}

	public void init(EntityManagerFactory entityManagerFactory) {
		this.entityMgrFactory = entityManagerFactory;
	}

	public XADataSource getXaDS() {
		return xaPds;
	}

	public void setXaDS(XADataSource xaDataSource) {
		this.xaPds = xaDataSource;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityMgrFactory;
	}

	/**
	 * Returns null for any code not put in the static block, such as 0.
	 */
	public static String getXAErrCodeString(int xaErrCode) {
		return xaExceptions.get(xaErrCode);
	}

	/**
	 * For PostgreSQL, a context already registered under the same xid string is returned, so
	 * repeated calls for one branch share a connection; otherwise a new context is built and
	 * registered. Other types get a fresh, unregistered context on each call, which the caller
	 * must close. Construction failures are logged and rethrown.
	 */
	public TrmXaContext addXaContext(TrmXid xid, XAConnection xaCon, String requestId, EntityManager entityManager,
			XATopicConnection xaTopicConnection, XATopicSession xaTopicSession) throws Exception {
		LOGGER.info("addXaContext: " + xid.contextString());
		TrmXaContext ctx = null;
		try {
			if (trmXAResourceType == TrmXAResourceType.PostgreSQL) {
				ctx = xaContexts.get(xid.contextString());
				if (ctx != null) {
					LOGGER.info("Returning existing XaContext: " + xid.contextString());
					return ctx;
				}
			}
			// For Postgres using ConcurrentHashMap and check for existing xid.
			// Hibernate opens a connection with Xid and we do close xaconnection in TrmXaContext.
			// directly removing/closing in different threads be problem
			ctx = new TrmXaContext(xaCon, xid, requestId, entityManager, xaTopicConnection, xaTopicSession);
			if (trmXAResourceType == TrmXAResourceType.PostgreSQL) {
				xaContexts.put(xid.contextString(), ctx);
			}
		} catch (Exception e) {
			LOGGER.error("DEBUG addXaContext  Exception:  ", e);
			throw e;
		}
		return ctx;
	}

	/**
	 * Returns "XA_OK" or "XA_RDONLY" for PREPARE, a comma-terminated list of xid strings or "" for
	 * RECOVER, and "XA_OK" for the other verbs. The finally block closes the context it used,
	 * however the call ends.
	 */
	public String xaop(String rmid, String gtrid, String bqual, XAOperation op, String requestId, boolean onePhase,
			String tmmId) throws XAException, TransactionNotFoundException, SQLException {

		TrmXAResource trmXAResource = this;

		LOGGER.info("For Database Rmid :" + rmid + " xaOp: " + op + " GTRID: " + gtrid + " bqual: " + bqual
				+ "onePhase: " + onePhase);

		// Format id 0 must match the one used when the branch was started, because the xid string
		// includes it. RECOVER names no branch (its gtrid and bqual may be absent), so it has no xid.
		TrmXid xid = op.equals(XAOperation.RECOVER) ? null : new TrmXid(gtrid, 0, bqual);

		TrmXaContext ctx = null;

		// For PostgreSQL, PREPARE, ROLLBACK and a one-phase COMMIT run on the connection registered by
		// addXaContext, using that context's xid: PostgreSQL takes them only on the branch's own connection.
		if (trmXAResourceType == TrmXAResourceType.PostgreSQL
				&& (op.equals(XAOperation.PREPARE) || op.equals(XAOperation.ROLLBACK) || (op.equals(XAOperation.COMMIT) && onePhase))) {
			// For Postgres for Prepare and Rollback we get existing connection based on Xid
			ctx = xaContexts.get(xid.contextString());
			if (ctx != null) {
				LOGGER.info("Retrieved existing XaContext: " + xid.contextString());
				// The XAResource is given the Xid instance that addXaContext stored with the
				// context.
				xid = ctx.trmXid;
			}
		}

		try {

			// When no registered PostgreSQL context was found, or for any other type or verb, a
			// fresh connection is opened just for this call.
			if (ctx == null) {
				EntityManager entityManager = null;
				XAConnection xaConnection = null;
				XATopicConnection xaTopicConnection = null;
				XATopicSession xaTopicSession = null;

				if (trmXAResource.getEntityManagerFactory() != null) {
					javax.sql.XADataSource xaDataSource = null;
					entityManager = trmXAResource.getEntityManagerFactory().createEntityManager();
					// A factory whose properties carry the XA data source under this key gets a
					// new XA connection from it on each call, recorded under rmid with
					// ThreadLocalXAConnection.
					if (entityManager.getEntityManagerFactory().getProperties()
							.get("hibernate.connection.datasource") != null) {
						xaDataSource = (javax.sql.XADataSource) entityManager.getEntityManagerFactory()
								.getProperties().get("hibernate.connection.datasource");

						// For Postgres gets new xaconnection for each XA Operation
						xaConnection = xaDataSource.getXAConnection();
						ThreadLocalXAConnection.set(rmid, xaConnection);
						LOGGER.info("xaConnection: " + xaConnection);

					} else {
						// This is configured by Eclipselink Connector while creating entityManager
						xaConnection = ThreadLocalXAConnection.get(rmid);
						if (xaConnection != null) {
							LOGGER.info("xaConnection set by eclipselink connector" + xaConnection);
						} else if (trmXAResource.getXaDS() != null) {
							xaDataSource = trmXAResource.getXaDS();
							// For Postgres gets new xaconnection for each XA Operation
							xaConnection = xaDataSource.getXAConnection();
							ThreadLocalXAConnection.set(rmid, xaConnection);
							LOGGER.info("xaConnection: " + xaConnection);

						}
					}
				} else if (trmXAResource.isJms) {
					// For JMS, the XA data source backs a topic connection factory. The connection
					// is started before the XA session is taken, and TrmXaContext then uses the
					// session's XAResource.
					XATopicConnectionFactory tcf = AQjmsFactory.getXATopicConnectionFactory(trmXAResource.getXaDS());
					xaTopicConnection = tcf.createXATopicConnection();
					xaTopicConnection.start();
					xaTopicSession = xaTopicConnection.createXATopicSession();
				} else {
					xaConnection = trmXAResource.getXaDS().getXAConnection();
				}

				// Reads the instance name from xaConnection, so a JMS resource, which has none, skips it.
				if (trmXAResource.isRAC && xaConnection != null) {
					LOGGER.info("Connection instance name identified for " + op + " operation :  "
							+ TmmDBUtils.getInstanceName(xaConnection.getConnection()) + " rmid: " + rmid);
				}

				// For JMS, xaConnection is still null here, so the context opens no JDBC
				// connection.
				ctx = new TrmXaContext(xaConnection, xid, requestId, entityManager, xaTopicConnection, xaTopicSession);
			}
			LOGGER.info("new CTX allocate xaOp: {} GTRID: {} bqual: {} rmid: {}", op, gtrid, bqual, rmid);

			XAResource xaRes = ctx.xaRes;

			if (op.equals(XAOperation.PREPARE)) {
				int ret = xaRes.prepare(xid);
				if (ret == XAResource.XA_OK) {
					LOGGER.trace("Prepare Operation completed for xid {} with status XA_OK", xid);
					return "XA_OK";
				} else if (ret == XAResource.XA_RDONLY) {
					LOGGER.trace("Prepare Operation completed for xid {} with status XA_RDONLY", xid);
					return "XA_RDONLY";
				}
			}

			if (op.equals(XAOperation.COMMIT)) {
				xaRes.commit(xid, onePhase);
				LOGGER.trace("Commit Operation completed for xid {} ", xid);

			}

			if (op.equals(XAOperation.ROLLBACK)) {
				xaRes.rollback(xid);
				LOGGER.trace("Rollback Operation completed for xid {} ", xid);

			}

			if (op.equals(XAOperation.FORGET)) {
				xaRes.forget(xid);
				LOGGER.trace("Forget Operation completed for xid {} ", xid);
			}

			if (op.equals(XAOperation.RECOVER)) {
				Xid[] xids = null;
				// PostgreSQL is asked for the whole list in one call with the start and end scan
				// flags together; other types use TMNOFLAGS.
				if (trmXAResourceType == TrmXAResourceType.PostgreSQL) {
					xids = xaRes.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
				} else {
					xids = xaRes.recover(XAResource.TMNOFLAGS);
				}

				// Keeps only xids whose branch qualifier contains tmmId. For example, gtrid "g1",
				// format 0, bqual "tmm1-b" with tmmId "tmm1" gives "g10tmm1-b,", and the trailing
				// comma is kept.
				if (xids != null && xids.length > 0) {
					StringBuilder xidsBuilder = new StringBuilder();
					Arrays.stream(xids).forEach(rXid -> {
						if (new String(rXid.getBranchQualifier()).contains(tmmId))
							xidsBuilder.append(new TrmXid(rXid).contextString()).append(",");
					});
					LOGGER.trace(" xids requires recovery {}", xidsBuilder.toString());
					return xidsBuilder.toString();
				}
				return "";

			}

		} catch (JMSException e) {
			// A JMSException becomes an XAException carrying only its message, so callers see one
			// exception type for both JDBC and JMS resources.
			throw new javax.transaction.xa.XAException(e.getMessage());
		} catch (Exception e) {
			throw e;
		} finally {
			if (ctx != null) {
				ctx.close();
				LOGGER.info("new CTX close xaOp: " + op + " GTRID: " + gtrid + " bqual: " + bqual);
			}
			// The PostgreSQL entry is dropped whether or not the verb succeeded, after its
			// connection was closed above, so a retry opens a fresh connection.
			if (trmXAResourceType == TrmXAResourceType.PostgreSQL
					&& (op.equals(XAOperation.PREPARE) || op.equals(XAOperation.ROLLBACK) || (op.equals(XAOperation.COMMIT) && onePhase))) {
				// remove it from map
				xaContexts.remove(xid.contextString());
			}
		}
		return "XA_OK";

	}

}
