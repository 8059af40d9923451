/*
 * Supplies a prototype EntityManager bean, which Spring resolves again on each injection, and
 * picks one of three cases from the thread's MicroTx transaction state. With no XA transaction and
 * nothing promotable, it returns a non-transactional entity manager and records its context as
 * non-active for the rmid. An initiator acting as participant on a promotable Oracle resource,
 * with no local transaction yet, gets a local transaction that it starts itself. Otherwise any
 * local transaction is promoted, the rmid is enlisted once per thread, and the enlisted context's
 * entity manager is returned.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import jakarta.persistence.EntityManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxEntityManagerBeanFactory {
    @Autowired
    MicroTxClientMain microTxClientMain;
    @Autowired
    MicroTxPromoteTransaction microTxPromoteTransaction;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired
    MicroTxResourceManagerClient microTxResourceManagerClient;
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    @Bean(name = "microTxEntityManager")
    @Scope("prototype")
    public EntityManager microTxEntityManager(@Autowired(required = false) String dataSourceName) throws SQLException {
        // A thread that is promotable but not in an XA transaction goes on to
        // getEntityManagerByName, and that method returns null unless the thread is also an
        // initiator acting as participant.
        if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isPromotable()) {
            LOGGER.trace("Not able to find the transactional context loging a non transaction entity manager");
            return NonActiveXAEntityManager(dataSourceName);

        }
        return getEntityManagerByName(dataSourceName);

    }

    public EntityManager NonActiveXAEntityManager(String dataSourceName) throws TrmConnectionException {
        try {
            if (dataSourceName == null) dataSourceName = "";
            String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);
            TrmXAResource xaResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);

            EntityManager localEntityManager = xaResource.entityMgrFactory.createEntityManager();

            // When Hibernate exposes its data source, a new XAConnection is opened and a fresh
            // non-active context is stored for the rmid.
            if (localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource") != null) {
                XADataSource xaDataSource = (XADataSource) localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
                XAConnection xaConnection = xaDataSource.getXAConnection();
                TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null,localEntityManager);
                MicroTxXaTxnStoreService.setNonActiveXaContext(rmid, localCtx);
            } else {
                // Without that property, the method needs a non-active context already stored for
                // this rmid, and only swaps in the new entity manager.
                TrmXaContext localCtx = MicroTxXaTxnStoreService.getNonActiveXaContext(rmid);
                localCtx.entityManager = localEntityManager;
                MicroTxXaTxnStoreService.setNonActiveXaContext(rmid, localCtx);

            }
            return localEntityManager;
        } catch (SQLException e) {
            LOGGER.error("Unable to provide Active Entity Manager {}", e.getMessage());
            // A failure to open the XAConnection is logged and rethrown as TrmConnectionException,
            // which carries only the message.
            throw new TrmConnectionException("message :" + e.getMessage());
        }
    }


    public EntityManager getEntityManagerByName(String dataSourceName) throws SQLException {
        // Returns null, not an exception, when the thread has neither an XA transaction nor
        // initiator-as-participant status.
        if (!microTxXaTxnStoreService.isMicroTxXaTrn() && !microTxXaTxnStoreService.isInitiatorAsParticipant()) {
            LOGGER.trace("Not able to find the microtx transaction info");
            return null;
        }
        if (dataSourceName == null) dataSourceName = "";
        TrmXAResource xaResource;
        String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);

        // A local transaction already open on the same rmid reuses its entity manager, so repeated
        // injections share one local transaction.
        if (microTxXaTxnStoreService.isLocalTransactionPresent() && microTxXaTxnStoreService.getLocalTransactionRmid().equals(rmid)) {
            return microTxXaTxnStoreService.getLocalTransactionContext().entityManager;
        }
        xaResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
        // The local path needs all four conditions: initiator as participant, an Oracle resource,
        // a promotable transaction and no local transaction yet. Any other combination takes the
        // enlist path below.
        if (microTxXaTxnStoreService.isInitiatorAsParticipant() && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle) &&
                microTxXaTxnStoreService.isPromotable() && !microTxXaTxnStoreService.isLocalTransactionPresent()) {
            try {
                LOGGER.info("Provided local entity manager for rmid {}", rmid);
                EntityManager localEntityManager = xaResource.entityMgrFactory.createEntityManager();
                // The rmid is recorded before any connection work, so a later promotion knows
                // which resource holds the local transaction.
                microTxXaTxnStoreService.setLocalTransactionRmid(rmid);
                if (localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource") != null) {
                    XADataSource xaDataSource = (XADataSource) localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
                    XAConnection xaConnection = xaDataSource.getXAConnection();
                    TrmXaContext localCtx = new TrmXaContext(xaConnection,null, null, localEntityManager);
                    microTxXaTxnStoreService.setLocalTransactionContext(localCtx);

                    // The JPA transaction is begun and auto-commit is turned off, so the work
                    // stays uncommitted until it is promoted or finished.
                    localEntityManager.getTransaction().begin();
                    LOGGER.info("xaConnection: {}", xaConnection);
                    localCtx.connection.setAutoCommit(false);

                    microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
                } else {
                    // This branch covers providers without the Hibernate data source property. It
                    // reuses a connection the connector bound to the thread if there is one,
                    // otherwise it opens one from the resource's XADataSource.
                    XAConnection xaConnection = ThreadLocalXAConnection.get(rmid);
                    localEntityManager.getTransaction().begin();
                    if (xaConnection != null && microTxXaTxnStoreService.isLocalTransactionPresent()) {

                        TrmXaContext localCtx = microTxXaTxnStoreService.getLocalTransactionContext();
                        localCtx.entityManager = localEntityManager;
                        // The JDBC connection is taken from the stored XAConnection, so the entity
                        // manager and the context share one physical connection.
                        localCtx.connection = localCtx.xaCon.getConnection();
                        localCtx.connection.setAutoCommit(false);
                        LOGGER.info("xaConnection set by eclipselink connector: {}", xaConnection);

                    } else if (xaResource.getXaDS() != null) {
                        XADataSource xaDataSource = xaResource.getXaDS();
                        xaConnection = xaDataSource.getXAConnection();
                        TrmXaContext localCtx = new TrmXaContext(xaConnection,null, null, localEntityManager);
                        localCtx.connection.setAutoCommit(false);
                        microTxXaTxnStoreService.setLocalTransactionContext(localCtx);

                        LOGGER.info("xaConnection: {}", xaConnection);
                    } else {
                        // In this case the entity manager is still returned, but no local
                        // transaction context is stored.
                        LOGGER.warn("JPA provider not identified");
                    }
                }
                return localEntityManager;
            } catch (SQLException e) {
                LOGGER.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
                throw new TrmConnectionException("message :" + e.getMessage());
            }
        } else {
            if (microTxXaTxnStoreService.isLocalTransactionPresent()) {
                // An earlier local transaction is promoted before a second resource is used, so
                // both resources end up under the XA transaction.
                microTxPromoteTransaction.promoteLocalTransaction(microTxXaTxnStoreService.getLocalTransactionRmid());
            }
            // Enlistment happens only when the thread has no context for this rmid yet, so
            // repeated injections do not enlist twice. Any failure is wrapped as
            // TrmConnectionException.
            if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid))
                try {
                    microTxResourceManagerClient.enlist(rmid, false);
                } catch (Exception e) {
                    LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
                    throw new TrmConnectionException(e.getMessage());
                }
            // Reads the entity manager from the thread's context for the rmid, which this call or
            // an earlier one enlisted.
            return microTxXaTxnStoreService.getTrmXaContext(rmid).entityManager;
        }
    }
}
