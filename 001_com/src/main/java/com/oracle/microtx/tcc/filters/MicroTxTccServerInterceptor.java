/*
 * Sets up TCC state for incoming requests to controllers annotated with TCC and clears it when the
 * request completes. preHandle stores the incoming headers and reads any transaction URL from the
 * Link header. It converts the annotation's time limit to milliseconds, then stores
 * TransactionDetails and the coordinator client service in thread-local storage, where the client
 * filters and the response body advice find them. afterCompletion removes that state.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.MicroTxTccCoordinatorClientService;
import com.oracle.microtx.tcc.annotation.TCC;
import com.oracle.microtx.tcc.pojo.TransactionDetails;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * This class defines an interceptor that intercepts the incoming request. It intercepts the request
 * based on the annotation defined on the REST controller class
 *
 */

@Component
@TCC
public class MicroTxTccServerInterceptor implements HandlerInterceptor {

    final static Logger             LOGGER = LoggerFactory
            .getLogger(MethodHandles.lookup().lookupClass());

    @Autowired
    private MicroTxTccThreadLocalStorageService         threadLocalStorageService;

    @Autowired
    SpringBootTransactionUtils      transactionUtils;

    @Autowired
    MicroTxTccInterceptorService    microTxTccInterceptorService;
    
    @Autowired
    MicroTxTccCoordinatorClientService microTxTccCoordinatorClientService;

    @Override
    public boolean preHandle(HttpServletRequest request,
            HttpServletResponse response, Object handler) throws Exception {

        transactionUtils.setTxIdToThreadLocal(request);
        // Headers are stored before the annotation check, so every request passing through this
        // interceptor records them, annotated or not.
        microTxTccInterceptorService.logRequest(request);

        // A null result is handled in startTccTransaction by using the overload without a URL.
        URI tccTransactionUrl = transactionUtils
                .parseLinkHeaderRelUri(
                        request.getHeader("Link"),
                        "https://otmm.oracle.com/tcc-transaction");

        TCC tcc = null;
        // Only the annotation on the controller's class is consulted; handlers that are not
        // HandlerMethods, such as static resources, skip TCC setup.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            Class<?> controllerClass = handlerMethod.getBeanType();
            if (controllerClass.isAnnotationPresent(TCC.class)) {
                tcc = controllerClass.getAnnotation(TCC.class);
            }

        }

        // unless required annotations are present, allow spring to handle
        // further processing
        if (tcc == null)
            return true;

        long timeInMilliSeconds = 0;

        // Example: timeLimit 30 with the default SECONDS unit gives 30000 ms, while the default
        // limit of 0 stays 0 without calling Duration.
        if (tcc.timeLimit() != 0) {
            timeInMilliSeconds = Duration
                    .of(tcc.timeLimit(),
                            tcc.timeUnit())
                    .toMillis();
        } else
            timeInMilliSeconds = tcc.timeLimit();

        // Failures inside startTccTransaction are logged and swallowed, so preHandle continues
        // even if no TransactionDetails was stored.
        startTccTransaction(tccTransactionUrl, timeInMilliSeconds);
        // Returning false tells Spring the handler must not run for this request.
        if (microTxTccCoordinatorClientService == null) {
            LOGGER.error("Unable to start TccTransaction");
            return false;
        }

        // stores the tccTransaction object into the ThreadLocal memory
        threadLocalStorageService.setTCCTransaction(microTxTccCoordinatorClientService);

        return true;
    }

    /**
     * Passes the incoming transaction URL together with the limit when one was sent, otherwise
     * only the limit, and stores the resulting TransactionDetails for the WebClient filter to
     * read.
     */
    private void startTccTransaction(URI transactionUrl, long timeLimit) {
        TransactionDetails transactionDetails = new TransactionDetails();
        try {
            if(transactionUrl != null) {
                transactionDetails.setTransactionDetails(transactionUrl, timeLimit);
            } else {
                transactionDetails.setTransactionDetails(timeLimit);
            }
            // stores the transaction details into the ThreadLocal memory
            threadLocalStorageService.setTCCTransactionDetails(transactionDetails);
        } catch (Exception e) {
            LOGGER.error("Exception occurred while initializing TCC transaction: {}", e);
        }
        
    }

    /**
     * Clears thread-local state after each request, whether or not its handler threw, so a pooled
     * thread does not carry it into the next request. The transaction id is removed even if
     * clearing fails.
     */
    @Override
    public void afterCompletion(HttpServletRequest request,
            HttpServletResponse response, Object handler,
            Exception ex) throws Exception {

        try {
            // The check only gates debug logging; remove runs either way.
            if (threadLocalStorageService.getTCCTransaction() != null) {
                LOGGER.debug("cleanup tcc context data in resp filter");
                LOGGER.debug("TccTransactionResponseFilter Response Status : {}",
                        response.getStatus());
            }
            threadLocalStorageService.remove();


        } catch (Exception e) {
            LOGGER.error("Exception occurred while closing tcc response context: {}", e);
        }
        finally {
        	threadLocalStorageService.removeTransactionId();
        }

    }

}
