/*
 * Holds the state shared by user transaction implementations: the gtrid, the three transaction
 * URLs, the timeout, the rollback-only and suspended flags, and extra properties. An empty gtrid
 * means that no transaction is associated, and the accessors that need a transaction throw
 * IllegalStateException in that case. Subclasses fill these fields when a transaction begins or is
 * joined, and they supply begin, commit, suspend and resume.
 */
package com.oracle.microtx.xa.rm;

import jakarta.transaction.SystemException;
import jakarta.transaction.UserTransaction;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class  MicroTxUserTransaction implements UserTransaction {

    /**
     * The empty string stands for "no transaction". Subclasses set it to the last segment of the
     * internal transaction URL.
     */
    public String gtrid = "";
    /**
     * The URL actually used for coordinator calls: either txnInternalUrl or txnExternalUrl,
     * depending on reachability.
     */
    public String txnUrl = "";
    public String txnInternalUrl = "";
    public String txnExternalUrl = "";
    /**
     * 0 means unset. MicroTxUserTransactionService replaces 0 with the configured default when it
     * starts a global transaction.
     */
    protected int timeout = 0;
    protected boolean rollbackOnly = false;
    protected boolean suspended = false;
    protected static final String NO_TX_CUR_THREAD =  "No transaction associated with current thread";
    /**
     * Extra properties sent to the coordinator when MicroTxUserTransactionService begins a global
     * transaction.
     */
    protected Map<String, Object> insProperties = new HashMap<String, Object>();
    protected static final Logger LOGGER = LoggerFactory.getLogger(MicroTxUserTransaction.class);

    public abstract void startTCSGlobalTransaction() throws IllegalStateException, SystemException;

    public abstract void suspend()  throws IllegalStateException;

    public abstract void resume() throws IllegalStateException;

    @Override
    public void setRollbackOnly() throws IllegalStateException {
        if (gtrid.isEmpty()) {
            LOGGER.warn("Transaction {} has been set to rollbackonly", gtrid);
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        rollbackOnly = true;
    }

    @Override
    public void setTransactionTimeout(int timeout) {
        if (!gtrid.isEmpty()) {
            throw new IllegalStateException("TransactionTimeout has to be set before beginning the transaction.");
        }
        this.timeout = timeout;
    }

    public int getTransactionTimeout() {
            return this.timeout;    }

    public String getTxnInternalUrl() throws IllegalStateException {
        // The guard checks txnUrl rather than txnInternalUrl, so whatever the internal URL holds
        // is returned whenever txnUrl is non-empty.
        if (txnUrl.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return txnInternalUrl;
    }

    public String getTxnExternalUrl() throws IllegalStateException {
        if (txnExternalUrl.isEmpty()) {
            throw new IllegalStateException (NO_TX_CUR_THREAD);
        }
        return txnExternalUrl;
    }

    public String getTxnUrl() throws IllegalStateException {
        if (txnUrl.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return txnUrl;
    }

    public void setProperty(String propertyName, Object propertyValue) {
            insProperties.put(propertyName,propertyValue);
    }

    public String getTransactionID() throws IllegalStateException {
        if (gtrid.isEmpty()) {
            throw new IllegalStateException(NO_TX_CUR_THREAD);
        }
        return gtrid;
    }

    /**
     * Gets the insProperties for this advanced UserTransaction.
     */
    public Map<String, Object> getInsProperties() {
        return insProperties;
    }

    /**
     * Sets the insProperties for this advanced UserTransaction.
     */
    public void setInsProperties(Map<String, Object> insProperties) {
        // Replaces the map reference itself, so later setProperty calls write into the map the
        // caller passed in.
        this.insProperties = insProperties;
    }
}
