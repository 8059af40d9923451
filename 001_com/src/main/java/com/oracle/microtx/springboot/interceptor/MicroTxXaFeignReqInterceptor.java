/*
 * Applies to each outgoing Feign request the same pre-call steps as the RestTemplate client
 * interceptor. These are trace and authorization headers, promotion of pending local or user
 * transactions, selection of transaction URLs and gtrid, suspension of every stored XA branch, and
 * the Link and oracle-tmm-txn-id headers. A RequestInterceptor cannot wrap the call, so resuming
 * the branches is left to MicroTxXaFeignResInterceptor when the response arrives. The two classes
 * share state only through MicroTxXaTxnStoreService.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Feign Interceptor that sends required headers.
 */

@RequestScope
public class MicroTxXaFeignReqInterceptor implements RequestInterceptor {

    @Autowired 
    MicroTxInterceptorService microTxInterceptorService;
   
    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService; 
   
    @Autowired
    SpringBootTransactionUtils transactionUtils; 
   
    @Autowired
    MicroTxPromoteTransaction microTxPromoteTransaction;
    	
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass()); 
   
    @Override
    public void apply(RequestTemplate request) {
	    	   
        // Extract the transaction Id from http request and set in threadlocal
        transactionUtils.setTxIdToThreadLocal(request);
	   
        LOGGER.info("executing MicroTxXaFeignReqInterceptor");
	    
        // Propagate trace headers
        if (MicroTxConfig.isPropagateTraceHeadersActive()){
            microTxInterceptorService.propagateTraceHeaders(request);
        }
		
        // Propagate Authz headers
        microTxInterceptorService.propagateAuthzHeaders(request);
	   
        String txnInternalUrl =null, txnExternalUrl=null;
        String transactionID = null;
		
        // if Weblogic Transaction Support is enabled. Skip forming Link header.
        if (Boolean.TRUE.equals(MicroTxConfig.getXaWeblogicTransactionSupport())) {
            // With WebLogic support on, the request keeps only the trace and authorization
            // headers; there is no promotion, no suspension and no Link header.
            return;
        }
		
        // A pending local transaction is promoted and dropped from the store before the request is
        // sent. The token header is then copied onto the template from the stored request headers.
        if(microTxXaTxnStoreService.isLocalTransactionPresent() && (microTxXaTxnStoreService.getIsLocalTransactionAvailable() == true)){
            String rmid = microTxXaTxnStoreService.getLocalTransactionRmid();
			
            microTxPromoteTransaction.promoteLocalTransaction(rmid);
            microTxXaTxnStoreService.removeLocalUserTransaction();
			
            microTxInterceptorService.propagateTransactionTokenHeaders(request);
        }

        if(microTxXaTxnStoreService.isPromotable() && (microTxXaTxnStoreService.getIsLocalTransactionAvailable() == true)) {
            microTxPromoteTransaction.promoteUserTransaction();
        }

        // The flag is cleared on every request that gets past the WebLogic check, so the user
        // transaction is promoted at most once until the flag is set again.
        microTxXaTxnStoreService.setIsPromotable(false); // Promotable can be made false after promotion or TransactionA is not promotable

        // This is read after promotion, so it sees whatever those steps stored. The stored URIs
        // apply when this service is a participant or has no user transaction; otherwise the user
        // transaction supplies the URLs and id.
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
        if(microTxXaTxnStoreService.isInitiatorAsParticipant() || (userTransaction == null) ) {
            txnInternalUrl  = microTxXaTxnStoreService.getInternalURI();
            txnExternalUrl = microTxXaTxnStoreService.getExternalURI();
            // The gtrid is the last path segment, for example g1 from a URL ending in /xa/g1. The
            // external URL is used only when this returns null.
            transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnInternalUrl);
            if (transactionID == null) {
                transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnExternalUrl);
            }
        } else {
	    	txnInternalUrl  = userTransaction.getTxnInternalUrl();
            txnExternalUrl = userTransaction.getTxnExternalUrl();
            transactionID = userTransaction.getTransactionID();
        }
		
        // With no transaction context, the request is left without a Link header and no branch is
        // suspended.
        if ((txnInternalUrl == null) && (txnExternalUrl == null)) {
            return;
        }
		
        // all rmids obtained from this microtx instance
        Set<String> rmids = new HashSet<String>();
        // A request to the user transaction's own URL skips suspension; the response interceptor
        // makes the same comparison against the sent request's URL before resuming.
        boolean isTCSUri = userTransaction != null && userTransaction.getTxnUrl().equals(request.url());
            if(!isTCSUri) {	
                rmids = microTxXaTxnStoreService.getAllRmids();
                // The response interceptor resumes whatever getAllRmids returns at that time, not
                // this set, so the stored rmids should match between the two calls. An XAException
                // is only logged, and the other branches are still suspended.
                for(String rmid: rmids) {
                    final TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
                    if (trmXaContext != null) {
                        try {
                            trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
                            LOGGER.trace("rmid {} , XaResource end(TMSUSPEND) for xid {} ", rmid, trmXaContext.trmXid.contextString());
                        } catch(XAException e) {
                            LOGGER.error(e.getLocalizedMessage());
                        }
                    }
                }
            }
		
	StringBuilder linkHeaderValue = new StringBuilder();
		
        microTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnInternalUrl, "https://otmm.oracle.com/xa-transaction/internal");
        microTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnExternalUrl, "https://otmm.oracle.com/xa-transaction/external");
	request.header("Link", linkHeaderValue.toString());
		
	// A transaction id header already on the template is kept.
	if (!request.headers().containsKey("oracle-tmm-txn-id")) {
            request.header("oracle-tmm-txn-id", transactionID);
        }
		  	 
    }
}
