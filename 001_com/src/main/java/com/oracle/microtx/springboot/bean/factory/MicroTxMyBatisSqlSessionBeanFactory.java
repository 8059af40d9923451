/*
 * Supplies MyBatis sessions and JDBC connections bound to the thread's MicroTx transaction. A data
 * source name is resolved to an rmid, where a null name or "default" means MicroTxConfig's
 * resource manager id and any other name must have a mapping. The prototype session bean enlists
 * that rmid when an XA transaction is active, then opens a session from the factory registered for
 * it. getConnection follows the entity manager factory's three cases but returns a Connection:
 * null outside a transaction, a new local transaction for a promotable Oracle initiator, or
 * otherwise promotion followed by enlistment.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.mybatis.MicroTxSqlSession;
import com.oracle.microtx.xa.mybatis.MicroTxSqlSessionFactory;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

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
public class MicroTxMyBatisSqlSessionBeanFactory {
    @Autowired
    MicroTxClientMain microTxClientMain;
    @Autowired
    MicroTxPromoteTransaction microTxPromoteTransaction;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired
    MicroTxResourceManagerClient microTxResourceManagerClient;
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());



    @Bean(name = "microTxMyBatisSqlConnection")
    @Scope("prototype")
    public MicroTxSqlSession microTxsqlSessionFactoryXABean(@Autowired(required = false) String dataSourceName)
            throws Exception {

        String rmid;
        // For example, a name of " orders " is trimmed to "orders" for both lookups, but the error
        // message shows the untrimmed name.
        if (dataSourceName == null || dataSourceName.equals("default")) {
            // This is the value MicroTxClientMain copied from xa-resource-manager-id.
            rmid = MicroTxConfig.getResourceManagerId();
        } else {
            if (TrmXAResourceManager.getDataSourceNameToRmidMapping(dataSourceName.trim()) == null) {
                LOGGER.error("The provided data source name : {} is not valid", dataSourceName);
                throw new TrmConnectionException("The DataSource name " + dataSourceName + "is not valid");
            }
            rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());
        }
        MicroTxSqlSessionFactory microTxSqlSessionFactory = (MicroTxSqlSessionFactory) TrmXAResourceManager.availableRmidToSqlSessionFactoryMap.get(rmid);
        // Outside an XA transaction the session is opened without enlisting.
        if (microTxXaTxnStoreService.isMicroTxXaTrn()) {
            doEnlist(rmid);
        }
        return (MicroTxSqlSession) microTxSqlSessionFactory.openSession();
    }

    /**
     * Enlists at most once per rmid per thread, and wraps any failure as TrmConnectionException.
     */
    private void doEnlist(String rmid) {
        if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid)) {
            try {
                microTxResourceManagerClient.enlist(rmid, false);

            } catch (Exception e) {
                LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
                throw new TrmConnectionException(e.getMessage());
            }
        }
    }

    public Connection getConnection(String dataSourceName) {

        // Returns null, not an exception, when the thread has neither an XA transaction nor
        // initiator-as-participant status.
        if (microTxXaTxnStoreService.isMicroTxXaTrn() || microTxXaTxnStoreService.isInitiatorAsParticipant()) {
            String rmid;
            if (dataSourceName == null || dataSourceName.equals("default")) {
                rmid = MicroTxConfig.getResourceManagerId();
            } else {
                if (TrmXAResourceManager.getDataSourceNameToRmidMapping(dataSourceName.trim()) == null) {
                    LOGGER.error("The provided data source name : {} is not valid", dataSourceName);
                    throw new TrmConnectionException("The DataSource name " + dataSourceName + "is not valid");
                }
                rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());
            }
            TrmXAResource xaResource;
            xaResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
            // A new XAConnection from the resource's pool becomes the thread's local transaction
            // context, with auto-commit off so the work can be promoted later.
            if (microTxXaTxnStoreService.isInitiatorAsParticipant() && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle) && microTxXaTxnStoreService.isPromotable() && !microTxXaTxnStoreService.isLocalTransactionPresent()) {
                try {
                    LOGGER.debug("Provided local connection for rmid {}", rmid);
                    microTxXaTxnStoreService.setLocalTransactionRmid(rmid);
                    TrmXaContext localCtx = new TrmXaContext(xaResource.xaPds.getXAConnection(), null,null, null);
                    microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
                    Connection localConnection = localCtx.xaCon.getConnection();
                    localCtx.connection = localConnection;
                    localConnection.setAutoCommit(false);
                    return localConnection;
                } catch (SQLException e) {
                    LOGGER.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
                    throw new TrmConnectionException("message :" + e.getMessage());
                }

            } else {
                if (microTxXaTxnStoreService.isLocalTransactionPresent()) {
                    try {
                        // A promotion failure is logged at trace level and rethrown unchanged,
                        // while enlistment failures below are wrapped.
                        microTxPromoteTransaction.promoteLocalTransaction(microTxXaTxnStoreService.getLocalTransactionRmid());
                    } catch (TrmPromoteException e) {
                        LOGGER.trace("Transaction promotion exception {}",e.getMessage());
                        throw e;
                    }
                }
                if (!microTxXaTxnStoreService.containsThreadLocalXaContext(rmid)){
                    try {
                        microTxResourceManagerClient.enlist(rmid, false);

                    } catch (Exception e) {
                        LOGGER.error("rmid {} is not valid. {}", rmid, e.getMessage());
                        throw new TrmConnectionException(e.getMessage());
                    }
                }
                // Returns the JDBC connection held in the thread's context for the rmid after
                // enlistment.
                return microTxXaTxnStoreService.getTrmXaContext(rmid).connection;
            }
        } else {
            LOGGER.trace("Not able to find the microtx transaction info");
            return null;
        }

    }

}
