package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import feign.InvocationContext;
import feign.Request;
import feign.Response;
import feign.ResponseInterceptor;

import java.lang.invoke.MethodHandles;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Feign Interceptor that captures and propagate responses.
 */

@RequestScope
public class MicroTxXaFeignResInterceptor implements ResponseInterceptor {
	
    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService; 
   
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	
    /**
     * Resumes every stored local branch with TMRESUME before proceeding, so the branches are
     * active again when the response is decoded and returned. Calls to the user transaction's own
     * URL are skipped, matching the request side. An XAException is only logged, the other
     * branches are still resumed, and the response still proceeds.
     */
    @Override
    public Object intercept(InvocationContext invocationContext,
        Chain chain) throws Exception {
	    
        LOGGER.info("executing MicroTxXaFeignResInterceptor");	
        Response response = invocationContext.response();
        Request request = response.request();
        
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
        boolean isTCSUri = userTransaction != null && userTransaction.getTxnUrl().equals(request.url());
		
            if(!isTCSUri) {
	        Set<String> rmids = microTxXaTxnStoreService.getAllRmids();
		for(String rmid: rmids) {
                    final TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext(rmid);
                    if (trmXaContext != null) {
                        try {
                            trmXaContext.xaRes.start(trmXaContext.trmXid, XAResource.TMRESUME);
                        } catch(XAException e) {
                            LOGGER.error(e.getLocalizedMessage());
                        }
                    }
                }
            }
        return invocationContext.proceed();
    }
}
