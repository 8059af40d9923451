/*
 * Implements TccClient as a request-scoped Spring bean that keeps no transaction state of its own:
 * every operation looks up the current TccCoordintorClient from
 * MicroTxTccThreadLocalStorageService and delegates to it. The interface methods only forward to
 * public overloads with shorter names, so both spellings behave the same. Because the lookup runs
 * on each call, a coordinator client must already be stored before any method is used; otherwise
 * each call throws TccUnknownTransactionException.
 */
package com.oracle.microtx.tcc;

import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import java.util.ArrayList;
import java.util.List;

import oracle.tmm.tcc.TccCoordintorClient;
import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Wrapper class for TCC process.This class contains some methods that are used to initiate and complete a TCC.
 * This class uses the TCC Coordinator Client which is a library used to access methods which are responsible for the actual creation and completion of TCC.
 */
@Component
@RequestScope
public class MicroTxTccClient implements TccClient {

    /**
     * The only state of the bean; the active transaction is read through it on every call rather
     * than cached in a field.
     */
    @Autowired
    private MicroTxTccThreadLocalStorageService threadLocalStorageService;


    @Override
    public ConfirmResponse confirm()
            throws TccUnknownTransactionException, TccHeuristicException, TccException {
        // An empty mutable list means only the participants the coordinator client already tracks
        // are sent.
        return confirm(new ArrayList<>());
    }

    public ConfirmResponse confirm(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException {
        // The caller's list becomes the body of a new ConfirmRequest; how it is combined with
        // participants already held is left to the coordinator client.
        return currentTccTransaction().confirm(new ConfirmRequest(participants));
    }

    @Override
    public CancelResponse cancel() throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return cancel(new ArrayList<>());
    }

    public CancelResponse cancel(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return currentTccTransaction().cancel(new CancelRequest(participants));
    }


    public String getTransactionId() throws TccUnknownTransactionException {
        return currentTccTransaction().getTransactionId();
    }

    private TccCoordintorClient currentTccTransaction() throws TccUnknownTransactionException {


        // Turns a missing transaction into a checked exception, so callers never receive a null
        // client.
        TccCoordintorClient tccTransaction = threadLocalStorageService.get();
        if (tccTransaction == null) {
            throw new TccUnknownTransactionException("TCC Transaction not found", null);
        }
        return tccTransaction;
    }

    public void addTccParticipant(String uri) throws TccUnknownTransactionException {
        // The participant takes the time limit in force when it is added; a later setTimeLimit
        // call does not alter the value passed here.
        currentTccTransaction().addTccParticipant(new TccParticipant(uri, getTimeLimit()));
    }

    public void setTimeLimit(long timeLimit)
            throws TccUnknownTransactionException {
        currentTccTransaction().setTimeLimit(timeLimit);
    }

    public long getTimeLimit() throws TccUnknownTransactionException {
        return currentTccTransaction().getTimeLimit();
    }


    /**
     * The interface methods below only rename the public overloads above, so both names stay in
     * step.
     */
    @Override
    public ConfirmResponse confirmTccWithOptionalParticipants(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return confirm(participants);
    }

    @Override
    public CancelResponse cancelTccWithOptionalParticipant(List<TccParticipant> participants)
            throws TccUnknownTransactionException, TccHeuristicException, TccException {
        return cancel(participants);
    }

    @Override
    public void setTccTimeLimit(long timeLimit) throws TccUnknownTransactionException {
        setTimeLimit(timeLimit);
    }

    @Override
    public long getTccTimeLimit() throws TccUnknownTransactionException {
        return getTimeLimit();
    }

    @Override
    public void addParticipant(String uri) throws TccUnknownTransactionException {
        addTccParticipant(uri);
    }

    @Override
    public String getTccTransactionId() throws TccUnknownTransactionException {
        return getTransactionId();
    }
}
