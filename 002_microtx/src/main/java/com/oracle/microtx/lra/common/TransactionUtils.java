/*
 * Static helpers for LRA handling: header-name constants, turning an LRA id into a transaction id,
 * seeding the per-thread log id, building a coordinator health URL and creating saga ids.
 * setTxIdToThreadLocal passes its argument through getGtridFromLRAId into MDCThreadLocal, but only
 * when the thread has no id yet. The first LRA seen on a thread therefore stays until
 * MDCThreadLocal.remove is called.
 */
package com.oracle.microtx.lra.common;

import com.oracle.microtx.lra.context.MDCThreadLocal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransactionUtils {

    public static final String LRA_HTTP_CONTEXT_HEADER = "Long-Running-Action";
    public static final String LRA_HTTP_PARENT_CONTEXT_HEADER = "Long-Running-Action-Parent";
    public static final String LRA_HTTP_RECOVERY_HEADER = "Long-Running-Action-Recovery";
    public static final String LRA_HTTP_ENDED_CONTEXT_HEADER = "Long-Running-Action-Ended";

    public static final String LRA_HTTP_SAGAID_HEADER = "Long-Running-Action-Sagaid";

    public static final String ORACLE_TMM_TX_TOKEN = "Oracle-Tmm-Tx-Token";

    /**
     * Holds the four LRA context headers in this order. The saga header and ORACLE_TMM_TX_TOKEN
     * are not among them.
     */
    protected static final String[] LRA_CTX_HEADERS = {
            LRA_HTTP_CONTEXT_HEADER,
            LRA_HTTP_RECOVERY_HEADER,
            LRA_HTTP_PARENT_CONTEXT_HEADER,
            LRA_HTTP_ENDED_CONTEXT_HEADER
    };
    private static final Logger logger = LoggerFactory.getLogger(TransactionUtils.class);
    public static String getGtridFromLRAId(String lraId) {
        if (lraId != null && !lraId.isEmpty() && lraId.startsWith("http")) {
            return lraId.substring(lraId.lastIndexOf("/") + 1).trim();
        }
        return lraId;
    }

    public static void setTxIdToThreadLocal(String lraId) {
        final String currentTxId = MDCThreadLocal.get();
        if (currentTxId == null || currentTxId.isBlank()) {
            MDCThreadLocal.set(getGtridFromLRAId(lraId));
        }
    }

    /**
     * Works like the String overload, calling toString on lraId, so lraId must not be null.
     */
    public static void setTxIdToThreadLocal(URI lraId) {
        final String currentTxId = MDCThreadLocal.get();
        if (currentTxId == null || currentTxId.isBlank()) {
            MDCThreadLocal.set(getGtridFromLRAId(lraId.toString()));
        }
    }

    /**
     * Get the health check url from coordinatorUrl
     * @param coordinatorUrl coordinatorUrl based on which health check url must be
     *                       formed out of
     * @return healthCheckUrl from coordinatorUrl
     */
    public static String getHealthCheckUrl(String coordinatorUrl) {
        if (coordinatorUrl == null) {
            return null;
        }

        try {
            URI uri = new URI(coordinatorUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();

            StringBuilder healthCoordinateUrl = new StringBuilder();
            healthCoordinateUrl.append(scheme).append("://").append(host);
            // getPort returns -1 when the URL names no port, and then no colon is added.
            if (port != -1) {
                healthCoordinateUrl.append(":").append(port);
            }
            healthCoordinateUrl.append("/health");
            return healthCoordinateUrl.toString();

        } catch (URISyntaxException e) {
            // A malformed URL is logged and gives null, the same result as a null input.
            logger.error("Error while forming health check url.", e);
            return null;
        }
    }

    protected static String generateSagaId() {
        // The result is 32 hex characters: a random UUID with its four hyphens removed.
        String sagaId = UUID.randomUUID().toString().replace("-","");
        logger.debug("Generated new sagaId : {}", sagaId);
        return sagaId;
    }
}
