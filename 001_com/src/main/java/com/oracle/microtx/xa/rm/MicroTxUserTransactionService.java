/*
 * Request-scoped UserTransaction that runs a global transaction through the coordinator and the
 * shared transaction store. begin either leaves a promotable local transaction in place or calls
 * startTCSGlobalTransaction, which asks the coordinator for a new transaction. It then publishes
 * the URLs, the gtrid and the token header to the store, the thread-local and the interceptor.
 * commit and rollback use the local connection when a local transaction is available. Otherwise
 * they end every enlisted branch and then ask the coordinator to finish. The Builder joins an
 * existing transaction from its URLs, and suspend and resume detach and reattach this instance in
 * the store.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.interceptor.MicroTxInterceptorService;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

@Service
@RequestScope
public class MicroTxUserTransactionService extends MicroTxUserTransaction {
    @Autowired MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired MicroTxCoordinatorClient microTxCoordinatorClient;
    @Autowired MicroTxInterceptorService microTxInterceptorService;
    @Autowired SpringBootTransactionUtils transactionUtils;
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public MicroTxUserTransactionService() {

    }

    /**
     * Needs a current servlet request: currentRequestAttributes throws IllegalStateException when
     * there is none, and autowiring depends on the request's web application context.
     */
    MicroTxUserTransactionService(Builder builder) {
        // Built with new, not by Spring: the collaborators come from the application serving this request.
        RequestContextUtils.findWebApplicationContext(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest())
                .getAutowireCapableBeanFactory().autowireBean(this);
        txnInternalUrl = builder.txnInternalUrl;
        txnExternalUrl = builder.txnExternalUrl;
        // The URL is chosen as in enlist: the internal URL if reachable, the external URL
        // otherwise. The gtrid is always taken from the internal URL.
        txnUrl = TmsHostCache.checkTmsHostReachable(txnInternalUrl) ? txnInternalUrl : txnExternalUrl;
        gtrid = txnInternalUrl.substring(txnInternalUrl.lastIndexOf('/')+1);
        LOGGER.info("begin  " + txnUrl);
        microTxXaTxnStoreService.setUserTransaction(this);
        // A joined transaction is never treated as local, so commit and rollback take the
        // coordinator path.
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
        timeout = MicroTxConfig.getXaTransactionTimeout();
    }

    /**
     * Joins a transaction that already exists, given its internal and external URLs. No
     * coordinator begin is called.
     */
    public static class Builder {
        private final String txnInternalUrl;
        private final String txnExternalUrl;
        public Builder(String txnInternalUrl, String txnExternalUrl) {
            this.txnInternalUrl = txnInternalUrl;
            this.txnExternalUrl = txnExternalUrl;
        }

        public MicroTxUserTransactionService build() throws IllegalStateException, SystemException {
            return new MicroTxUserTransactionService(this);
        }
    }


    @Override
    public void begin() throws NotSupportedException, SystemException {
        begin(false);
    }
    /**
     * Fails when the store already holds a user transaction for this request. The enlist flag
     * marks the initiator itself as a participant.
     */
    public void begin(boolean enlist) throws NotSupportedException, SystemException {

        if(microTxXaTxnStoreService.getUserTransaction()!=null) {
            LOGGER.debug("There is already a transaction {} associated with the thread", microTxXaTxnStoreService.getUserTransaction().getTransactionID());
            throw new IllegalStateException("There is already a transaction associated with the thread");
        }

        // In promotable mode only local bookkeeping is set here, and no coordinator call is made.
        // Otherwise the global transaction starts at once.
        microTxXaTxnStoreService.setIsPromotable(MicroTxConfig.isXaPromotableActive());
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(microTxXaTxnStoreService.isPromotable());
        microTxXaTxnStoreService.setLocalUserTransaction(this);
        if (enlist)
            microTxXaTxnStoreService.setIsInitiatorAsParticipant();
        if(!microTxXaTxnStoreService.isPromotable()) {
            startTCSGlobalTransaction();
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
        // The local path commits through the entity manager if there is one, else through the
        // connection, and it never contacts the coordinator.
        if(microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
            LOGGER.info("Commit the Local Transaction Rmid " + microTxXaTxnStoreService.getLocalTransactionRmid());
            TrmXaContext localtransactionContext = microTxXaTxnStoreService.getLocalTransactionContext();
            try {

                if (localtransactionContext.entityManager != null) {
                    localtransactionContext.entityManager.getTransaction().commit();
                } else {
                    // A closed connection is only logged, and the commit is still tried. An
                    // SQLException from the commit becomes a RollbackException.
                    if (localtransactionContext.connection.isClosed()) {
                        LOGGER.error("The Local Connection is Closed");
                    }
                    localtransactionContext.connection.commit();
                }
                localtransactionContext.close();

            } catch (SQLException e) {
                LOGGER.error("The local connection commit failed " + e.getMessage());
                throw new RollbackException("The local connection commit failed");
            } finally {
                try {
                    // The XA connection is closed whether or not the local commit succeeded. A
                    // failure to close is only logged.
                    localtransactionContext.xaCon.close();
                } catch (SQLException e) {
                    LOGGER.error("The XA connection connection closed failed " + e.getMessage());
                }
            }
        }
        else {
            // Every branch must be ended with TMSUCCESS and its context closed (a PostgreSQL one
            // stays open for the callbacks) before the coordinator is asked to commit. The first
            // XAException stops the loop.
            Set<String> allRmids = microTxXaTxnStoreService.getAllRmids();
            // Rmids with no stored context are skipped.
            for (String rmid : allRmids) {
                TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
                if (ctx != null) {
                    try {
                        // Work an enlisted entity manager still holds is written before its branch ends.
                        if (ctx.entityManager != null) {
                            ctx.entityManager.flush();
                        }
                        ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
                        LOGGER.trace("rmid {} , XaResource end(TMSUCCESS) for xid {} ", rmid, ctx.trmXid.contextString());
                        // A PostgreSQL branch lives on its connection until the callbacks prepare or end it there.
                        if (TrmXAResourceManager.getXaTrmResource(rmid).trmXAResourceType != TrmXAResourceType.PostgreSQL) {
                            ctx.close();
                        }
                        LOGGER.info("XA CTX close for XID " + ctx.trmXid.contextString());
                    } catch (XAException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            }

            // The gtrid check comes only after the branches have been ended, so with an empty
            // gtrid the branches are ended and then IllegalStateException is thrown.
            if (gtrid.isEmpty()) {
                throw new IllegalStateException(NO_TX_CUR_THREAD);
            } else if (rollbackOnly) {
                // The branches were ended above, so only the coordinator is asked to roll back.
                microTxCoordinatorClient.rollback(gtrid, txnUrl);
                // The coordinator rollback runs before the exception is thrown, so the caller gets
                // RollbackException after the transaction is already rolled back.
                throw new RollbackException("Transaction marked as rollback only");
            } else {
                microTxCoordinatorClient.commit(gtrid, txnUrl);
            }
        }
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        LOGGER.info("Xa rollback called gtrid:" + gtrid);

            // The local path rolls back on the entity manager or the connection, as commit does. An
            // SQLException becomes an IllegalStateException without a message.
            if(microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
                TrmXaContext localtransactionContext = microTxXaTxnStoreService.getLocalTransactionContext();
                try {
                    LOGGER.info("RollBack the Local Transaction , Rmid :" +microTxXaTxnStoreService.getLocalTransactionRmid() );
                    if (localtransactionContext.entityManager != null) {
                        localtransactionContext.entityManager.getTransaction().rollback();
                    } else {
                        localtransactionContext.connection.rollback();
                    }
                    localtransactionContext.close();
                } catch (SQLException e) {
                    LOGGER.error("The local connection RollBack failed " + e.getMessage());
                    throw new IllegalStateException();
                } finally {
                    // The XA connection is closed whether or not the local rollback succeeded.
                    try {
                        localtransactionContext.xaCon.close();
                    } catch (SQLException e) {
                        LOGGER.error("The XA connection connection closed failed " + e.getMessage());
                    }
                }
            }
            else {
                // Unlike commit, this path checks the gtrid before touching any branch and does
                // not flush entity managers before ending.
                if (gtrid.isEmpty()) {
                    throw new IllegalStateException(NO_TX_CUR_THREAD);
                } else {
                    Set<String> allRmids = microTxXaTxnStoreService.getAllRmids();
                    for (String rmid : allRmids) {
                        TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
                        if (ctx != null) {
                            try {
                                // Branches are ended with TMSUCCESS even on rollback. The
                                // coordinator call afterwards decides the outcome.
                                ctx.xaRes.end(ctx.trmXid, XAResource.TMSUCCESS);
                                LOGGER.trace("rmid {} , XaResource end(TMSUCCESS) for xid {} ", rmid, ctx.trmXid.contextString());
                                if (TrmXAResourceManager.getXaTrmResource(rmid).trmXAResourceType != TrmXAResourceType.PostgreSQL) {
                                    ctx.close();
                                }
                                LOGGER.info("XA CTX close for XID " + ctx.trmXid.contextString());
                            } catch (XAException e) {
                                throw new IllegalStateException(e.getMessage(), e);
                            }
                        }
                    }
                    microTxCoordinatorClient.rollback(gtrid, txnUrl);
                    }
            }
    }

    @Override
    public int getStatus() throws SystemException {

        // Only an active transaction that is not marked rollback-only is sent to the coordinator
        // for its status.
        if ( gtrid.isEmpty()) {
            return Status.STATUS_NO_TRANSACTION;
        }
        else if ( rollbackOnly ) {
            return Status.STATUS_MARKED_ROLLBACK;
        }

        return microTxCoordinatorClient.getStatus(gtrid, txnUrl);
    }

    @Override
    public void startTCSGlobalTransaction() throws IllegalStateException, SystemException {
        // A timeout of 0 falls back to the configured XA transaction timeout.
        if ( timeout == 0 ) {
            timeout = MicroTxConfig.getXaTransactionTimeout();
        }

        // The UUID is only proposed to the coordinator. The gtrid kept below is parsed from the
        // internal URL the coordinator returns.
        String newGtrid = UUID.randomUUID().toString();

        CoordinatorEnlistResponse response = microTxCoordinatorClient.begin(newGtrid, timeout, insProperties);
        LOGGER.info("XA txn begin response " + response);
        txnInternalUrl = response.getTcsEnlistedResponsePayload().internal;
        txnExternalUrl = response.getTcsEnlistedResponsePayload().external;
        txnUrl = TmsHostCache.checkTmsHostReachable(txnInternalUrl) ? txnInternalUrl : txnExternalUrl;
        // The gtrid is the last "/" segment, for example ".../transactions/abc" gives "abc".
        // Because split drops trailing empty strings, "a/b/" gives "b" here.
        String internalUrlSegments[] = txnInternalUrl.split("/") ;
        gtrid =  internalUrlSegments[internalUrlSegments.length - 1];
        microTxXaTxnStoreService.setInternalURI(txnInternalUrl);
        microTxXaTxnStoreService.setExternalURI(txnExternalUrl);
        // Publishing to the store, the thread-local and the interceptor lets enlist and outgoing
        // calls on this request find the transaction.
        microTxXaTxnStoreService.setGlobalTransactionId(gtrid);
        transactionUtils.setTxIdToThreadLocal(gtrid);
        microTxXaTxnStoreService.setUserTransaction(this);
        // The coordinator's token header is handed to the interceptor along with the transaction
        // data.
        microTxInterceptorService.setTransactionTokenHeader(response.getTransactionTokenHeader());

    }

    @Override
    public void suspend() throws IllegalStateException {
        // The store association and the store's transaction URLs are removed, so calls and
        // connections made while suspended are outside it. gtrid and the URLs stay on this instance
        // so resume can reattach it.
        if (gtrid.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        } else {
            // Clearing the store's user transaction and URIs puts later enlistments and calls
            // outside the transaction. The gtrid and URLs stay on this instance for resume.
            suspended = true;
            microTxXaTxnStoreService.removeUserTransaction();
            microTxXaTxnStoreService.setInternalURI(null);
            microTxXaTxnStoreService.setExternalURI(null);

        }
    }

    @Override
    public void resume() throws IllegalStateException {
        // Works only after suspend on this same instance. It restores the store association and
        // both URIs from the fields kept on the instance.
        if (!suspended) {
           throw new IllegalStateException("Transaction not in suspended state");
       } else {
           suspended = false;
           microTxXaTxnStoreService.setUserTransaction(this);
           microTxXaTxnStoreService.setInternalURI(txnInternalUrl);
           microTxXaTxnStoreService.setExternalURI(txnExternalUrl);
       }
    }
}
