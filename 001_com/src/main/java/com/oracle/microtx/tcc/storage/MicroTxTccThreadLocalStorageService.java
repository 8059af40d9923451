/*
 * Keeps the current TCC coordinator client, transaction details and incoming request headers in
 * thread-local slots, so code running later on the same thread can reach them without passing them
 * along. The slots are static, so every instance of this request-scoped bean sees the same values
 * on a given thread. A value must be set on the thread that later reads it. remove clears the
 * client and details but leaves the headers in place.
 */
package com.oracle.microtx.tcc.storage;

import com.oracle.microtx.tcc.TccStorage;
import com.oracle.microtx.tcc.pojo.TransactionDetails;

import java.util.List;
import java.util.Map;

import oracle.tmm.tcc.TccCoordintorClient;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class MicroTxTccThreadLocalStorageService implements TccStorage {

    private static ThreadLocal<Map<String, List<String>>> transactionRequestHeadersThreadLocal = new ThreadLocal<>();

    public void setRequestHeaders(Map<String, List<String>> headers) {
        transactionRequestHeadersThreadLocal.set(headers);
    }

    public Map<String, List<String>> getRequestHeaders() {
        return transactionRequestHeadersThreadLocal.get();
    }

    private static ThreadLocal<TccCoordintorClient> tccTransactionThreadLocal = new ThreadLocal<>();
    private static ThreadLocal<TransactionDetails> transactionDetailsThreadLocal = new ThreadLocal<>();

    public static TccCoordintorClient get() {
        return tccTransactionThreadLocal.get();
    }

    public void remove() {
        tccTransactionThreadLocal.remove();
        transactionDetailsThreadLocal.remove();
    }

    /**
     * Returns null when no client has been set on this thread.
     */
    public static String getThreadLocalTxnId() {
        String id = null;
        TccCoordintorClient txn = get();
        if (txn != null) {
            id = txn.getTransactionId();
        }
        return id;
    }

    @Override
    public void setTCCTransaction(TccCoordintorClient tccTransaction) {
        tccTransactionThreadLocal.set(tccTransaction);
    }

    @Override
    public TccCoordintorClient getTCCTransaction() {
        return tccTransactionThreadLocal.get();
    }

    public void setTCCTransactionDetails(TransactionDetails transactionDetails) {
        transactionDetailsThreadLocal.set(transactionDetails);
    }

    public TransactionDetails getTCCTransactionDetails() {
        return transactionDetailsThreadLocal.get();
    }

    /**
     * Only the logging context key is cleared here; the thread-local slots keep their values.
     */
    public void removeTransactionId() {
        MDC.remove("microtx-txnId");
    }
}
