/*
 * Maps Spring's transaction propagation types onto MicroTx user transactions for one HTTP request,
 * since the bean is request-scoped. getTransaction looks up the transaction already active in the
 * store service, then begins, joins, suspends or rejects according to the propagation, and pushes
 * one TransactionalData entry. commit and rollback pop the top entry and act on it, so they must
 * pair with getTransaction calls in last-in, first-out order. A joined scope leaves the real
 * commit or rollback to the scope that began the transaction, and a scope that suspended an outer
 * transaction resumes it when it ends.
 */
package com.oracle.microtx.springboot.transactional;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;
import jakarta.transaction.TransactionRequiredException;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.annotation.RequestScope;

@Controller
@RequestScope
public class MicroTxTransactionManager implements PlatformTransactionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * One entry per open scope; commit and rollback pop without checking, so a call with no open
     * scope throws EmptyStackException.
     */
    private Stack<TransactionalData> transactionalDataStack = new Stack<TransactionalData>();

    /**
     * The same status object is returned for every scope; it is resolved lazily on first use.
     */
    @Autowired
    @Lazy
    MicroTxTransactionStatus microTxTransactionStatus;

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    /**
     * The request's own user transaction service, used to begin a transaction when none is active.
     */
    @Autowired
    @Lazy
    MicroTxUserTransactionService newMicroTxUserTransactionService;

    /**
     * Creates a second, separate user transaction service when REQUIRES_NEW has to suspend an
     * active one.
     */
    @Autowired
    AutowireCapableBeanFactory beanFactory;

    @Override
    public TransactionStatus getTransaction(TransactionDefinition definition) throws TransactionException {
        // NESTED is dispatched but always rejected, and any value outside the seven constants is
        // rejected too.
        int propagation = definition.getPropagationBehavior();
        switch (propagation) {
            case TransactionDefinition.PROPAGATION_REQUIRED:
                return microTxTransactionRequired(definition);
            case TransactionDefinition.PROPAGATION_SUPPORTS:
                return microTxTransactionSupports(definition);
            case TransactionDefinition.PROPAGATION_MANDATORY:
                return microTxTransactionMandatory(definition);
            case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
                return microTxTransactionRequiresNew(definition);
            case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
                return microTxTransactionNotSupported(definition);
            case TransactionDefinition.PROPAGATION_NEVER:
                return microTxTransactionNever(definition);
            case TransactionDefinition.PROPAGATION_NESTED:
                return microTxTransactionNested(definition);
            default:
                throw new MicroTxTransactionException("Propagation type not supported");
        }
    }

    @Override
    public void commit(TransactionStatus status) throws TransactionException {
        // The entry is popped before anything else, so it is gone even if the commit below fails.
        TransactionalData txnData = transactionalDataStack.pop();
        MicroTxUserTransaction userTransaction = null;
        MicroTxUserTransaction prevUserTransaction = null;
        int propagation = txnData.getDefinition().getPropagationBehavior();
        switch (propagation) {
            case TransactionDefinition.PROPAGATION_REQUIRED:
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_SUPPORTS:
                // A SUPPORTS scope that found no transaction has nothing to commit.
                if (txnData.getCurrentUserTxn() == null) {
                    return;
                }
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_MANDATORY:
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
                userTransaction = txnData.getCurrentUserTxn();
                prevUserTransaction = txnData.getPrevUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
                // A NOT_SUPPORTED scope never holds a transaction of its own; it only resumes the
                // outer one if it suspended it.
                if (txnData.getPrevUserTxn() == null) {
                    return;
                }
                txnData.getPrevUserTxn().resume();
                return;
            case TransactionDefinition.PROPAGATION_NEVER:
                return;
            // No NESTED entry ever reaches the stack, because getTransaction throws before pushing
            // one.
            case TransactionDefinition.PROPAGATION_NESTED:
                return;
            default:
                throw new MicroTxTransactionException("Propagation type not supported");
        }
        // A scope that joined a transaction leaves its commit to the scope that began it.
        if (txnData.isJoined()) {
            return;
        }
        try {
            userTransaction.commit();
        } catch (RollbackException | HeuristicMixedException | HeuristicRollbackException | SecurityException | IllegalStateException | SystemException e) {
            throw new MicroTxTransactionException(e.getMessage(), e);
        } finally {
            // The outer transaction is resumed once the inner commit has ended, whether or not it
            // succeeded.
            if (prevUserTransaction != null) {
                prevUserTransaction.resume();
            }
        }
    }

    @Override
    public void rollback(TransactionStatus status) throws TransactionException {
        LOGGER.trace("Inside rollback");
        // Popped first, as in commit, so a failed rollback still closes the scope.
        TransactionalData txnData = transactionalDataStack.pop();
        int propagation = txnData.getDefinition().getPropagationBehavior();
        MicroTxUserTransaction userTransaction = null;
        MicroTxUserTransaction prevUserTransaction = null;
        switch (propagation) {
            case TransactionDefinition.PROPAGATION_REQUIRED:
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_SUPPORTS:
                if (txnData.getCurrentUserTxn() == null) {
                    return;
                }
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_MANDATORY:
                userTransaction = txnData.getCurrentUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
                userTransaction = txnData.getCurrentUserTxn();
                prevUserTransaction = txnData.getPrevUserTxn();
                break;
            case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
                if (txnData.getPrevUserTxn() == null) {
                    return;
                }
                txnData.getPrevUserTxn().resume();
                return;
            // NEVER and NESTED leave userTransaction null and not joined, so they end in the log
            // branch below.
            case TransactionDefinition.PROPAGATION_NEVER:
                break;
            case TransactionDefinition.PROPAGATION_NESTED:
                break;
            default:
                throw new MicroTxTransactionException("Propagation type not supported");
        }
        try {
            // A scope that joined a transaction only marks it, so the scope that began it rolls back.
            if (txnData.isJoined()) {
                userTransaction.setRollbackOnly();
            } else if (Objects.nonNull(userTransaction)) {
                userTransaction.rollback();
            } else {
                LOGGER.error("Transaction propagation {} type is not supported ", propagation);
            }
        } catch (IllegalStateException | SecurityException | SystemException e) {
            throw new MicroTxTransactionException(e.getMessage(), e);
        } finally {
            // The transaction suspended by REQUIRES_NEW is resumed even when the rollback itself
            // threw.
            if (prevUserTransaction != null) {
                prevUserTransaction.resume();
            }
        }
    }

    private MicroTxTransactionStatus microTxTransactionRequired(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager Required");
        // A non-null result means a transaction is already active, and this scope joins it rather
        // than beginning one.
        MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        boolean joined = tx != null;
        if (tx == null) {
            tx = newMicroTxUserTransactionService;
            try {
                // Only an explicit timeout is applied; seconds are converted to milliseconds, e.g.
                // 30 becomes 30000.
                if (definition.getTimeout() != TransactionDefinition.TIMEOUT_DEFAULT) {
                    long timeout = TimeUnit.SECONDS.toMillis(definition.getTimeout());
                    tx.setTransactionTimeout((int) timeout);
                }
                tx.begin();
            } catch (NotSupportedException | SystemException e) {
                throw new MicroTxTransactionException(e.getMessage(), e);
            }
        }
        TransactionalData txnData = new TransactionalData(definition, tx);
        // Recording the join lets commit skip the commit and lets rollback only mark the
        // transaction.
        txnData.setJoined(joined);
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionSupports(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager Supports");
        MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        // The transaction may be null; the scope then runs without one, and commit and rollback
        // return early.
        TransactionalData txnData = new TransactionalData(definition, tx);
        txnData.setJoined(tx != null);
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionMandatory(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager Mandatory");
        MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        if (tx == null) {
            // With no active transaction nothing is pushed, so no commit or rollback is expected
            // for this call.
            throw new MicroTxTransactionException("Called outside of Transaction", new TransactionRequiredException());
        }
        TransactionalData txnData = new TransactionalData(definition, tx);
        txnData.setJoined(true);
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionRequiresNew(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager RequiresNew");
        MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        MicroTxUserTransaction prev = null;
        // The outer transaction is suspended before the new one begins and is kept as prev for
        // resumption.
        if (tx != null) {
            prev = tx;
            prev.suspend();
        }
        // The request's service may be the suspended transaction itself, so a new one gets its own instance.
        tx = prev == null ? newMicroTxUserTransactionService : beanFactory.createBean(MicroTxUserTransactionService.class);
        boolean begun = false;
        try {
            if (definition.getTimeout() != TransactionDefinition.TIMEOUT_DEFAULT) {
                long timeout = TimeUnit.SECONDS.toMillis(definition.getTimeout());
                tx.setTransactionTimeout((int) timeout);
            }
            tx.begin();
            begun = true;
        } catch (NotSupportedException | SystemException e) {
            throw new MicroTxTransactionException(e.getMessage(), e);
        } finally {
            // Nothing is pushed for a scope that failed to begin, so the suspended transaction is resumed here.
            if (!begun && prev != null) {
                prev.resume();
            }
        }
        // joined stays false, so commit and rollback always end this scope's own transaction.
        TransactionalData txnData = new TransactionalData(definition, tx);
        txnData.setPrevUserTxn(prev);
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionNotSupported(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager NotSupported");
        MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        // The outer transaction, if any, stays suspended until commit or rollback resumes it from
        // prevUserTxn.
        if (tx != null) {
            tx.suspend();
        }
        // No current transaction is recorded, so commit and rollback only resume the suspended
        // one.
        TransactionalData txnData = new TransactionalData(definition, null);
        txnData.setPrevUserTxn(tx);
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionNever(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager Never");
        UserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
        if (tx != null) {
            // The call fails inside an active transaction, and nothing is pushed.
            throw new MicroTxTransactionException("Called inside Transaction context", new InvalidTransactionException());
        }
        TransactionalData txnData = new TransactionalData(definition, null);
        // An entry with no transaction is still pushed, so the matching commit or rollback has
        // something to pop.
        transactionalDataStack.push(txnData);
        return microTxTransactionStatus;
    }

    private TransactionStatus microTxTransactionNested(TransactionDefinition definition) throws TransactionException {
        LOGGER.info("MicroTxTransactionManager Nested");
        // Always throws and pushes nothing.
        throw new MicroTxTransactionException("Nested not supported", new InvalidTransactionException());
    }

}
