/*
 * Four reservation steps (begin, join, complete, compensate), each run on a JDBC connection the
 * caller supplies, and each may throw SQLException.
 */
package com.oracle.microtx.lra.lockfree;

import java.sql.Connection;
import java.sql.SQLException;

public interface LockFreeReservation {

    void begin(final Connection connection) throws SQLException;

    void join(final Connection connection) throws SQLException;

    void complete(final Connection connection) throws SQLException;

    void compensate(final Connection connection) throws SQLException;
}
