/*
 * Moves the current request's local database transaction onto a global transaction run by the
 * transaction coordinator, or closes it when it is no longer needed. Per-request state is held by
 * the store service: the local user transaction, the local transaction context with its XA
 * connection, and the promotable and local-available flags. After a promotion, the store also
 * holds the user transaction, the coordinator URIs and gtrid, and the enlisted xid and XA context
 * for each rmid. promoteUserTransaction and promoteLocalTransaction both clear the local state
 * through removeLocalContext once they succeed. removeLocalConnection closes the local connections
 * before clearing that state.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.springboot.interceptor.MicroTxInterceptorService;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import jakarta.persistence.EntityManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.XAConnection;

import oracle.jdbc.xa.OracleXAResource;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxPromoteTransaction {

    static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Autowired
    MicroTxClientMain microTxClientMain;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxResourceManagerClient microTxResourceManagerClient;

    @Autowired
    MicroTxCoordinatorClient microTxCoordinatorClient;

    @Autowired
    MicroTxInterceptorService microTxInterceptorService;

    /**
     * Hands the locally held user transaction over to a global one. A failure to start it is thrown
     * as TrmEnlistmentException.
     */
    public void promoteUserTransaction() throws TrmEnlistmentException {
        // The local transaction is taken out of the store before the global start is tried, so if
        // the start fails the store holds neither a local nor a global user transaction.
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getLocalUserTransaction();
        microTxXaTxnStoreService.removeLocalUserTransaction();
        microTxXaTxnStoreService.setIsPromotable(false);
        LOGGER.info("Promote local user transaction to global transaction");
        try {
            microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
            userTransaction.startTCSGlobalTransaction();
            // Only a user transaction whose global start succeeded is stored as the request's user
            // transaction.
            microTxXaTxnStoreService.setUserTransaction(userTransaction);
            removeLocalContext();
        }catch (Exception e){
            LOGGER.error("Error starting the global transaction");
            LOGGER.trace("Failed to start global transaction",e);
            throw new TrmEnlistmentException("Error starting the global transaction", e);
        }
    }

    public void promoteLocalTransaction(String rmid) throws TrmPromoteException {
        LOGGER.debug("Starting the global enlistment");
        XAConnection localXaConnection = null;
        EntityManager entityManager = null;
        String requestId = microTxXaTxnStoreService.getRequestId();
        boolean promoted = false;
        // This gtrid is only sent to the coordinator; the gtrid used afterwards is read back from
        // the internal URL in the coordinator's response.
        String newGtrid = UUID.randomUUID().toString();
        CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();
        TcsEnlistedResponsePayload xaTransactionResponse = new TcsEnlistedResponsePayload();
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getLocalUserTransaction();
        LOGGER.info("Promote Local Transaction To Global transaction for rmid {} ", microTxXaTxnStoreService.getLocalTransactionRmid());
        try {
            // Both flags are cleared before any remote call, so even a failed promotion leaves the
            // local transaction unavailable and not promotable.
            microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
            microTxXaTxnStoreService.setIsPromotable(false);
            
            TrmXAResource trmXAResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
            
            // Either branch takes the XA connection that the local transaction is already running
            // on, so the work done so far joins the global transaction.
            if(trmXAResource.getEntityManagerFactory() != null){
                TrmXaContext localCtx = microTxXaTxnStoreService.getLocalTransactionContext();
                localXaConnection = localCtx.xaCon;
            } else
                localXaConnection = microTxXaTxnStoreService.getLocalTransactionContext().xaCon;

            LOGGER.info("XA Start");
            // perform before enlist
            try{
                // The coordinator begins the transaction and enlists this rmid in one call, naming
                // the resource manager instance from the local connection. On failure the
                // connection is closed here, and the TrmPromoteException is wrapped again by the
                // outer catch.
                enlistResponse = microTxCoordinatorClient.beginWithEnlist(newGtrid, userTransaction.getTransactionTimeout(),
                                userTransaction.getInsProperties(), rmid , requestId, CoordinatorPayloadBuilder.getRmInstanceName(rmid,localXaConnection));

            }catch(Exception e){
                localXaConnection.close();
            	LOGGER.error(e.getMessage());
            	throw new TrmPromoteException(e.getMessage());
            }
            
            //begin response
            xaTransactionResponse = enlistResponse.getTcsEnlistedResponsePayload();
            LOGGER.info("begin response from TCS: {} --- {}", xaTransactionResponse,enlistResponse.getHttpStatusCode());
            // set the headers received from the current gateway response
            microTxInterceptorService.setTransactionTokenHeader(enlistResponse.getTransactionTokenHeader());

            userTransaction.txnInternalUrl = xaTransactionResponse.internal;
            userTransaction.txnExternalUrl = xaTransactionResponse.external;
            microTxXaTxnStoreService.setInternalURI(userTransaction.txnInternalUrl);
            microTxXaTxnStoreService.setExternalURI(userTransaction.txnExternalUrl);
            // Calls go to the internal URL when TmsHostCache reports its host reachable, otherwise
            // to the external URL.
            userTransaction.txnUrl = TmsHostCache.checkTmsHostReachable(userTransaction.txnInternalUrl)? userTransaction.txnInternalUrl : userTransaction.txnExternalUrl ;
            // The gtrid is the last path segment of the internal URL: "/x/abc" gives "abc", and
            // "/x/abc/" also gives "abc" because split drops trailing empty strings.
            String internalUrlSegments[]  = userTransaction.txnInternalUrl.split("/");
            userTransaction.gtrid = internalUrlSegments[internalUrlSegments.length - 1];
            microTxXaTxnStoreService.setGlobalTransactionId(userTransaction.gtrid);
            LOGGER.info("begin {}" , xaTransactionResponse.toString());
            
            microTxXaTxnStoreService.setUserTransaction(userTransaction);            
            // perform after enlist
            TrmXid xid = microTxResourceManagerClient.afterEnlist(rmid, userTransaction.gtrid, enlistResponse, localXaConnection, requestId, entityManager, null, null);
            microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
            
            TrmXaContext ctx = TrmXAResourceManager.addXaContext(rmid,xid, localXaConnection, requestId, entityManager, null, null);
            microTxXaTxnStoreService.setTrmXaContext(rmid, ctx);
            LOGGER.debug("rmid {} : enlisted ",rmid);
            OracleXAResource xaResource = (OracleXAResource) ctx.xaRes;
            // The branch for the new xid is started on the same XA connection, and
            // removeLocalContext runs only after that start.
            xaResource.start(xid, 8);
            removeLocalContext();
            // Set last, so the finally block keeps the connection open only when every step above
            // succeeded.
            promoted = true;
    
        }catch ( Exception e){
        	LOGGER.error("Error Starting The Global Transaction with TCS");
        	LOGGER.trace("Error Starting The Global Transaction with TCS", e);
        	throw new TrmPromoteException("Error Starting The Global Transaction with TCS");
        }finally{
        	// A promoted connection carries the branch on to its commit, so only a failed promotion
        	// closes it here (again, after the enlist failure branch). A SQLException here replaces
        	// any exception already being thrown.
        	try {
				if (!promoted) localXaConnection.close();
			} catch (SQLException e) {
				throw new TrmPromoteException("Unable to promote transaction , Error :"+e.getMessage());
			}
        }
    }

    /**
     * Only clears the local state and does not close any connection. After a promotion the
     * connection stays in use by the global branch.
     */
    private void removeLocalContext() {
        microTxXaTxnStoreService.setIsPromotable(false);
        microTxXaTxnStoreService.setIsLocalTransactionAvailable(false);
        microTxXaTxnStoreService.removeLocalUserTransaction();
    }

	/**
	 * Closes the JDBC connection and then its XA connection. A SQLException is logged rather than
	 * thrown, and it skips any close after it. The local state is cleared in every case.
	 */
	public void removeLocalConnection() {
		try {
			TrmXaContext ctx = microTxXaTxnStoreService.getLocalTransactionContext();
			if(ctx != null) {
				ctx.connection.close();
				ctx.xaCon.close();
			}
		}catch(SQLException e) {
			LOGGER.error("Unable to close the local connection {}",e.getMessage());
		}
		removeLocalContext();
	}
}
