/*
 * Implements the store with static ThreadLocal fields, so state belongs to the current thread
 * rather than to the request-scoped bean instance. The static methods ending in S reach the same
 * data without needing a bean. Most state is keyed by rmid inside per-thread HashMaps, while XA
 * connections are delegated to ThreadLocalXAConnection. Values stay on a thread until they are
 * removed, so clear() must run at the end of a request for a pooled thread to start empty.
 * removeTrmXaContext and removeTransactionId reset only parts of that state.
 */
package com.oracle.microtx.store;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;

import org.slf4j.MDC;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxXaTxnStoreService implements MicroTxXaTxnStore {

    /**
     * Holds the global user transaction under the key "default" and the local one under
     * LOCAL_TRANSACTION_KEY. Each thread gets a fresh empty map on first access.
     */
    private static ThreadLocal<HashMap<String, MicroTxUserTransaction>> threadLocalUserTransaction = ThreadLocal.withInitial(() -> new HashMap<>());
    private static ThreadLocal<Boolean> isPromotable = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Override
    public Boolean isPromotable() {
        return isPromotable.get();
    }

    /**
     * Static twin of isPromotable for callers without the bean. It reads the same ThreadLocal.
     */
    public static Boolean isPromotableS() {
        return isPromotable.get();
    }

    @Override
    public void setIsPromotable(final Boolean isPromotableValue) {
        isPromotable.set(isPromotableValue);
    }

    @Override
    public void setUserTransaction(final MicroTxUserTransaction userTransaction) {
        threadLocalUserTransaction.get().put("default", userTransaction);
    }

    @Override
    public void setLocalUserTransaction(final MicroTxUserTransaction userTransaction) {
        threadLocalUserTransaction.get().put(LOCAL_TRANSACTION_KEY, userTransaction);
    }

    public static void setLocalUserTransactionS(final MicroTxUserTransaction userTransaction) {
        threadLocalUserTransaction.get().put(LOCAL_TRANSACTION_KEY, userTransaction);
    }

    @Override
    public MicroTxUserTransaction getUserTransaction() {
        if (threadLocalUserTransaction.get().containsKey("default"))
            return threadLocalUserTransaction.get().get("default");
        return null;
    }

    @Override
    public MicroTxUserTransaction getLocalUserTransaction() {
        if (threadLocalUserTransaction.get().containsKey(LOCAL_TRANSACTION_KEY))
            return threadLocalUserTransaction.get().get(LOCAL_TRANSACTION_KEY);
        return null;
    }

    @Override
    public void removeLocalUserTransaction() {
        if (threadLocalUserTransaction.get().containsKey(LOCAL_TRANSACTION_KEY))
            threadLocalUserTransaction.get().remove(LOCAL_TRANSACTION_KEY);
    }

    @Override
    public void removeUserTransaction() {
        // Drops the whole map, so the local user transaction is gone too.
        // removeLocalUserTransaction removes only that entry.
        threadLocalUserTransaction.remove();
    }

    @Override
    public void setXaConnection(final XAConnection xaConnection) {
        // Connections live in ThreadLocalXAConnection rather than in this class, and clear()
        // resets them through ThreadLocalXAConnection.remove().
        ThreadLocalXAConnection.set(xaConnection);
    }

    @Override
    public XAConnection getXaConnection() {
        return ThreadLocalXAConnection.get();
    }

    @Override
    public void setXaConnection(String rmid, final XAConnection xaConnection) {
        ThreadLocalXAConnection.set(rmid, xaConnection);
    }

    @Override
    public XAConnection getXaConnection(String rmid) {
        return ThreadLocalXAConnection.get(rmid);
    }

    @Override
    public boolean isXaConnectionEmpty() {
        return ThreadLocalXAConnection.isEmpty();
    }

    @Override
    public HashMap<String, XAConnection> getXaConnections() {
        return ThreadLocalXAConnection.getXaConnections();
    }

    // Internal and external URIs, request id and initiator flag
    private static ThreadLocal<HashMap<String, String>> threadLocalUrl = ThreadLocal.withInitial(() -> new HashMap<>());

    @Override
    public void setInternalURI(final String internalURI) {
        threadLocalUrl.get().put(INTERNAL_URI_KEY, internalURI);
    }

    @Override
    public void setExternalURI(final String externalUri) {
        threadLocalUrl.get().put(EXTERNAL_URI_KEY, externalUri);
    }

    @Override
    public String getInternalURI() {
        return threadLocalUrl.get().get(INTERNAL_URI_KEY);
    }

    @Override
    public String getExternalURI() {
        return threadLocalUrl.get().get(EXTERNAL_URI_KEY);
    }

    @Override
    public String getRequestId() {
        return threadLocalUrl.get().get(REQUEST_ID_KEY);
    }

    @Override
    public void setRequestId(final String requestId) {
        threadLocalUrl.get().put(REQUEST_ID_KEY, requestId);
    }

    @Override
    public boolean isInitiatorAsParticipant() {
        String value = threadLocalUrl.get().get(INITIATOR_AS_PARTICIPANT_KEY);
        // The flag is stored as the string "true" in the same map as the URIs. A missing entry
        // reads as false.
        if (value != null && value.equals("true"))
            return true;
        return false;
    }

    @Override
    public void setIsInitiatorAsParticipant() {
        threadLocalUrl.get().put(INITIATOR_AS_PARTICIPANT_KEY, "true");
    }


    // TrmXaContext per rmid
    private static ThreadLocal<HashMap<String, TrmXaContext>> trmXaContextThreadLocal = ThreadLocal.withInitial(() -> new HashMap<>());
    /**
     * Holds contexts kept apart from the active ones, keyed by rmid or "default".
     * closeNonAciveXAConnection closes them but leaves them in the map until clear().
     */
    private static ThreadLocal<HashMap<String, TrmXaContext>> trmNonActiveXaContextThreadLocal = ThreadLocal.withInitial(() -> new HashMap<>());
    /**
     * Starts as null, which IsNonActiveNonXaConnectionEmpty treats as having no connection.
     */
    private static ThreadLocal<Connection> nonActiveTrmNonXAConnection = ThreadLocal.withInitial(() -> null);
    private static ThreadLocal<HashMap<String, String>> transactionDetails = ThreadLocal.withInitial(() -> new HashMap<>());
    private static ThreadLocal<HashMap<String, String>> localTransactionDetails = ThreadLocal.withInitial(() -> new HashMap<>());
    /**
     * Starts as TRUE on each new thread. clear() sets it to FALSE instead of removing it, because
     * remove would bring back this TRUE initial value.
     */
    private static ThreadLocal<Boolean> isLocalTransactionAvailable = ThreadLocal.withInitial(() -> Boolean.TRUE);


    @Override
    public String getGlobalTransactionId() {
        return transactionDetails.get().get(GTRID_KEY);
    }

    @Override
    public void setGlobalTransactionId(final String gtrid) {
        transactionDetails.get().put(GTRID_KEY, gtrid);
    }

    // TrmXaContext for the configured resource manager id
    @Override
    public void setTrmXaContext(final TrmXaContext value) {
        // The key is MicroTxConfig.resourceManagerId as read at call time. getTrmXaContext reads
        // the same field, so the pair only meets while that field keeps its value.
        trmXaContextThreadLocal.get().put(MicroTxConfig.resourceManagerId, value);
    }

    @Override
    public TrmXaContext getTrmXaContext() {
        return trmXaContextThreadLocal.get().get(MicroTxConfig.resourceManagerId);
    }

    public void setNonActiveNonXaConnection(Connection connection) {
        nonActiveTrmNonXAConnection.set(connection);
    }

    public Connection getNonActiveNonXaConnection() {
        return nonActiveTrmNonXAConnection.get();
    }

    public boolean IsNonActiveNonXaConnectionEmpty() {
        return nonActiveTrmNonXAConnection.get() == null;
    }

    /**
     * Closes the connection but keeps it in the ThreadLocal, so IsNonActiveNonXaConnectionEmpty
     * stays false until clear(). A SQLException from close propagates to the caller.
     */
    public void closeNonAciveNonXAConnection() throws SQLException {
        if (!IsNonActiveNonXaConnectionEmpty())
            nonActiveTrmNonXAConnection.get().close();
    }

    /**
     * The no-rmid overloads use the literal key "default", not getDefaultRmid(). They therefore
     * match the rmid overloads only when the rmid passed is "default".
     */
    public static void setNonActiveXaContext(final TrmXaContext value) {
        trmNonActiveXaContextThreadLocal.get().put("default", value);
    }

    public static TrmXaContext getNonActiveXaContext() {
        return trmNonActiveXaContextThreadLocal.get().get("default");
    }

    public static void setNonActiveXaContext(String rmid, final TrmXaContext value) {
        trmNonActiveXaContextThreadLocal.get().put(rmid, value);
    }

    public static boolean  IsNonActiveXaContextEmpty() {
        return trmNonActiveXaContextThreadLocal.get().isEmpty();
    }

    public static TrmXaContext getNonActiveXaContext(String rmid) {
        return trmNonActiveXaContextThreadLocal.get().get(rmid);
    }

    /**
     * Calls close on every stored context in map order. If one close throws an unchecked
     * exception, the loop stops there.
     */
    public static void closeNonAciveXAConnection() {
        if (!trmNonActiveXaContextThreadLocal.get().isEmpty()) {
                trmNonActiveXaContextThreadLocal.get().forEach((rmid, trmXaContext) -> trmXaContext.close());
        }
    }

    @Override
    public Set<String> getAllRmids() {
        // Returns the HashMap's live key view, so later puts or removes on this thread show up in
        // it.
        return trmXaContextThreadLocal.get().keySet();
    }

    @Override
    public void setTrmXaContext(String rmid, final TrmXaContext value) {
        trmXaContextThreadLocal.get().put(rmid, value);
    }

    @Override
    public TrmXaContext getTrmXaContext(String rmid) {
        return trmXaContextThreadLocal.get().get(rmid);
    }

    public static TrmXaContext getTrmXaContextS(String rmid) {
        return trmXaContextThreadLocal.get().get(rmid);
    }

    @Override
    public void setLocalTransactionRmid(final String rmid) {
        localTransactionDetails.get().put(LOCAL_TRANSACTION_KEY, rmid);
    }

    public static void setLocalTransactionRmidS(final String rmid) {
        localTransactionDetails.get().put(LOCAL_TRANSACTION_KEY, rmid);
    }

    @Override
    public boolean isLocalTransactionPresent() {
        return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY) != null;
    }

    @Override
    public void setIsLocalTransactionAvailable(Boolean localTransactionAvailablity) {
        isLocalTransactionAvailable.set(localTransactionAvailablity);
    }

    @Override
    public Boolean getIsLocalTransactionAvailable() {
        return isLocalTransactionAvailable.get();
    }

    @Override
    public String getLocalTransactionRmid() {
        return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY);
    }

    @Override
    public TrmXaContext getLocalTransactionContext() {
        // If no local rmid was set, the key is null, which HashMap accepts. The result is then
        // null unless something was stored under that null key.
        return trmXaContextThreadLocal.get().get(getLocalTransactionRmid());
    }

    @Override
    public void setLocalTransactionContext(final TrmXaContext ctx) {
        // Call setLocalTransactionRmid first, or the context is stored under a null key.
        trmXaContextThreadLocal.get().put(getLocalTransactionRmid(), ctx);
    }

    public static void setLocalTransactionContextS(final TrmXaContext ctx) {
        trmXaContextThreadLocal.get().put(getLocalTransactionRmidS(), ctx);
    }

    @Override
    public boolean containsThreadLocalXaContext(String rmid) {
        return trmXaContextThreadLocal.get().containsKey(rmid);
    }

    @Override
    public void removeTrmXaContext() {
        // Clears contexts, the global transaction id and the local rmid, but not the enlisted
        // xids. After this, MicroTxContextUtil.getXaTransactionXid(rmid) for an enlisted rmid
        // reports no active transaction rather than an unenlisted rmid.
        trmXaContextThreadLocal.remove();
        transactionDetails.remove();
        localTransactionDetails.remove();
    }


    // Enlisted TrmXid per rmid
    private static ThreadLocal<HashMap<String, TrmXid>> threadLocalEnlistedXids = ThreadLocal.withInitial(() -> new HashMap<>());

    @Override
    public void setEnlistedXid(final TrmXid trmXid) {
        // Uses the same configured key as setTrmXaContext, so the default enlisted xid and the
        // default context line up under one rmid.
        threadLocalEnlistedXids.get().put(MicroTxConfig.resourceManagerId, trmXid);
    }

    @Override
    public TrmXid getEnlistedXid() {
        return threadLocalEnlistedXids.get().get(MicroTxConfig.resourceManagerId);
    }

    @Override
    public void setEnlistedXid(String rmid, final TrmXid trmXid) {
        threadLocalEnlistedXids.get().put(rmid, trmXid);
    }

    @Override
    public TrmXid getEnlistedXid(final String rmId) {
        return threadLocalEnlistedXids.get().get(rmId);
    }

    @Override
    public Set<String> getAllEnlistedRmids() {
        // Live key view of the enlisted map. MicroTxContextUtil checks it to tell an unknown rmid
        // from an enlisted one.
        return threadLocalEnlistedXids.get().keySet();
    }

    // Request headers of the current transaction
    private static ThreadLocal<Map<String, List<String>>> transactionRequestHeadersThreadLocal = new ThreadLocal<>();

    @Override
    public void setRequestHeaders(final Map<String, List<String>> headers) {
        // This ThreadLocal has no initial value, so getRequestHeaders returns null until headers
        // are set on this thread.
        transactionRequestHeadersThreadLocal.set(headers);
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        return transactionRequestHeadersThreadLocal.get();
    }

    // TrmNonXAContext - used for Non XA resources
    private static ThreadLocal<TrmNonXAContext> trmNonXaContextThreadLocal = new ThreadLocal<>();

    @Override
    public void setNonXaContext(final TrmNonXAContext nonXaContext) {
        // Like the headers, this ThreadLocal has no initial value, so getNonXaContext returns null
        // until this is called on the thread.
        trmNonXaContextThreadLocal.set(nonXaContext);

    }
    @Override
    public TrmNonXAContext getNonXaContext() {
        return trmNonXaContextThreadLocal.get();
    }

    @Override
    public String getDefaultRmid() {
        // Falls back to the literal "default", the same key the user-transaction and
        // non-active-context maps use for their entries without an rmid. For example, with no
        // configured id this returns "default".
        return MicroTxConfig.getResourceManagerId() != null ? MicroTxConfig.getResourceManagerId() : "default";
    }

    public boolean isMicroTxXaTrn() {
        // Returns true when either URI is set on this thread. For example, having only the
        // internal URI set still counts.
        if (this.getInternalURI() == null && this.getExternalURI() == null)
            return false;
        else
            return true;
    }

    public static boolean isLocalTransactionPresentS() {
        return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY) != null;
    }

    public static String getLocalTransactionRmidS() {
        return localTransactionDetails.get().get(LOCAL_TRANSACTION_KEY);
    }

    public static TrmXaContext getLocalTransactionContextS() {
        return trmXaContextThreadLocal.get().get(getLocalTransactionRmidS());
    }

    public static boolean isXaConnectionEmptyS() {
        return ThreadLocalXAConnection.isEmpty();
    }

    public static XAConnection getXaConnectionS(String rmid) {
        return ThreadLocalXAConnection.get(rmid);
    }

    /**
     * Each thread starts with the initial value supplied here, and removeTransactionId brings that
     * value back.
     */
    private static final ThreadLocal<String> XA_TXN_ID_THREAD_LOCAL = ThreadLocal.withInitial(() -> "");

    @Override
    public void setTransactionId(final String txnId) {
        // A null id is ignored, leaving the previous id and its MDC entry in place.
        if (Objects.nonNull(txnId)) {
            XA_TXN_ID_THREAD_LOCAL.set(txnId);
            // Putting the id in the SLF4J MDC lets log lines on this thread carry it under
            // microtx-txnId until removeTransactionId runs.
            MDC.put("microtx-txnId", txnId);
        }
    }

    @Override
    public String getTransactionId() {
        return XA_TXN_ID_THREAD_LOCAL.get();
    }

    @Override
    public void removeTransactionId() {
        XA_TXN_ID_THREAD_LOCAL.remove();
        MDC.remove("microtx-txnId");
    }

    @Override
    public void clear() {
        // remove thread local variables
        ThreadLocalXAConnection.remove();
        // isPromotable goes back to false, and isLocalTransactionAvailable to false as after a
        // transaction that is not local: a transaction resumed after this clear commits through
        // the coordinator, and begin sets both again.
        nonActiveTrmNonXAConnection.remove();
        threadLocalUrl.remove();
        isPromotable.remove();
        isLocalTransactionAvailable.set(Boolean.FALSE);
        trmXaContextThreadLocal.remove();
        transactionDetails.remove();
        localTransactionDetails.remove();
        // Enlisted xids are removed here; removeTrmXaContext leaves them alone.
        threadLocalEnlistedXids.remove();
        transactionRequestHeadersThreadLocal.remove();
        trmNonXaContextThreadLocal.remove();
        threadLocalUserTransaction.remove();
        // Goes through removeTransactionId so that the MDC entry is dropped along with the id.
        removeTransactionId();
        // The non-active contexts and the non-active connection are only discarded here, not
        // closed. Call the close methods first if they must be closed.
        trmNonActiveXaContextThreadLocal.remove();
    }
}
