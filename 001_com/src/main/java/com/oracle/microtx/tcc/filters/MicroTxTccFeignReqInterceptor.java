/*
 * Adds TCC headers to each outgoing Feign request: trace and authorization headers are propagated
 * only when the thread holds a TCC transaction, and the Link header names that transaction's URL.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.invoke.MethodHandles;

import oracle.tmm.tcc.TccCoordintorClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Feign Request interceptor for MicroTx Coordinator
 *
 */
@RequestScope
public class MicroTxTccFeignReqInterceptor implements RequestInterceptor {
	
	final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	@Autowired
	private MicroTxTccThreadLocalStorageService threadLocalStorageService;

    @Autowired
    SpringBootTransactionUtils            transactionUtils;

    @Autowired
    MicroTxTccInterceptorService    microTxInterceptorService;
    
	@Override
	public void apply(RequestTemplate request) {
		
    	transactionUtils.setTxIdToThreadLocal(request);
		TccCoordintorClient  tccTxn = threadLocalStorageService.getTCCTransaction();

		// Unlike the RestTemplate filter, no headers are propagated at all when there is no
		// transaction on the thread.
		if(tccTxn!=null) {
			// Propagate Tracing (or other) Headers if enabled
			if (MicroTxConfig.isPropagateTraceHeadersActive()) {
				microTxInterceptorService.propagateTraceHeaders(request);
			}

			// Propagate Authz Headers
			microTxInterceptorService.propagateAuthzHeaders(request);

			LOGGER.debug("TccRequestClientFilter with tcc transaction URL: {}", tccTxn.getTransactionUrl());
			StringBuilder linkHeaderValue = new StringBuilder();
			// The relation type tcc-transaction is what the receiving server interceptor looks for
			// when it parses the Link header.
			MicroTxTccInterceptorService.buildLinkHeader(linkHeaderValue, null, tccTxn.getTransactionUrl(), "https://otmm.oracle.com/tcc-transaction");

			request.header("Link", linkHeaderValue.toString());
		}
		// Set for every request, including those made without a transaction.
		request.header("Content-Type", "application/json");
	}


}
