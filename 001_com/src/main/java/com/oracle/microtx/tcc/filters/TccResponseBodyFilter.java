/*
 * Adds the participants of the current TCC transaction to the response as a Link header just
 * before a controller's body is written, so the caller's client filter can register them. The body
 * itself is always returned unchanged.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import java.lang.invoke.MethodHandles;

import oracle.tmm.tcc.TccCoordintorClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class TccResponseBodyFilter<T> implements ResponseBodyAdvice<T> {

	final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	@Autowired
	private MicroTxTccThreadLocalStorageService threadLocalStorageService;
    
    @Autowired
    SpringBootTransactionUtils           transactionUtils;
    
    @Autowired
    MicroTxTccInterceptorService microTxTccInterceptorService;
    
	/**
	 * Returning true applies this advice to every controller response, whatever its return type or
	 * converter.
	 */
	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		return true;
	}

	@Override
	public T beforeBodyWrite(T body, MethodParameter returnType, MediaType selectedContentType,
			Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
		
    	transactionUtils.setTxIdToThreadLocal(request);
		// With no transaction on the thread nothing is added, as happens for requests to
		// controllers without the TCC annotation.
		TccCoordintorClient  tccTransaction = threadLocalStorageService.getTCCTransaction();
		if(tccTransaction==null) {
			return body;
		}
		// Built from the coordinator client that the server interceptor's preHandle stored on this
		// thread.
		String linkHeaderValue = microTxTccInterceptorService.buildTccParticipantsAsLinkHeader(tccTransaction);
		
		// No Link header is added when there is neither a participant nor a transaction URL to report.
		if(linkHeaderValue.length()>0) {
			response.getHeaders().add("Link", linkHeaderValue);
		}
		return body;
	}
}
