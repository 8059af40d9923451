/*
 * Holds one open transaction scope for the transaction manager's stack: the definition whose
 * propagation decides how the scope ends, the transaction it runs in, any outer transaction it
 * suspended, and whether it joined an existing transaction.
 */
package com.oracle.microtx.springboot.transactional;

import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import org.springframework.transaction.TransactionDefinition;

public class TransactionalData {
    private TransactionDefinition definition;
    /**
     * Null for NOT_SUPPORTED and NEVER scopes, and for a SUPPORTS scope that found no transaction.
     */
    private MicroTxUserTransaction currentUserTxn;
    /**
     * Set by REQUIRES_NEW and NOT_SUPPORTED to the suspended outer transaction, which is resumed
     * when the scope ends.
     */
    private MicroTxUserTransaction prevUserTxn;
    /**
     * Set when the scope joined a transaction it did not begin (REQUIRED, SUPPORTS, MANDATORY).
     */
    private boolean joined;

    public TransactionalData() {
    }

    /**
     * Leaves prevUserTxn null and joined false; callers set them afterwards when needed.
     */
    public TransactionalData(TransactionDefinition definition, MicroTxUserTransaction userTransaction) {
        this.definition = definition;
        this.currentUserTxn = userTransaction;
    }

    public TransactionDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(TransactionDefinition definition) {
        this.definition = definition;
    }

    public MicroTxUserTransaction getCurrentUserTxn() {
        return currentUserTxn;
    }

    public void setCurrentUserTxn(MicroTxUserTransaction currentUserTxn) {
        this.currentUserTxn = currentUserTxn;
    }

    public MicroTxUserTransaction getPrevUserTxn() {
        return prevUserTxn;
    }

    public void setPrevUserTxn(MicroTxUserTransaction prevUserTxn) {
        this.prevUserTxn = prevUserTxn;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
