package com.oracle.microtx.springboot.transactional;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.NestedTransactionNotSupportedException;
import org.springframework.transaction.TransactionStatus;

/**
 * The status that MicroTxTransactionManager hands out for every scope. It answers for the user
 * transaction held in the store for the current request, so one bean serves every scope; a
 * rollback-only mark goes to that transaction, whose commit then rolls back.
 */
@Component
public class MicroTxTransactionStatus implements TransactionStatus {

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Override
    public boolean hasTransaction() {
        return microTxXaTxnStoreService.getUserTransaction() != null;
    }

    @Override
    public void setRollbackOnly() {
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
        if (userTransaction == null) {
            throw new MicroTxTransactionException("No transaction associated with current thread");
        }
        userTransaction.setRollbackOnly();
    }

    @Override
    public boolean isRollbackOnly() {
        MicroTxUserTransaction userTransaction = microTxXaTxnStoreService.getUserTransaction();
        try {
            return userTransaction != null && userTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK;
        } catch (SystemException e) {
            throw new MicroTxTransactionException(e.getMessage(), e);
        }
    }

    /**
     * Savepoints belong to nested transactions, which MicroTxTransactionManager rejects.
     */
    @Override
    public Object createSavepoint() {
        throw new NestedTransactionNotSupportedException("Nested not supported");
    }

    @Override
    public void rollbackToSavepoint(Object savepoint) {
        throw new NestedTransactionNotSupportedException("Nested not supported");
    }

    @Override
    public void releaseSavepoint(Object savepoint) {
        throw new NestedTransactionNotSupportedException("Nested not supported");
    }
}
