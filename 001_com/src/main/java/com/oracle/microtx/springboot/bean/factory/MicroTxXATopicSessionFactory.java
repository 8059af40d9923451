/*
 * Supplies a prototype-scoped JMS XATopicSession tied to the caller's MicroTx XA transaction, as
 * held in MicroTxXaTxnStoreService. Without an XA transaction and without an initiator acting as
 * participant, it returns null. Otherwise the rmid is resolved from the data source name: null or
 * "default" gives the configured rmid, and other names are trimmed and must have a mapping. The
 * rmid is enlisted once per context, and the topic session is read from the stored context.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import jakarta.jms.XATopicSession;

import java.lang.invoke.MethodHandles;

import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxXATopicSessionFactory {

	@Autowired
	MicroTxClientMain microTxClientMain;

	@Autowired
	MicroTxPromoteTransaction microTxPromoteTransaction;

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxResourceManagerClient microTxResourceManagerClient;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Bean(name = "microTxXATopicSession")
	@Scope(value = "prototype")
	public XATopicSession microTxXATopicSession(@Autowired(required = false) String dataSourceName) {
		// The same guard is repeated in getSession, so a direct call to getSession also yields
		// null outside a transaction.
		if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			LOGGER.trace("Not able to find the microtx transaction info");
			return null;
		}
		return getSession(dataSourceName);
	}

	public XATopicSession getSession(String dataSourceName) {

		if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			LOGGER.trace("Not able to find the microtx transaction info");
			return null;
		}

		String rmid;
		if (dataSourceName != null && !dataSourceName.equals("default")) {
			// A name with no rmid mapping fails fast with a TrmConnectionException before any
			// enlistment is tried.
			if (TrmXAResourceManager.getDataSourceNameToRmidMapping(dataSourceName.trim()) == null) {
				LOGGER.error("The provided data source name : {} is not valid", dataSourceName);
				throw new TrmConnectionException("The DataSource name " + dataSourceName + "is not valid");
			}
			rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());
		} else {
			rmid = MicroTxConfig.getResourceManagerId();
		}

		if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid)) {
			// Send the enroll request with transaction and rmid.
			try {
				// The second argument is true here, while both connection factories pass false.
				// The session is later read from the context this enlistment stores.
				microTxResourceManagerClient.enlist(rmid, true);
			} catch (Exception e) {
				LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
				throw new TrmConnectionException(e.getMessage());
			}
		}

		// The context for rmid must hold a topic session; its xaTopicSession field is returned as
		// is.
		return microTxXaTxnStoreService.getTrmXaContext(rmid).xaTopicSession;

	}

}
