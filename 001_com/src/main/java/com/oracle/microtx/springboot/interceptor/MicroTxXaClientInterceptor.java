/*
 * Prepares each outgoing call made through a ClientHttpRequestInterceptor chain so that the callee
 * can join the caller's XA transaction. It first copies trace and authorization headers and
 * promotes any pending local or user transaction. It then takes the transaction URLs and gtrid
 * either from the stored URIs or from the stored user transaction. Unless the target is the user
 * transaction's own URL, every stored branch is suspended before the call and resumed in a finally
 * block. All transaction state comes from MicroTxXaTxnStoreService, which
 * MicroTxXaServerInterceptor fills from incoming Link headers.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class MicroTxXaClientInterceptor implements ClientHttpRequestInterceptor {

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
   public ClientHttpResponse intercept(HttpRequest request, byte[] body, 
		ClientHttpRequestExecution execution) throws IOException {
	   
	   	// Extract the transaction Id from http request and set in threadlocal
        transactionUtils.setTxIdToThreadLocal(request);
	   
	    LOGGER.info("executing MicroTxXaClientInterceptor");
	    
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
			// With WebLogic transaction support on, the call goes out with only the trace and
			// authorization headers: no promotion, no branch suspension and no Link header.
			ClientHttpResponse response = execution.execute(request, body);
	    	LOGGER.trace("filter execution response status :{}", response.getStatusCode());
	    	return response;
		}
		
		// A pending local transaction is promoted and removed from the store before the call. The
		// transaction token header is then propagated from the stored request headers.
		if(microTxXaTxnStoreService.isLocalTransactionPresent() && (microTxXaTxnStoreService.getIsLocalTransactionAvailable() == true)){
			String rmid = microTxXaTxnStoreService.getLocalTransactionRmid();
			
			microTxPromoteTransaction.promoteLocalTransaction(rmid);
			microTxXaTxnStoreService.removeLocalUserTransaction();
			
			microTxInterceptorService.propagateTransactionTokenHeaders(request);
		}

		if(microTxXaTxnStoreService.isPromotable() && (microTxXaTxnStoreService.getIsLocalTransactionAvailable() == true)) {
			microTxPromoteTransaction.promoteUserTransaction();
		}

		// This flag is cleared on every call that gets past the WebLogic check, so a later call in
		// the same request does not promote the user transaction again unless something sets the
		// flag back.
		microTxXaTxnStoreService.setIsPromotable(false); // Promotable can be made false after promotion or TransactionA is not promotable

		// This is read after the promotion steps, so it reflects whatever those calls left in the
		// store. The stored URIs are used when this service acts as a participant or has no user
		// transaction; otherwise the user transaction's own URLs and id are used.
		MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
		if(microTxXaTxnStoreService.isInitiatorAsParticipant() || (userTransaction == null) ) {
			txnInternalUrl  = microTxXaTxnStoreService.getInternalURI();
			txnExternalUrl = microTxXaTxnStoreService.getExternalURI();
			// The gtrid is the text after the last '/'; for example, a URL ending in /xa/g1 gives
			// g1. The external URL is tried only when this returns null, so a URL ending in '/'
			// gives an empty id with no fallback.
			transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnInternalUrl);
			if (transactionID == null) {
				transactionID = microTxInterceptorService.getGtridFromTransactionLink(txnExternalUrl);
			}
		} else {
			txnInternalUrl  = userTransaction.getTxnInternalUrl();
			txnExternalUrl = userTransaction.getTxnExternalUrl();
			transactionID = userTransaction.getTransactionID();
	     }
		
		// With no transaction context, the call is sent without a Link header and nothing is
		// suspended.
		if ((txnInternalUrl == null) && (txnExternalUrl == null)) {
			 ClientHttpResponse response = execution.execute(request, body);
		     LOGGER.trace("filter execution response status :{}", response.getStatusCode());
		     return response;
		  	 
		}
		
    	// all rmids obtained from this microtx instance
		Set<String> rmids = new HashSet<String>();
		// A call to the user transaction's own URL, compared as a string with the request URI, is
		// neither suspended nor resumed. In that case rmids stays empty, so the finally loop does
		// nothing.
		boolean isTCSUri = userTransaction != null && userTransaction.getTxnUrl().equals(request.getURI().toString());
		if(!isTCSUri) {	
			rmids = microTxXaTxnStoreService.getAllRmids();
				// Each branch is ended with TMSUSPEND so it can be restarted with TMRESUME after
				// the call. An XAException is only logged, the other branches are still
				// suspended, and the call still goes out.
				for(String rmid: rmids) {
					final TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
					if (trmXaContext != null) {
						try {
							trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
							LOGGER.trace("rmid {} , XaResource(TMSUSPEND) for xid {} ", rmid, trmXaContext.trmXid.contextString());
						} catch(XAException e) {
							LOGGER.error(e.getLocalizedMessage());
						}
					}
				}
			}
		
		StringBuilder linkHeaderValue = new StringBuilder();
		
		microTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnInternalUrl, "https://otmm.oracle.com/xa-transaction/internal");
		microTxInterceptorService.buildLinkHeader(linkHeaderValue, null, txnExternalUrl, "https://otmm.oracle.com/xa-transaction/external");
	    request.getHeaders().add("Link", linkHeaderValue.toString());
		
		// A transaction id header that the caller has already set is kept.
		if (!request.getHeaders().containsKey("oracle-tmm-txn-id")) {
			request.getHeaders().add("oracle-tmm-txn-id", transactionID);
		}

		ClientHttpResponse response;
		try {
			// If execute throws, the finally block still resumes the branches and the IOException
			// then reaches the caller.
			response = execution.execute(request, body);    		  	 
		    LOGGER.trace("filter execution response status :{}", response.getStatusCode());
		} finally {
			if(!isTCSUri) {
				// Resumes the rmids suspended above, also when the call failed. A call that
				// skipped suspension skips this too.
				for(String rmid: rmids) {
					final TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
					if (trmXaContext != null) {
						try {
							trmXaContext.xaRes.start(trmXaContext.trmXid, XAResource.TMRESUME);
							LOGGER.trace("rmid {} , XaResource resumed for xid {} ", rmid, trmXaContext.trmXid.contextString());
						} catch(XAException e) {
							LOGGER.error(e.getLocalizedMessage());
						}
					}
				}
			}
		}
		
		return response;
	}
}
