/*
 * Calls the library's static registries and helpers directly, with no web application and no
 * coordinator. It checks how a data source's type is chosen, which registrations send a RAC
 * instance name on enlist, and how TmmDBUtils.getInstanceName handles null, non-Oracle and closed
 * connections. It also checks that a MyBatis session factory throws when its database cannot be
 * reached. Registrations made here through TrmXAResourceManager.init are looked up later by their
 * rmid.
 */
package com.oracle.microtx.e2e.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;
import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.xa.mybatis.MicroTxSqlSessionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.util.TmmDBUtils;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.xa.PGXADataSource;

/** Rules of the resource registrations, the RAC instance name and the MyBatis sessions. */
class ResourceRulesTest {

    @Test
    void onlyPostgreSqlSourcesAndUcpPoolsOfItAreOfTypePostgreSql() {
        assertEquals(TrmXAResourceType.PostgreSQL, MicroTxConfig.getXaDataSourceType(new PGXADataSource()));
        // The pool's connection factory class name is matched without regard to case, so
        // "ORG.postgresql..." still counts as PostgreSQL.
        assertEquals(TrmXAResourceType.PostgreSQL,
                MicroTxConfig.getXaDataSourceType(ResourcesTest.ucp("ORG.postgresql.xa.PGXADataSource")));
        assertEquals(TrmXAResourceType.Oracle,
                MicroTxConfig.getXaDataSourceType(ResourcesTest.ucp("oracle.jdbc.xa.client.OracleXADataSource")));
        // Any source that is not PostgreSQL, MariaDB here, falls to Oracle.
        assertEquals(TrmXAResourceType.Oracle, MicroTxConfig.getXaDataSourceType(new MariaDbDataSource()));
    }

    /** Only a RAC resource asks its connection for the instance name and sends it on enlist. */
    @Test
    void racResourcesSendTheirInstanceNameOnEnlist() throws Exception {
        PoolXADataSourceImpl pool = ResourcesTest.ucp("org.postgresql.xa.PGXADataSource");
        DataSourceInfo rac = new DataSourceInfo("rules-rac");
        rac.setRAC();
        TrmXAResourceManager.init(pool, rac);
        // For a RAC rmid the name is read from an XA connection of the pool; against this
        // PostgreSQL pool the read gives "test".
        String instanceName = CoordinatorPayloadBuilder.getRmInstanceName("rules-rac", pool.getXAConnection());
        assertEquals("test", instanceName);
        assertEquals("test", CoordinatorPayloadBuilder.buildEnlistPayload("cb", "rules-rac", instanceName)
                .resourceManagers.get(0).getInstanceName());

        // The same pool is registered again under a second rmid, without setRAC.
        TrmXAResourceManager.init(pool, new DataSourceInfo("rules-single"));
        // A non-RAC rmid returns null without using its connection, so null is accepted here.
        assertNull(CoordinatorPayloadBuilder.getRmInstanceName("rules-single", null));
        // The enlist payload of a non-RAC rmid carries no instance name even when one is passed
        // in.
        assertNull(CoordinatorPayloadBuilder.buildEnlistPayload("cb", "rules-single", "test")
                .resourceManagers.get(0).getInstanceName());
        // An rmid never registered fails the lookup with MicroTxException.
        assertThrows(MicroTxException.class, () -> CoordinatorPayloadBuilder.getRmInstanceName("rules-none", null));
    }

    @Test
    void instanceNameNeedsAnOpenOracleConnection() throws Exception {
        // A null connection gives an empty string rather than an exception.
        assertEquals("", TmmDBUtils.getInstanceName(null));
        try (Connection postgres = CoordinatorTestBase.postgresXaDataSource().getXAConnection().getConnection()) {
            // The helper casts its connection to Oracle's type, so a PostgreSQL driver connection
            // fails with ClassCastException.
            assertThrows(ClassCastException.class, () -> TmmDBUtils.getInstanceName(postgres));
        }
        Connection closed = ResourcesTest.ucp("org.postgresql.xa.PGXADataSource").getXAConnection().getConnection();
        closed.close();
        // A closed UCP connection passes the cast but fails on use; the failure is wrapped in an
        // SQLException with this message prefix.
        SQLException e = assertThrows(SQLException.class, () -> TmmDBUtils.getInstanceName(closed));
        assertTrue(e.getMessage().startsWith("Failed to extract instance name from connection."), e.getMessage());
    }

    /** Outside a transaction a MyBatis session opens a connection of its own; failing that, it throws. */
    @Test
    void myBatisSessionWithoutItsDatabase() {
        PGXADataSource down = new PGXADataSource();
        // Nothing listens on port 1, so every connection attempt fails.
        down.setUrl("jdbc:postgresql://127.0.0.1:1/test");
        TrmXAResourceManager.init("rules-down", down);
        MicroTxSqlSessionFactory factory = new MicroTxSqlSessionFactory("rules-down", new Configuration());
        // Outside a transaction, openSession opens its own connection, and that failure surfaces
        // as TrmConnectionException.
        TrmConnectionException e = assertThrows(TrmConnectionException.class, factory::openSession);
        assertTrue(e.getMessage().startsWith("message :"), e.getMessage());
    }
}
