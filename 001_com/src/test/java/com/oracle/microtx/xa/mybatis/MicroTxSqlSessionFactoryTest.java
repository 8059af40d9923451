/*
 * Checks that a MyBatis session from MicroTxSqlSessionFactory works on the connection of the XA
 * context stored for its rmid and never commits, rolls back or closes that connection. JDK proxies
 * record method names in place of a database.
 */
package com.oracle.microtx.xa.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MicroTxSqlSessionFactoryTest {

    /**
     * A fresh store per test instance; clearStore empties it after each test so the rm1 context is
     * not left behind.
     */
    private final MicroTxXaTxnStoreService store = new MicroTxXaTxnStoreService();

    @AfterEach
    void clearStore() {
        store.clear();
    }

    @Test
    void sessionWorksOnTheEnlistedConnectionAndLeavesItsEndToXa() throws Exception {
        List<String> connectionCalls = new ArrayList<>();
        Connection connection = recording(Connection.class, connectionCalls, null);
        XAConnection xaConnection = recording(XAConnection.class, new ArrayList<>(), connection);
        // The rm1 context wraps xaConnection, whose getConnection hands back the recording
        // connection.
        store.setTrmXaContext("rm1", new TrmXaContext(xaConnection, new TrmXid("g1", 0, "b1"), null, null));

        SqlSession session = new MicroTxSqlSessionFactory("rm1", new Configuration()).openSession();
        assertThat(session).isInstanceOf(MicroTxSqlSession.class);
        // The session must expose the very connection enlisted for rm1.
        assertThat(session.getConnection()).isSameAs(connection);
        // Forced commit and rollback, then close, must all leave the connection untouched.
        session.commit(true);
        session.rollback(true);
        session.close();

        // Only the plain connection's calls are checked; the XAConnection's list is discarded.
        assertThat(connectionCalls).doesNotContain("commit", "rollback", "close");
    }

    /**
     * A JDBC object that records the names of the methods called on it; getConnection returns
     * the given connection.
     */
    private static <T> T recording(Class<T> type, List<String> calls, Connection connection) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            Class<?> returns = method.getReturnType();
            // Any method returning a Connection gets the given one, boolean methods get false, int
            // methods get 0, and every other method gets null.
            return returns == Connection.class ? connection : returns == boolean.class ? false : returns == int.class ? 0 : null;
        }));
    }
}
