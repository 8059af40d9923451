package com.oracle.microtx.tcc;

import oracle.tmm.tcc.TccCoordintorClient;

/**
 * Keeps one TCC transaction, set and read back through the two methods below.
 */
public interface TccStorage {

    /***
     * this method stores the TCC transaction
     * @param tccTransaction
     */
    void setTCCTransaction(TccCoordintorClient tccTransaction);

    /***
     * this method returns the stored TCC transaction
     * @return the TCC transaction
     */
    TccCoordintorClient getTCCTransaction();
}
