/*
 * Resolves the current request's XA transaction id from the per-thread contexts held by
 * MicroTxXaTxnStoreService, and throws a RuntimeException when no context is present.
 */
package com.oracle.microtx.store;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Service
@RequestScope
public class MicroTxContextUtil {

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    public TrmXid getXaTransactionXid() {
        TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext();
        if (ctx == null) {
            throw new RuntimeException ("No active transaction present");
        }
        return ctx.trmXid;
    }

    public TrmXid getXaTransactionXid(String rmid) {
        TrmXaContext ctx = microTxXaTxnStoreService.getTrmXaContext(rmid);
        if (ctx == null) {
            // An rmid with no enlisted xid gets the specific message. One that was enlisted but
            // has lost its context gets the generic one.
            if (!microTxXaTxnStoreService.getAllEnlistedRmids().contains(rmid)){
                throw new RuntimeException("The Rmid: " + rmid + " is not enlisted yet");
            }
            throw new RuntimeException ("No active transaction present");
        }
        return ctx.trmXid;
    }
}
