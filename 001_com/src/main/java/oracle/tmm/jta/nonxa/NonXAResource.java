package oracle.tmm.jta.nonxa;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * A non-XA resource that the application supplies as the bean qualified "NonXA". The library
 * drives it as the LLR or LRC branch of a global transaction.
 */
public interface NonXAResource {

    /**
     * Starts the local work of the branch xid.
     */
    void begin(Xid xid) throws NonXAException;

    /**
     * Commits the branch. For an LLR branch commitRecord holds the coordinator's commit record to
     * keep with the work, so recover can return it; for an LRC branch it is null.
     */
    void commit(Xid xid, byte[] commitRecord) throws NonXAException;

    void rollback(Xid xid) throws NonXAException;

    /**
     * Returns the commit records kept by earlier LLR commits.
     */
    List<byte[]> recover() throws NonXAException;
}
