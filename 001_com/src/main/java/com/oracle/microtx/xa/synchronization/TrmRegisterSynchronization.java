/*
 * Registers a callback URI with the transaction coordinator for a global transaction. All three
 * register overloads end in the gtrid form, which forwards to CoordinatorClient.registerSync. The
 * other two first derive the gtrid, either from a given TrmXid or from the TrmXaContext held by
 * the transaction store. The bean is request-scoped, so each HTTP request gets its own instance.
 */
package com.oracle.microtx.xa.synchronization;

import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorClient;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class TrmRegisterSynchronization {

    final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    CoordinatorClient coordinatorClient;

    public void register(String gtrid, String callbackUri) throws Exception {
        coordinatorClient.registerSync(gtrid, callbackUri);
    }

    /**
     * Converts the xid's global transaction id bytes to a String using the platform default
     * charset. A null xid means no transaction context, so MicroTxException is thrown and the
     * coordinator is not called.
     */
    public void register(TrmXid trmXid, String callbackUri) throws Exception {

        if (Objects.nonNull(trmXid)) {
            register(new String(trmXid.getGlobalTransactionId()), callbackUri);
        } else {
            throw new MicroTxException(
                    "Failed to register transaction events. Current thread is not within transaction context.");
        }
    }

    public void register(String callbackUri) throws Exception {

        // The context comes from the store rather than a parameter, so this overload works only on
        // a thread that already has a transaction context; otherwise it throws MicroTxException.
        TrmXaContext trmXaContext = microTxXaTxnStoreService.getTrmXaContext();
        if (Objects.nonNull(trmXaContext)) {

            String gtrid = new String(trmXaContext.trmXid.getGlobalTransactionId());

            LOGGER.info("Registering current transaction gtrid {}", gtrid);

            register(gtrid, callbackUri);
        } else {
            throw new MicroTxException(
                    "Failed to register transaction events. Current thread is not within transaction context.");
        }
    }
}
