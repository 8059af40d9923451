/*
 * Supplies a prototype-scoped XAConnection that belongs to the caller's MicroTx XA transaction, as
 * held in MicroTxXaTxnStoreService. With no XA transaction and no initiator acting as participant
 * it returns null. Otherwise the rmid is resolved from the data source name as in the JDBC
 * factory. That rmid is enlisted through the resource manager client only when the store has no
 * context for it. There is no local-transaction or promotion step here.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import java.lang.invoke.MethodHandles;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxXAConnectionBeanFactory {

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxResourceManagerClient microTxResourceManagerClient;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Bean(name = "microTxXAConnection")
	@Scope(value = "prototype")
	public XAConnection microTxSqlConnection(@Autowired(required = false) String dataSourceName) {
		return getConnection(dataSourceName);
	}

	public XAConnection getConnection(String dataSourceName) {

		if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			LOGGER.trace("Not able to find the microtx transaction info");
			return null;
		}

		String rmid;
		// Example: a name of "default" or null takes the configured rmid; " inventory " is trimmed
		// to "inventory" and must map to an rmid, or a TrmConnectionException is thrown.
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

		// Enlisting only when no context exists means each rmid is enlisted once per transaction
		// context, and later calls reuse it. Any failure is rethrown as a TrmConnectionException.
		if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid)) {
			// Send the enroll request with transaction and rmid.
			try {
				microTxResourceManagerClient.enlist(rmid, false);
			} catch (Exception e) {
				LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
				throw new TrmConnectionException(e.getMessage());
			}
		}

		// The context's XA connection is returned, not its JDBC connection, which is what the
		// factory in this document's other file returns.
		return microTxXaTxnStoreService.getTrmXaContext(rmid).xaCon;
	}

}
