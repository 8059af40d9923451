package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.AbstractMicroTxInterceptor;
import com.oracle.microtx.common.HeaderPropagation;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import feign.RequestTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientRequest;

/**
 * Shared helper for the server and client interceptors. It records the inbound request's headers
 * so that outbound calls made while handling that request can copy trace, authorization and
 * transaction token headers from them.
 */
@Service
public class MicroTxInterceptorService extends AbstractMicroTxInterceptor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	@Autowired
	SpringBootTransactionUtils transactionUtils;
	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;
	@Autowired
	HeaderPropagation headerPropogation;
	
	@Override
	public Map<String, List<String>> getRequestHeaders(HttpServletRequest request) {
		// Maps each header name to every value it carries. A header sent twice, such as two Accept
		// lines, becomes one key with a two-element list.
		return Collections.list(request.getHeaderNames()).stream()
				.collect(Collectors.toMap(Function.identity(), h -> Collections.list(request.getHeaders(h))));
	}
	
	public Map<String, List<String>> getResponseHeaders(HttpServletResponse response) {
		return null;
	}
	
	public void logRequest(HttpServletRequest request) throws IOException {
		
		transactionUtils.setTxIdToThreadLocal(request);
		
		// Called at the start of each inbound request. The request id and headers stored here are
		// what every later propagate call copies from.
		microTxXaTxnStoreService.setRequestId(request.getHeader("x-request-id"));
		Map<String, List<String>> headersMap = getRequestHeaders(request);
		microTxXaTxnStoreService.setRequestHeaders(headersMap);
		String reqId = request.getHeader("x-request-id");
		// The start time is stored as a boxed Double. logResponse casts the attribute back to
		// Double, so changing this type breaks that cast.
		double timestamp = System.currentTimeMillis();
		request.setAttribute("oracle-tmm-req-start-time", timestamp);
        
		LOGGER.info("Received the request with timestamp: {}, reqId: {}", timestamp, reqId);
	}
	
	public void logResponse(HttpServletRequest request, HttpServletResponse response) {
		transactionUtils.setTxIdToThreadLocal(request);
		String reqId = request.getHeader("x-request-id");
		double timestamp = System.currentTimeMillis();
		// Example: a start of 1000.0 and an end of 1250.0 log a duration of 250.0 ms. With no
		// start attribute, as when logRequest did not run, the duration is logged as null.
		Object startObj = request.getAttribute("oracle-tmm-req-start-time");
        Double startTime = null;
        Double duration = null;
		if (startObj != null) {
			startTime = (Double)startObj;
			duration = timestamp - startTime;
		}
		LOGGER.info("MicroTxInterceptorService response  with duration: {}, reqId: {}", duration, reqId);
	}
	
	public String getGtridFromTransactionLink(String transactionLink) {
		// Returns the text after the last slash, so "a/b/abc" gives "abc". A link with no slash is
		// returned whole, because lastIndexOf gives -1, and null stays null.
		return (transactionLink == null) ? transactionLink : transactionLink.substring(transactionLink.lastIndexOf('/')+1);
	}
	
	
	/**
	 * Propagate the trace headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateTraceHeaders(HttpRequest request) {
		// Each propagate overload acts only on a non-null target and copies from the headers
		// stored by logRequest.
		if (request != null) {
			headerPropogation.propagateTraceHeaders(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the authorization headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateAuthzHeaders(HttpRequest request) {
		if (request != null) {
			headerPropogation.propagateAuthzHeaders(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the transaction token headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateTransactionTokenHeaders(HttpRequest request) {
		if (request != null) {
			headerPropogation.propagateMicroTxTransactionTokenHeader(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the trace headers.
	 *
	 * @param request the traceable HTTP request
	 * @param requestBuilder the builder receiving the headers
	 */
	public void propagateTraceHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
		// In the WebClient overloads the builder is what gets checked, since the headers are
		// written to it rather than to the request.
		if (requestBuilder != null) {
			headerPropogation.propagateTraceHeaders(request,requestBuilder, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the authorization headers.
	 *
	 * @param request the traceable HTTP request
	 * @param requestBuilder the builder receiving the headers
	 */
	public void propagateAuthzHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
		if (requestBuilder != null) {
			headerPropogation.propagateAuthzHeaders(request,requestBuilder, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the transaction token header.
	 *
	 * @param request the traceable HTTP request
	 * @param requestBuilder the builder receiving the headers
	 */
	public void propagateTransactionTokenHeader(ClientRequest request, ClientRequest.Builder requestBuilder) {
		if (requestBuilder != null) {
			headerPropogation.propagateMicroTxTransactionTokenHeader(request,requestBuilder, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the trace headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateTraceHeaders(RequestTemplate request) {
		if (request != null) {
			headerPropogation.propagateTraceHeaders(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the authorization headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateAuthzHeaders(RequestTemplate request) {
		if (request != null) {
			headerPropogation.propagateAuthzHeaders(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Propagate the transaction token headers.
	 *
	 * @param request the traceable HTTP request
	 */
	public void propagateTransactionTokenHeaders(RequestTemplate request) {
		if (request != null) {
			headerPropogation.propagateMicroTxTransactionTokenHeader(request, microTxXaTxnStoreService.getRequestHeaders());
		}
	}
	
	/**
	 * Set transactionTokenHeader
	 * 
	 * @param txnTokenHeader the transaction token header values
	 */
	public void setTransactionTokenHeader(List<String> txnTokenHeader) {
		// A null list is ignored. Otherwise the token goes into the stored header map, so later
		// propagateTransactionTokenHeaders calls send it, and the map is written back to the
		// store.
		if (txnTokenHeader != null) {
			Map<String, List<String>> headersMap = microTxXaTxnStoreService.getRequestHeaders();
			headersMap.put("oracle-tmm-tx-token", txnTokenHeader);
			microTxXaTxnStoreService.setRequestHeaders(headersMap);
		}
	}
}
