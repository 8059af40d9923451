/*
 * Cleans up per-request transaction state after every Spring MVC handler, just before the response
 * body is written. It binds the request's transaction id to the thread, then closes idle XA and
 * non-XA connections and every held XA connection except PostgreSQL ones. For callback requests
 * from XACallbackResource it only clears the store. For other requests it closes the local
 * transaction context, ends each enlisted branch and closes that branch's context. Errors are
 * logged, and a branch-ending error turns the response into HTTP 500 with the message in its body.
 * The thread-local connection and the store are cleared on the non-callback path even when the
 * loop throws.
 */
package com.oracle.microtx.springboot.interceptor;

import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.springboot.callbacks.XACallbackResource;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class ResponseBodyFilter<T> implements ResponseBodyAdvice<T> {
  
  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;
  
  @Autowired
  SpringBootTransactionUtils transactionUtils;
  
  private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Returning true applies this advice to every controller method and every message converter, so
   * the cleanup below runs on all responses.
   */
  @Override
  public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
    return true;
  }

  @Override
  public T beforeBodyWrite(T body, MethodParameter returnType, MediaType selectedContentType,
      Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
      ServerHttpResponse response) {

    // Binds the transaction id read from the request to the current thread before any of the store
    // calls below run.
    transactionUtils.setTxIdToThreadLocal(request);
    MicroTxXaTxnStoreService.closeNonAciveXAConnection();
    
    try {
      // A failure here is only logged, so the XA cleanup below still runs.
      microTxXaTxnStoreService.closeNonAciveNonXAConnection();
    }catch (SQLException e) {
      LOGGER.error("Error closing the non transactional non xa connection{}", e.getMessage());
    }
    
    // Every XA connection held for this request is closed, but a PostgreSQL one, which stays open
    // with its branch's context for the callbacks; a failure on one is logged and the rest are still
    // closed.
    if(!microTxXaTxnStoreService.isXaConnectionEmpty()) {
      HashMap<String, XAConnection> connections = microTxXaTxnStoreService.getXaConnections();
      connections.forEach((rmid, connection) -> {
        try {
          TrmXAResource resource = TrmXAResourceManager.getXaTrmResource(rmid);
          // An rmid with no registered resource is treated as non-PostgreSQL, so its connection is
          // closed.
          if (connection != null && (resource == null || resource.trmXAResourceType != TrmXAResourceType.PostgreSQL)) {
            connection.close();
            LOGGER.trace("connection closed on rmid {} ", rmid);
          }
        } catch (SQLException ex) {
          LOGGER.error("error while closing connection.", ex);
        }
      });
    }
    
    // Callback requests skip branch ending and context closing: the store is cleared and the body
    // returned unchanged, and ThreadLocalXAConnection is not removed on this path.
    boolean isXAResourceCallbacks = returnType.getContainingClass() == XACallbackResource.class;
    if (isXAResourceCallbacks) {
      microTxXaTxnStoreService.clear();
      return body;
    }

    // The local (non-enlisted) transaction context is closed before the enlisted branches are
    // ended.
    TrmXaContext xaContext = microTxXaTxnStoreService.getLocalTransactionContext();
    if(xaContext != null) {
      xaContext.close();
    }
    
    try {
      for (String rmid : microTxXaTxnStoreService.getAllEnlistedRmids()) {
        TrmXid xid = this.microTxXaTxnStoreService.getEnlistedXid(rmid);
        TrmXAResource trmXAResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
        // When no enlisted xid is recorded, the xid held in the rmid's context is used instead; an
        // rmid with neither is skipped.
        if (xid == null && microTxXaTxnStoreService.getTrmXaContext(rmid) != null) {
          xid = microTxXaTxnStoreService.getTrmXaContext(rmid).trmXid;
        }
        if (xid == null) {
          continue;
        }
        try {
          LOGGER.trace("cleanup in response filter: {} with rmid: {}", xid, rmid);
          // Work an enlisted entity manager still holds is written before its branch ends.
          TrmXaContext enlisted = microTxXaTxnStoreService.getTrmXaContext(rmid);
          if (enlisted != null && enlisted.entityManager != null) {
            enlisted.entityManager.flush();
          }
          // Under the XA standard, a PostgreSQL branch is ended with TMSUCCESS, completing its
          // association. Other resources are ended with TMSUSPEND, which leaves the branch able to
          // be resumed later.
          if (trmXAResource != null && trmXAResource.trmXAResourceType == TrmXAResourceType.PostgreSQL) {
            microTxXaTxnStoreService.getTrmXaContext(rmid).xaRes.end(xid, XAResource.TMSUCCESS);
            LOGGER.trace("rmid {} , XaResource end(TMSUCCESS) for xid {} ", rmid, xid.contextString());
          } else if (microTxXaTxnStoreService.getTrmXaContext(rmid) != null) {
              microTxXaTxnStoreService.getTrmXaContext(rmid).xaRes.end(xid, XAResource.TMSUSPEND);
              LOGGER.trace("rmid {} , XaResource end(TMSUSPEND) for xid {} ", rmid, xid.contextString());
          }
        } catch (XAException e) {
          // An XA failure sets status 500 and appends the exception message and XA error code to
          // the body; the loop still goes on to the next rmid.
          response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);  
          String message = e.getMessage() + " " + e.errorCode;
          try {
              response.getBody().write(message.getBytes());
          } catch (Exception ioe) {
              LOGGER.error("ResponseBodyAdvice unable to write error message : {} error : {}", message, ioe.getMessage());
          }
          LOGGER.error("MicroTxXaServerInterceptor XAException Error Code : {} error : {} {}", e.errorCode,
              XAConstants.XAErrorCode.getErrorMessage(e.errorCode), ExceptionUtils.getExceptionMetadata(e));
        } catch (Exception e) {
            // Any other failure, including a flush error, also yields 500 with the exception
            // message written to the body.
            response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR); 
            try {
                response.getBody().write(e.getMessage().getBytes());
            } catch (Exception ioe) {
                LOGGER.error("ResponseBodyAdvice unable to write error message : {} error : {}", e.getMessage(), ioe.getMessage());
            }
            LOGGER.error("MicroTxXaServerInterceptor Exception: {}", ExceptionUtils.getExceptionMetadata(e));
        } finally {
          // Runs whether or not ending succeeded; PostgreSQL contexts stay open, matching the
          // connections left open above.
          TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid); 
          if (ctx != null && (trmXAResource == null || trmXAResource.trmXAResourceType != TrmXAResourceType.PostgreSQL)) {
            ctx.close();
            LOGGER.trace("XA CTX closed for XID {} ", xid);
          }
        }
      }
    } finally {
      // The outer finally clears the thread-local connection and the store even when an unexpected
      // exception escapes the loop.
      ThreadLocalXAConnection.remove();
      microTxXaTxnStoreService.clear();
    }

    LOGGER.trace("Response Body: {}", body);
    return body;
  }
}
