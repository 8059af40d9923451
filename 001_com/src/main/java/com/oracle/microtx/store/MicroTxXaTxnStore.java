/*
 * Declares the per-request transaction state that a participant keeps: user transactions, and XA
 * connections and TrmXaContext objects per resource manager id. It also holds enlisted xids,
 * internal and external URIs, request headers, the non-XA context and a transaction id used for
 * logging. In the shown implementation, the context and enlisted-xid methods that take no rmid key
 * on MicroTxConfig.resourceManagerId. The rmid overloads address one resource manager out of
 * several.
 */
package com.oracle.microtx.store;

import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;

public interface MicroTxXaTxnStore {
    /**
     * These are map keys for the implementation's per-thread maps. LOCAL_TRANSACTION_KEY is used
     * both for the local user transaction and for the local transaction's rmid.
     */
    String INTERNAL_URI_KEY = "internal_uri";
    String EXTERNAL_URI_KEY = "external_uri";
    String REQUEST_ID_KEY = "request_id";
    String INITIATOR_AS_PARTICIPANT_KEY = "is_initiator_as_participant";
    String LOCAL_TRANSACTION_KEY = "local_transaction";
    String GTRID_KEY = "gtrid";

    Boolean isPromotable();

    void setIsPromotable(Boolean isPromotable);

    <T extends MicroTxUserTransaction> void setUserTransaction(T microTxUserTransaction);

    <T extends MicroTxUserTransaction> void setLocalUserTransaction(T microTxUserTransaction);

    <T extends MicroTxUserTransaction> T getUserTransaction();

    <T extends MicroTxUserTransaction> T getLocalUserTransaction();

    void removeLocalUserTransaction();

    void removeUserTransaction();

    void setXaConnection(final XAConnection xaConnection);

    XAConnection getXaConnection();

    void setXaConnection(String rmid, final XAConnection xaConnection);

    XAConnection getXaConnection(String rmid);

    boolean isXaConnectionEmpty();

    HashMap<String, XAConnection> getXaConnections();

    void setInternalURI(final String internalURI);

    void setExternalURI(final String externalUri);

    String getInternalURI();

    String getExternalURI();

    String getRequestId();

    void setRequestId(final String requestId);

    boolean isInitiatorAsParticipant();

    /**
     * This takes no argument, so the flag can only be turned on. In the implementation only
     * clear() turns it off again.
     */
    void setIsInitiatorAsParticipant();

    String getGlobalTransactionId();

    void setGlobalTransactionId(final String globalTransactionId);

    void setTrmXaContext(final TrmXaContext trmXaContext);

    TrmXaContext getTrmXaContext();

    Set<String> getAllRmids();

    void setTrmXaContext(String rmid, final TrmXaContext trmXaContext);

    TrmXaContext getTrmXaContext(String rmid);

    void setLocalTransactionRmid(final String localTransactionRmid);

    boolean isLocalTransactionPresent();

    void setIsLocalTransactionAvailable(Boolean localTransactionAvailable);

    Boolean getIsLocalTransactionAvailable();

    String getLocalTransactionRmid();

    /**
     * The context is looked up under the rmid stored by setLocalTransactionRmid, so that must be
     * called first.
     */
    TrmXaContext getLocalTransactionContext();

    void setLocalTransactionContext(final TrmXaContext trmXaContext);

    boolean containsThreadLocalXaContext(String rmid);

    void removeTrmXaContext();

    void setEnlistedXid(final TrmXid trmXid);

    TrmXid getEnlistedXid();

    TrmXid getEnlistedXid(final String rmId);

    void setEnlistedXid(String rmid, final TrmXid trmXid);

    Set<String> getAllEnlistedRmids();

    void setRequestHeaders(final Map<String, List<String>> headers);

    Map<String, List<String>> getRequestHeaders();

    void setNonXaContext(final TrmNonXAContext nonXaContext);

    TrmNonXAContext getNonXaContext();

    String getDefaultRmid();

    /**
     * This id is separate from the global transaction id. The implementation also copies it into
     * the logging MDC.
     */
    void setTransactionId(final String transactionId);

    String getTransactionId();

    void removeTransactionId();

    /**
     * Resets all per-thread state so that a reused thread starts without leftovers from the
     * previous request.
     */
    void clear();
}
