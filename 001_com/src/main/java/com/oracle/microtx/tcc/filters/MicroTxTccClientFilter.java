/*
 * Intercepts RestTemplate calls to carry the current TCC transaction downstream and collect the
 * participants the callee reports back. Before sending, it adds trace headers when enabled,
 * authorization headers, a JSON Content-Type, and a Link header with the transaction URL if the
 * thread holds a TccCoordintorClient. After the response, it turns each participant Link into a
 * TccParticipant on that same client.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;

import oracle.tmm.tcc.TccCoordintorClient;
import oracle.tmm.tcc.vo.TccParticipant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * This filter class is responsible for propogating the tcc context details to downstream.
 */
@Component
@RequestScope
public class MicroTxTccClientFilter implements ClientHttpRequestInterceptor {

	final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	@Autowired
	private MicroTxTccThreadLocalStorageService threadLocalStorageService;

    @Autowired
    SpringBootTransactionUtils            transactionUtils;
    
    @Autowired
    MicroTxTccInterceptorService microTxInterceptorService;
    
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body,
			ClientHttpRequestExecution execution) throws IOException {
    	
    	transactionUtils.setTxIdToThreadLocal(request);
		// A null transaction means the call is made outside any TCC transaction; headers are still
		// propagated, but no Link header is sent and the response is returned untouched.
		TccCoordintorClient  tccTxn = threadLocalStorageService.getTCCTransaction();
		
	       // Propagate Tracing (or other) Headers if enabled
	       if(MicroTxConfig.isPropagateTraceHeadersActive()) {
	           microTxInterceptorService.propagateTraceHeaders(request);
		   }

	       // Propagate Authz Headers
	       microTxInterceptorService.propagateAuthzHeaders(request);

		if(tccTxn!=null) {
			LOGGER.debug("TccRequestClientFilter with tcc transaction URL: {}", tccTxn.getTransactionUrl());
			StringBuilder linkHeaderValue = new StringBuilder();
			MicroTxTccInterceptorService.buildLinkHeader(linkHeaderValue, null, tccTxn.getTransactionUrl(), "https://otmm.oracle.com/tcc-transaction");
			request.getHeaders().add("Link", linkHeaderValue.toString());
		}
		// Content-Type is set on every request, with or without a transaction.
		request.getHeaders().add("Content-Type", "application/json");
		
        // The request is executed before any participant handling, so a failure here propagates as
        // an IOException and no participants are recorded.
        ClientHttpResponse response = execution.execute(request, body);
        
        LOGGER.trace("filter execution response status :{}", response.getStatusCode());
		if(tccTxn==null) {
			return response;
		}
	 	LOGGER.debug("Tcc response with tcc transaction URL: {}", tccTxn.getTransactionUrl());

		// A response without Link headers yields an empty list, because getParticipantLinks throws
		// on null.
		List<String> linkHeaderCtxList  = response.getHeaders().get("Link");
		if(linkHeaderCtxList!=null) {
			LOGGER.debug("Tcc response  with tcc transaction URL: {}",linkHeaderCtxList);
		} else linkHeaderCtxList = Collections.emptyList();
	
		List<TccParticipantLinks> participantLinks = microTxInterceptorService.getParticipantLinks(linkHeaderCtxList);

		// Example: an entry with a participant URI and timeLimit="30" adds one participant with
		// that URI string and limit 30.
		for(TccParticipantLinks link : participantLinks) {
			tccTxn.addTccParticipant(new TccParticipant(link.getParticipantUri().toString(), link.getTimelimit().longValue()));
		}
		
		return response;
	}

}
