/*
 * Holds the ID, coordinator URL, time limit and participant list of one TCC transaction. One of
 * the two setTransactionDetails overloads must run first, because they fill every field and create
 * the empty list that addTccParticipant appends to. The URI overload takes the ID from an existing
 * transaction URL, while the time-limit overload makes a new random ID and builds the URL from the
 * configured coordinator address.
 */
package com.oracle.microtx.tcc.pojo;

import com.oracle.microtx.common.MicroTxConfig;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.tmm.tcc.vo.TccParticipant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionDetails {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public String txnId;

    public String txnUrl;

    public List<TccParticipant> tccParticipants;

    public long timeLimit;

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getTxnUrl() {
        return txnUrl;
    }

    public void setTxnUrl(String txnUrl) {
        this.txnUrl = txnUrl;
    }

    public void setTccParticipants(List<TccParticipant> tccParticipants) {
        this.tccParticipants = tccParticipants;
    }

    /**
     * Returns the same value as getTxnUrl, just as getTransactionId below returns the same value
     * as getTxnId.
     */
    public String getTransactionUrl(){
        return this.txnUrl;
    }

    public String getTransactionId(){
        return this.txnId;
    }

    /**
     * The list starts null, so calling this before either setTransactionDetails overload throws
     * NullPointerException.
     */
    public void addTccParticipant( TccParticipant tccParticipant) {
        this.tccParticipants.add(tccParticipant);
    }

    public List<TccParticipant> getTccParticipants() {
        return tccParticipants;
    }

    public void  setTimeLimit(long timeLimit){
        this.timeLimit=timeLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }
    
    public void setTransactionDetails(URI txnUri, long timeLimit){
        // The ID is the last path segment: a path of /tcc-transaction/abc gives abc, and a path
        // ending in a slash gives an empty ID.
        String path = txnUri.getPath();
        String trxId = path.substring(path.lastIndexOf('/') + 1);
        setTimeLimit(timeLimit);
        setTxnId(trxId);
        setTxnUrl(txnUri.toString());
        // Each call swaps in a fresh empty list, so participants added earlier are dropped.
        setTccParticipants(new ArrayList<TccParticipant>());
        LOGGER.info("Transaction initialized with txtId:{}, txnUrl:{}", txnId, txnUrl);
    }

    public void setTransactionDetails( long timeLimit) {
        setTxnId(UUID.randomUUID().toString());
        setTxnUrl(MicroTxConfig.coordinatorUrl + "/tcc-transaction/"+ getTxnId());
        setTccParticipants(new ArrayList<TccParticipant>());
        setTimeLimit(timeLimit);
    }
}
