package com.oracle.microtx.xa.coordinator;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.util.Map;

/**
 * Calls to the transaction coordinator. Every call after begin names the transaction by its id.
 */
public interface CoordinatorClient {

    public CoordinatorEnlistResponse begin(String callbackUrl, int transactionTimeout, Map<String, Object> customMetadata)
            throws SystemException;

    public CoordinatorEnlistResponse enlist(String callbackUrl, String resourceManagerId, String participantUrl,
            String transactionId) throws IOException;

    /**
     * Takes the arguments of begin and enlist together, so one call both starts a transaction and
     * enlists a participant.
     */
    public CoordinatorEnlistResponse beginWithEnlist(String resourceManagerId, int transactionTimeout,
            Map<String, Object> customMetadata, String callbackUrl, String participantUrl, String transactionId)
            throws IOException;

    public void commit(String transactionId, String erroTransactionId)
            throws RollbackException,
            HeuristicMixedException,
            HeuristicRollbackException,
            SecurityException,
            IllegalStateException,
            SystemException;

    public void rollback(String transactionId, String erroTransactionId)
            throws IllegalStateException,
            SecurityException,
            SystemException;

    public int getStatus(String transactionId, String erroTransactionId)
            throws SystemException;

    public void registerSync(String transactionId, String partId) throws Exception;
}
