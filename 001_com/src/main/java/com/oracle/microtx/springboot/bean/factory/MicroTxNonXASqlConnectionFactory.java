package com.oracle.microtx.springboot.bean.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.pojo.TcsEnlistErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * MicroTxNonXASqlConnectionFactory is a factory handling a Non-XA connection
 * for beans. If there is an existing microtx Non-XA context for the current
 * transaction then returns the connection from that context. If there is no
 * Non-XA context yet, enlists using the Non-XA resource manager first. Outside
 * of a microtx transaction a non transactional connection is returned.
 */

@Configuration
public class MicroTxNonXASqlConnectionFactory {

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxNonXAResourceManager microTxNonXAResourceManager;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Prototype scope makes every lookup of this bean rerun the method, so the returned connection
	 * follows the transaction state held in the store at that moment.
	 */
	@Bean(name = "microTxNonXASqlConnection")
	@Scope(value = "prototype")
	public Connection connection() throws SQLException {

		// Outside a microtx transaction nothing is enlisted. A cached non-transactional connection
		// is handed out instead.
		if (!microTxXaTxnStoreService.isMicroTxXaTrn()) {
			LOGGER.trace("Not able to find the microtx transaction info returning connection for non transactional purpose ");
			return nonActiveNonXASQLConnection();
		}
		// Enlistment happens only while no Non-XA context is stored, so repeated lookups in one
		// transaction reuse the same connection.
		if (microTxXaTxnStoreService.getNonXaContext() == null) {
			TrmXid xid;
			// there is an active microtx transaction but no microtx Non-XA enlist
			String rmid = MicroTxNonXAResourceManager.getResourceManagerId();

			String internalTransactionUrl = microTxXaTxnStoreService.getInternalURI();
			String externalTransactionUrl = microTxXaTxnStoreService.getExternalURI();
			String requestId = microTxXaTxnStoreService.getRequestId();

			try {
				xid = microTxNonXAResourceManager.enlistNonXA(MicroTxNonXAResourceManager.getResourceManagerId(),
						internalTransactionUrl, externalTransactionUrl, requestId);
				LOGGER.debug("Resource manager Id {} enlisted successfully with xid {}", rmid, xid.contextString());

			} catch (Exception e) {
				LOGGER.error("Enlistment Failed for resource manager Id : {}", rmid, e);
				final ObjectMapper objectMapper = new ObjectMapper();
				try {
					// The failure message is read as a JSON TcsEnlistErrorResponse so that only
					// its error field is reported. A message that does not parse as that JSON, or
					// none, is passed on unchanged.
					throw new TrmEnlistmentException(objectMapper.readValue(e.getMessage(), TcsEnlistErrorResponse.class).getError());
				} catch (JsonProcessingException | IllegalArgumentException ex) {
				        throw new TrmEnlistmentException(e.getMessage());
				}
			}
		}

		// The context is read back from the store after enlisting, so enlistNonXA has to leave it
		// there or the SQLException below is thrown.
		TrmNonXAContext context = microTxXaTxnStoreService.getNonXaContext();
		if (context == null || context.connection == null) {

			throw new SQLException("TrmNonXASQLConnection: No active connections found");
		}
		return context.connection;
	}

	/**
	 * Creates a single non-transactional connection and caches it in the store, and later calls
	 * return the cached one. An SQLException is logged and thrown as TrmConnectionException.
	 */
	Connection nonActiveNonXASQLConnection() {
		try {
			    if (microTxXaTxnStoreService.IsNonActiveNonXaConnectionEmpty()) {
				Connection nonXaConnection = microTxNonXAResourceManager.getNonXADatasource().getConnection();
				microTxXaTxnStoreService.setNonActiveNonXaConnection(nonXaConnection);
			    }
			return microTxXaTxnStoreService.getNonActiveNonXaConnection();

		} catch (SQLException e) {
			LOGGER.error("Error Creating the Non Transaction Connection {}", e.getMessage());
			throw new TrmConnectionException("message :" + e.getMessage());
		}

	}
}
