/*
 * Maps the lock-free reservation lifecycle onto saga calls made over a caller-supplied JDBC
 * connection: begin and join both join the saga, complete commits it and compensate rolls it back.
 * Each call builds a fresh SagaExternal on that connection. The saga is named by the hex id held
 * in MDCThreadLocal, and the participant by the Base64 form of this service's participant URL. The
 * saga id must therefore be on the current thread before any of these methods runs.
 */
package com.oracle.microtx.springboot.lra.lockfree;

import com.oracle.database.saga.SagaExternal;
import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.lockfree.LockFreeReservation;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HexFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MicroTx Lock Free reservationHandler Impl
 */
@Service
public class MicroTxLockFreeReservation implements LockFreeReservation {

    @Autowired
    private MicroTxLRAClientMain microTxLRAClientMain;

    @Override
    public void begin(Connection connection) throws SQLException {
        // Beginning and joining take the same path, so callers need not tell them apart.
        this.join(connection);
    }

    @Override
    public void join(Connection connection) throws SQLException {
        SagaExternal saga = new SagaExternal(connection);
        // HexFormat.parseHex throws IllegalArgumentException if the thread's saga id has an odd
        // length or a non-hex character; getBytes uses the platform default charset.
        saga.joinSaga(HexFormat.of().parseHex(MDCThreadLocal.getSagaId()),
                Base64.getEncoder().encodeToString(microTxLRAClientMain.participantUrl().getBytes()));
    }

    @Override
    public void complete(Connection connection) throws SQLException {
        SagaExternal saga = new SagaExternal(connection);
        // Uses the same saga id and participant encoding as join, so the commit names the same
        // participant that join registered.
        saga.commitSaga(HexFormat.of().parseHex(MDCThreadLocal.getSagaId()),
                Base64.getEncoder().encodeToString(microTxLRAClientMain.participantUrl().getBytes()), false);
    }

    @Override
    public void compensate(Connection connection) throws SQLException {
        SagaExternal saga = new SagaExternal(connection);
        // Same id and participant encoding as join and complete, differing only in calling
        // rollbackSaga.
        saga.rollbackSaga(HexFormat.of().parseHex(MDCThreadLocal.getSagaId()),
                Base64.getEncoder().encodeToString(microTxLRAClientMain.participantUrl().getBytes()), false);
    }
}
