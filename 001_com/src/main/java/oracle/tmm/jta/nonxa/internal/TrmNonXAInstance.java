package oracle.tmm.jta.nonxa.internal;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;

/**
 * One way of running a non-XA branch: on a plain JDBC connection or on an application
 * NonXAResource.
 */
public interface TrmNonXAInstance {

    /**
     * Starts the branch xid after its enlistment.
     */
    void init(TrmXid xid, String requestId) throws NonXAException;

    /**
     * isFinalRetry tells that the coordinator will not call again, so the branch's resources can be
     * released even when the commit fails.
     */
    void commit(TrmXid xid, byte[] commitRecord, boolean isFinalRetry) throws NonXAException;

    void rollback(TrmXid xid, boolean isFinalRetry) throws NonXAException;

    String[] recover(TrmXid xid) throws NonXAException;

    void remove(TrmXid xid) throws NonXAException;
}
