/*
 * Stand-in, not the vendor's code: the three calls of the database's lock-free reservation saga
 * client that 002_microtx makes. It keeps each saga's participants and their state in memory and
 * does not use the connection.
 */
package com.oracle.database.saga;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SagaExternal {

    public enum State { JOINED, COMMITTED, ROLLED_BACK }

    /** Saga id (hex) to participant to state, shared by every instance. */
    private static final Map<String, Map<String, State>> SAGAS = new ConcurrentHashMap<>();

    public SagaExternal(Connection connection) {
    }

    public void joinSaga(byte[] sagaId, String participant) throws SQLException {
        SAGAS.computeIfAbsent(HexFormat.of().formatHex(sagaId), id -> new ConcurrentHashMap<>())
                .put(participant, State.JOINED);
    }

    /** {@code force} is accepted and not used by the stand-in. */
    public void commitSaga(byte[] sagaId, String participant, boolean force) throws SQLException {
        end(sagaId, participant, State.COMMITTED);
    }

    /** {@code force} is accepted and not used by the stand-in. */
    public void rollbackSaga(byte[] sagaId, String participant, boolean force) throws SQLException {
        end(sagaId, participant, State.ROLLED_BACK);
    }

    private static void end(byte[] sagaId, String participant, State state) throws SQLException {
        Map<String, State> participants = SAGAS.get(HexFormat.of().formatHex(sagaId));
        if (participants == null || participants.replace(participant, state) == null) {
            throw new SQLException("Participant " + participant + " has not joined saga " + HexFormat.of().formatHex(sagaId));
        }
    }
}
