/*
 * Reads the transaction context from each incoming request before its handler runs and clears the
 * stored transaction id after completion. preHandle logs the request, takes the internal and
 * external transaction URLs from the Link header, stores them, and derives the gtrid from the last
 * path segment, preferring the internal URL. For requests that carry such a URL and are not
 * handled by XACallbackResource, the non-XA resource is enlisted when one is present. The client
 * and Feign interceptors later read these stored URIs when they forward calls.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.callbacks.XACallbackResource;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAInstance;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class MicroTxXaServerInterceptor implements HandlerInterceptor {
	
	@Autowired
	MicroTxInterceptorService microTxInterceptorService;
	
	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;
	
	@Autowired
	MicroTxNonXAInstance microTxNonXAInstance;
	
	@Autowired
	SpringBootTransactionUtils transactionUtils;
	
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {//NOSONAR
		
		microTxInterceptorService.logRequest(request);
		
		URI intTxnUrl =  transactionUtils.parseLinkHeaderRelUri(request.getHeader("Link"), "https://otmm.oracle.com/xa-transaction/internal");
		URI extTxnUrl =  transactionUtils.parseLinkHeaderRelUri(request.getHeader("Link"), "https://otmm.oracle.com/xa-transaction/external");
		String gtrid = null;
				
		if (intTxnUrl != null) {
			microTxXaTxnStoreService.setInternalURI(intTxnUrl.toString());
			// For example, an internal URL ending in /transactions/g7 yields gtrid g7. An empty
			// result, from a URL ending in '/', falls back to the external URL below.
			gtrid =	intTxnUrl.toString().substring(intTxnUrl.toString().lastIndexOf("/") + 1);
		}
		
		if (extTxnUrl != null) {
			microTxXaTxnStoreService.setExternalURI(extTxnUrl.toString());
			if (gtrid == null || gtrid.isEmpty()) {
				gtrid =	extTxnUrl.toString().substring(extTxnUrl.toString().lastIndexOf("/") + 1);
			}
		}
		
		// The String overload is given the gtrid parsed from Link, after logRequest has already
		// called the request overload.
		if (gtrid != null) {
			microTxXaTxnStoreService.setGlobalTransactionId(gtrid);
			transactionUtils.setTxIdToThreadLocal(gtrid);
		}
		
		// Without any transaction URL there is nothing to enlist, so the handler simply runs.
		if (intTxnUrl == null && extTxnUrl == null) {
			return true;
		}
		
		// The coordinator's callbacks enlist nothing.
		if (handler instanceof HandlerMethod handlerMethod && handlerMethod.getBeanType() == XACallbackResource.class) {
			return true;
		}

      // A failed enlistment is only logged; preHandle still returns true, so the handler runs
      // anyway.
      if(microTxNonXAInstance.isNonXAInstancePresent()) {
    	  if(microTxNonXAInstance.enlistMicroTxNonXAResource(intTxnUrl, extTxnUrl)) {
			 LOGGER.info("NonXA instance enlisted");
          }else{
		    LOGGER.error("Unable to enlistNonXa");
		  }
     }
      
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		
		microTxInterceptorService.logResponse(request, response);
		LOGGER.info("MicroTxXaServerInterceptor Response Status :"+response.getStatus());
		
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception)
			throws Exception {
		
		transactionUtils.setTxIdToThreadLocal(request);
		LOGGER.debug("Request and Response are completed");
		
       	// Remove the threadlocal variable
		microTxXaTxnStoreService.removeTransactionId();
	}

}
