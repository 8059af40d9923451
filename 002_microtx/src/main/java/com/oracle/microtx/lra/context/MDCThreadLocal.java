/*
 * Keeps the current thread's LRA transaction id and saga id in thread locals, and copies each into
 * the SLF4J MDC so log lines carry them. Both setters ignore null, and an unset value reads as the
 * empty string. remove must be called when a thread's work ends, because a pooled thread otherwise
 * keeps the previous ids in both places.
 */
package com.oracle.microtx.lra.context;

import java.util.Objects;

import org.slf4j.MDC;

public class MDCThreadLocal {

    public static final String MDC_TXN_KEY = "microtx-txnId";
    public static final String MDC_SAGA_KEY = "microtx-sagaid";
    private static final ThreadLocal<String> lraTxnIdThreadLocal = ThreadLocal.withInitial(String::new);
    private static final ThreadLocal<String> sagaIdThreadLocal = ThreadLocal.withInitial(String::new);

    public static void set(String txId){
        if (Objects.nonNull(txId)){
            lraTxnIdThreadLocal.set(txId);
            MDC.put(MDC_TXN_KEY, txId);
        }
    }

    public static String get(){
        return lraTxnIdThreadLocal.get();
    }

    public static void setSagaId(String sagaId) {
        if (Objects.nonNull(sagaId)) {
            sagaIdThreadLocal.set(sagaId);
            MDC.put(MDC_SAGA_KEY, sagaId);
        }
    }

    public static String getSagaId() {
        return sagaIdThreadLocal.get();
    }

    public static String getForLogger(){
        // With no id set, this returns a lone tab, because the initial value is the empty string.
        return Objects.isNull(lraTxnIdThreadLocal.get()) ? "": get() + "\t";
    }

    public static void remove(){
        lraTxnIdThreadLocal.remove();
        sagaIdThreadLocal.remove();
        MDC.remove(MDC_TXN_KEY);
        MDC.remove(MDC_SAGA_KEY);
    }
}
