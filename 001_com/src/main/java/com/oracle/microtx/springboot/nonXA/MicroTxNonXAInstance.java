/*
 * Gives each request access to the application's optional "NonXA" bean. getTrmNonXAInstance hands
 * that bean to the shared MicroTxNonXAResource and returns it. enlistMicroTxNonXAResource sets the
 * static resource-manager id from config and turns on the LLR or LRC branch flag when configured;
 * it never turns them off. It then enlists the branch with both transaction URLs and the request
 * id. Any exception during enlistment, including a null URL, is logged and reported as false
 * rather than thrown.
 */
package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import oracle.tmm.jta.nonxa.NonXAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxNonXAInstance {

  @Autowired(required = false)
  @Qualifier("NonXA")
  private NonXAResource trmNonXAInstance;
  
  @Autowired
  MicroTxNonXAResourceManager microTxNonXAResourceManager;
  
  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;
  
  @Autowired
  MicroTxNonXAResource microTxNonXAResource;
  
  private static final Logger LOGGER =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public boolean isNonXAInstancePresent() {
    return trmNonXAInstance != null;
  }

  /**
   * Each call overwrites the resource on the injected MicroTxNonXAResource with this request's
   * bean, which may be null, before returning it.
   */
  public MicroTxNonXAResource getTrmNonXAInstance() {
    microTxNonXAResource.setNonXAResource(trmNonXAInstance);
    return microTxNonXAResource;
  }
  
  public boolean enlistMicroTxNonXAResource(URI intTxnUrl ,URI extTxnUrl) {
    MicroTxNonXAResourceManager.setResourceManagerId(MicroTxConfig.getResourceManagerId());
    if (MicroTxConfig.isXaLLRSupport()) {
      MicroTxNonXAResourceManager.setLLRBranch(true);
    }
    if (MicroTxConfig.isXaLRCSupport()) {
      MicroTxNonXAResourceManager.setLRCBranch(true);
    }
    try {
      microTxNonXAResourceManager.enlistNonXA(MicroTxNonXAResourceManager.getResourceManagerId(),
          intTxnUrl.toString(), extTxnUrl.toString(), microTxXaTxnStoreService.getRequestId());
    } catch (Exception e) {
      LOGGER.error("Failed to enlist NonXAResource  {}", e.getMessage());
      return false;
    }
    return true;
  }
}
