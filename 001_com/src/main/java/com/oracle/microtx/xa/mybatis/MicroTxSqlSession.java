package com.oracle.microtx.xa.mybatis;

import java.sql.Connection;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.defaults.DefaultSqlSession;
import org.apache.ibatis.transaction.managed.ManagedTransaction;

/**
 * A MyBatis session on a connection whose transaction belongs to the XA protocol. Its commit and
 * rollback only flush statements and clear the session cache, and close leaves the connection open:
 * the connection's work is committed or rolled back through the XA branch, and the connection is
 * closed with its XA context.
 */
public class MicroTxSqlSession extends DefaultSqlSession {

    public MicroTxSqlSession(Configuration configuration, Connection connection) {
        super(configuration, configuration.newExecutor(new ManagedTransaction(connection, false)));
    }
}
