/*
 * Keeps each thread's XA connections in its own map, keyed by resource manager id. The no-key set
 * and get use a default key fixed when the class loads: MicroTxConfig.resourceManagerId, or
 * "default" if that is null at that moment. The keyed forms address any other resource manager.
 */
package oracle.tmm.jta.common;

import com.oracle.microtx.common.MicroTxConfig;

import java.util.HashMap;

import javax.sql.XAConnection;

public class ThreadLocalXAConnection {

	private static ThreadLocal<HashMap<String, XAConnection>> xaConnThreadLocal =
			  ThreadLocal.withInitial(() -> new HashMap<String, XAConnection>());

    /**
     * Read once at class initialization, so a later change to MicroTxConfig.resourceManagerId does
     * not move the default key.
     */
    private static String defaultkey = (MicroTxConfig.resourceManagerId != null) ? MicroTxConfig.resourceManagerId : "default";

    private ThreadLocalXAConnection() {
    }

    public static  void set(XAConnection xaConnection) {
        xaConnThreadLocal.get().put(defaultkey,xaConnection);
    }

    public static XAConnection get() {
        return xaConnThreadLocal.get().get(defaultkey);
    }

    public static void set(String rmid, XAConnection xaConnection) {
        xaConnThreadLocal.get().put(rmid,xaConnection);
    }

    public static XAConnection get(String rmid) {
        return xaConnThreadLocal.get().get(rmid);
    }

    /**
     * Discards this thread's whole map, including the default entry, and the next access creates a
     * fresh empty map. Pooled threads keep their connections until this runs.
     */
    public static void remove() {
        xaConnThreadLocal.remove();
    }

    public static boolean isEmpty() {
        return xaConnThreadLocal.get().isEmpty();
    }

    /**
     * Returns the live per-thread map, not a copy, so changes made through it alter this thread's
     * stored connections.
     */
    public static HashMap<String, XAConnection> getXaConnections() {
        return xaConnThreadLocal.get();
    }
}
