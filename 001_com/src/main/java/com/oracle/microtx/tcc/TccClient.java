package com.oracle.microtx.tcc;

import java.util.List;

import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;

/**
 * Operations on the TCC transaction bound to the current request. Every method declares
 * TccUnknownTransactionException, which the implementation here throws when no transaction is
 * stored. The no-argument confirm and cancel send only the participants already registered. The
 * variants that take participants send the given list together with the registered ones. A
 * participant added by URI takes the time limit current at the moment it is added.
 */
public interface TccClient {

    /***
     * this method is used to confirm a TCC
     * @return ConfirmResponse
     * @throws TccUnknownTransactionException
     * @throws TccHeuristicException
     * @throws TccException
     */
    ConfirmResponse confirm()
            throws TccUnknownTransactionException, TccHeuristicException, TccException;

    /***
     * this method would be used to confirm a TCC and also add participants
     * @param participants
     * @return ConfirmResponse
     * @throws TccUnknownTransactionException
     * @throws TccHeuristicException
     * @throws TccException
     */
    ConfirmResponse confirmTccWithOptionalParticipants(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException;


    /***
     * this method is used to cancel a TCC
     * @return CancelResponse
     * @throws TccUnknownTransactionException
     * @throws TccHeuristicException
     * @throws TccException
     */
    CancelResponse cancel() throws TccUnknownTransactionException, TccHeuristicException, TccException;

    /***
     * this method would be used to cancel a TCC and also add participants
     * @param participants
     * @return CancelResponse
     * @throws TccUnknownTransactionException
     * @throws TccHeuristicException
     * @throws TccException
     */
    CancelResponse cancelTccWithOptionalParticipant(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException;

    /***
     * This method returns the tccTransactionId
     * @return the transaction id
     * @throws TccUnknownTransactionException
     */
    String getTccTransactionId() throws TccUnknownTransactionException;

    /***
     * this method is used to add tcc participants
     * @param uri
     * @throws TccUnknownTransactionException
     */
    void addParticipant(String uri)
            throws TccUnknownTransactionException;

    /***
     * this method is used to set the time limit for tcc
     * @param timeLimit
     * @throws TccUnknownTransactionException
     */
    void setTccTimeLimit(long timeLimit)
            throws TccUnknownTransactionException;

    /***
     * this method is used to get the time limit for tcc
     * @return the time limit
     * @throws TccUnknownTransactionException
     */
    long getTccTimeLimit() throws TccUnknownTransactionException;
}
