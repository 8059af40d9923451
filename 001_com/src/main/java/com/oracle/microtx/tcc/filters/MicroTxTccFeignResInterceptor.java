/*
 * Reads the participant Link headers of each Feign response and registers them on the current TCC
 * transaction before the response moves on to decoding.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import feign.InvocationContext;
import feign.Response;
import feign.ResponseInterceptor;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.tmm.tcc.TccCoordintorClient;
import oracle.tmm.tcc.vo.TccParticipant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Feign Response interceptor for MicroTx Coordinator.
 *
 */
@RequestScope
public class MicroTxTccFeignResInterceptor implements ResponseInterceptor {

	final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	@Autowired
	private MicroTxTccThreadLocalStorageService threadLocalStorageService;

    @Autowired
    SpringBootTransactionUtils            transactionUtils;
    
    @Autowired
    MicroTxTccInterceptorService    microTxInterceptorService;
    
	/**
	 * Records the participants reported by the callee, then passes the response on down the chain
	 * to be decoded.
	 */
	@Override
	public Object intercept(InvocationContext invocationContext, ResponseInterceptor.Chain chain) throws Exception {
		Response response = invocationContext.response();
		// Outside a TCC transaction, the response goes straight down the chain with no header
		// parsing.
		TccCoordintorClient  tccTxn = threadLocalStorageService.getTCCTransaction();
		if(tccTxn==null) {
			return chain.next(invocationContext);
		}
	 	LOGGER.debug("Tcc response with tcc transaction URL: {}", tccTxn.getTransactionUrl());

		Collection<String> linkHeaders = response.headers().get("Link");
		// The header collection is copied into a list, and an absent header becomes an empty list,
		// so getParticipantLinks, which throws on null, returns no links instead.
		List<String> linkHeaderCtxList  = linkHeaders != null ? new ArrayList<>(linkHeaders) : new ArrayList<>();
		LOGGER.debug("Tcc response  with tcc transaction URL: {}",linkHeaderCtxList);
	
		List<TccParticipantLinks> participantLinks = microTxInterceptorService.getParticipantLinks(linkHeaderCtxList);

		for(TccParticipantLinks link : participantLinks) {
			// Each link adds one TccParticipant holding the URI as a string and its time limit,
			// which is 0 when the header carried none.
			tccTxn.addTccParticipant(new TccParticipant(link.getParticipantUri().toString(), link.getTimelimit().longValue()));
		}
		
		// The chain is called only after the participants are added, so they are registered even
		// if decoding later fails.
		return chain.next(invocationContext);
	}

}
