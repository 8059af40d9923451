package com.oracle.microtx.springboot.nonXA;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.NonXAResource;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.nonxa.internal.TrmNonXAInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Non-XA branch that delegates to an application NonXAResource. Resources are kept in a static map
 * by global transaction id, so commit and rollback reach the resource that began the transaction.
 */
@Service
public class MicroTxNonXAResource implements TrmNonXAInstance {

  private NonXAResource nonXAResource;
  
  @Autowired
  MicroTxXaTxnStoreService microTxXaTxnStoreService;
  
  private static Map<String, NonXAResource> nonXAResourcesMap = new ConcurrentHashMap<String, NonXAResource>();
  private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public void setNonXAResource(NonXAResource nonXAResource) {
    this.nonXAResource = nonXAResource;
  }

  /**
   * Receives the application's NonXA bean, when there is one; its branch goes by the configured rmid
   * from the start, so that recover finds it before the first enlistment.
   */
  @Autowired(required = false)
  void receiveNonXAResource(@Qualifier("NonXA") NonXAResource nonXAResource) {
    setNonXAResource(nonXAResource);
    MicroTxNonXAResourceManager.setResourceManagerId(MicroTxConfig.getResourceManagerId());
  }

  public boolean isNonXaResourcePresent() {
    return this.nonXAResource != null;
  }

  @Override
  public void init(TrmXid xid, String requestId) throws NonXAException {
    // Any failure, including a missing resource, is logged and thrown as NonXAException, so the
    // enlistment fails; in that case no context is stored.
    try {
      if (nonXAResource == null) {
        throw new NonXAException("Error getting NonXaResource instance");
      } else {
        nonXAResource.begin(xid);
        nonXAResourcesMap.put(new String(xid.getGlobalTransactionId()), nonXAResource);
        TrmNonXAContext context = new TrmNonXAContext(xid, this.nonXAResource);
        microTxXaTxnStoreService.setNonXaContext(context);
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new NonXAException(e.getMessage());
    }
  }

  @Override
  public void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException {
    LOGGER.info("Commit NonXa transaction with xid: "+ xid.contextString());
    // Throws NonXAException when init did not register a resource for this global transaction id.
    NonXAResource nonXAResource = getInstance(xid);
    nonXAResource.commit(xid, commitRecord);
  }


  @Override
  public void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException {
    LOGGER.info("Rollback NonXa transaction with xid: {}",xid.contextString());
    NonXAResource nonXAResource = getInstance(xid);
    nonXAResource.rollback(xid);
  }

  @Override
  public String[] recover(TrmXid xid) throws NonXAException {
    LOGGER.info("Recover NonXa transactions");
    // Recovery uses the application's NonXA bean (or the resource last set through setNonXAResource),
    // not the map. Each record is decoded with the platform charset, and null is returned when there
    // are none.
    List<byte[]> commitRecordList = nonXAResource.recover();
    if (commitRecordList != null && commitRecordList.size() > 0) {
      String[] commitRecords = new String[commitRecordList.size()];
      for (int i = 0; i < commitRecordList.size(); i++) {
        commitRecords[i] = new String(commitRecordList.get(i));
      }
      return commitRecords;
    } else {
      return null;
    }
  }

  @Override
  public void remove(TrmXid xid) throws NonXAException {
    // Only drops the map entry; the resource itself is not notified.
    nonXAResourcesMap.remove(new String(xid.getGlobalTransactionId()));
  }

  private NonXAResource getInstance(Xid xid) throws NonXAException {
    if (!nonXAResourcesMap.containsKey(new String(xid.getGlobalTransactionId()))) {
      throw new NonXAException("NonXaResource instance not found for the given XID:" + xid);
    }
    return nonXAResourcesMap.get(new String(xid.getGlobalTransactionId()));
  }

}
