/*
 * Hands out prototype-scoped JDBC connections that follow the caller's MicroTx state, as kept in
 * MicroTxXaTxnStoreService. When there is neither an XA transaction nor a promotable local one, a
 * connection is built from the XA data source of the resolved rmid and stored as a non-active XA
 * context. Otherwise getConnection resolves an rmid from the data source name. For an initiator
 * acting as participant on an Oracle resource it may open a local connection with auto-commit off.
 * A local transaction already present is promoted before enlisting, and the rmid is enlisted only
 * when the store holds no context for it.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.jta.exceptions.TrmPromoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxSqlConnectionBeanFactory {

	@Autowired
	MicroTxPromoteTransaction microTxPromoteTransaction;

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxResourceManagerClient microTxResourceManagerClient;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Bean(name = "microTxSqlConnection")
	@Scope(value = "prototype")
	public Connection microTxSqlConnection(@Autowired(required = false) String dataSourceName) {

		// Both checks must fail to take the non-transactional path, so a promotable store state
		// alone still goes through getConnection, where a local transaction can be opened.
		if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isPromotable()) {
			return NonActiveXAConnection(dataSourceName);
		}
		return getConnection(dataSourceName);
	}

	/**
	 * An SQLException from getting the XA connection is logged and rethrown as the declared
	 * TrmConnectionException.
	 */
	public Connection NonActiveXAConnection(String dataSourceName) throws TrmConnectionException {

		try {
			// A null name becomes the empty string, so getDsToRmidMapWithDefault always receives a
			// non-null key.
			if (dataSourceName == null) {
				dataSourceName = "";
			}
			String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);
			TrmXAResource xaResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);

			XADataSource xaDataSource = xaResource.getXaDS();
			XAConnection xaConnection = xaDataSource.getXAConnection();
			TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null, null);
			// The store keeps this context under the rmid through a static call on the store
			// class.
			MicroTxXaTxnStoreService.setNonActiveXaContext(rmid, localCtx);
			return localCtx.connection;
		} catch (SQLException e) {
			LOGGER.error("Unable to provide Active Entity Manager {}", e.getMessage());
			throw new TrmConnectionException("message :" + e.getMessage());
		}
	}

	public Connection getConnection(String dataSourceName) {

		// A caller that is promotable but is neither in an XA transaction nor an initiator acting
		// as participant gets null here, not a connection.
		if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			LOGGER.trace("Not able to find the microtx transaction info");
			return null;
		}

		String rmid;
		// A null name or "default" uses the configured rmid. Any other name is trimmed, so "
		// orders " is looked up as "orders", and it must have a mapping, or a
		// TrmConnectionException is thrown.
		if (dataSourceName != null && !dataSourceName.equals("default")) {
			if (TrmXAResourceManager.getDataSourceNameToRmidMapping(dataSourceName.trim()) == null) {
				LOGGER.error("The provided data source name : {} is not valid", dataSourceName);
				throw new TrmConnectionException("The DataSource name " + dataSourceName + "is not valid");
			}
			rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());
		} else {
			rmid = MicroTxConfig.getResourceManagerId();
		}
		TrmXAResource xaResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
		// The local path opens only for an initiator acting as participant on an Oracle resource
		// that is promotable and has no local transaction yet.
		if (microTxXaTxnStoreService.isInitiatorAsParticipant() && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle)) {
			// Local transaction promotable
			if (microTxXaTxnStoreService.isPromotable()) {
				if (!microTxXaTxnStoreService.isLocalTransactionPresent()) {
					try {
						LOGGER.debug("Provided local connection for rmid {}", rmid);
						// The rmid and context are stored before the connection is taken, so a
						// later call finds a local transaction present and promotes it with this
						// rmid.
						microTxXaTxnStoreService.setLocalTransactionRmid(rmid);
						TrmXaContext localCtx = new TrmXaContext(xaResource.xaPds.getXAConnection(), null, null, null);
						microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
						Connection localConnection = localCtx.xaCon.getConnection();
						localCtx.connection = localConnection;
						// With auto-commit off, work on this connection stays uncommitted until
						// the local transaction is completed or promoted.
						localConnection.setAutoCommit(false);
						return localConnection;
					} catch (SQLException e) {
						LOGGER.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
						throw new TrmConnectionException("message :" + e.getMessage());
					}

				}
			}
		}

		// Any call that finds a local transaction promotes it, using the stored rmid, before the
		// requested rmid is enlisted. A TrmPromoteException is logged at trace level and rethrown
		// unchanged.
		if (microTxXaTxnStoreService.isLocalTransactionPresent()) {
			try {
				microTxPromoteTransaction.promoteLocalTransaction(microTxXaTxnStoreService.getLocalTransactionRmid());
			} catch (TrmPromoteException e) {
				LOGGER.trace("Transaction promotion exception {}", e.getMessage());
				throw e;
			}
		}

		// Enlistment runs only when the store has no context for this rmid, so repeated calls in
		// one transaction reuse the enlisted connection. Any failure becomes a
		// TrmConnectionException carrying the cause's message.
		if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid)) {
			// Send the enroll request with transaction and rmid.
			try {
				microTxResourceManagerClient.enlist(rmid, false);
			} catch (Exception e) {
				LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
				throw new TrmConnectionException(e.getMessage());
			}
		}

		return microTxXaTxnStoreService.getTrmXaContext(rmid).connection;
	}

}
