/*
 * Sets the contract for calling an XA transaction coordinator. A caller can start a global
 * transaction, enlist a resource manager in one, or do both in one call. It can then commit, roll
 * back, read the status or register a synchronization callback. The start and enlist calls return
 * a CoordinatorEnlistResponse, while the later calls name the transaction by its gtrid and
 * transaction URL.
 */
package com.oracle.microtx.xa.coordinator;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.util.Map;

public interface CoordinatorClient {

    public CoordinatorEnlistResponse begin(String gtrid, int timeout, Map<String, Object> insProperties)
            throws SystemException;

    public CoordinatorEnlistResponse enlist(String rmid, String requestId, String transactionUrl,
            String rmInstanceName) throws IOException;

    /**
     * Takes begin's gtrid, timeout and properties together with enlist's resource manager ID,
     * request ID and instance name.
     */
    public CoordinatorEnlistResponse beginWithEnlist(String gtrid, int timeout,
            Map<String, Object> insProperties, String rmid, String requestId, String instanceName)
            throws IOException;

    public void commit(String gtrid, String transactionUrl)
            throws RollbackException,
            HeuristicMixedException,
            HeuristicRollbackException,
            SecurityException,
            IllegalStateException,
            SystemException;

    public void rollback(String gtrid, String transactionUrl)
            throws IllegalStateException,
            SecurityException,
            SystemException;

    public int getStatus(String gtrid, String transactionUrl)
            throws SystemException;

    public void registerSync(String gtrid, String callbackUri) throws Exception;
}
