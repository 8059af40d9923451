package com.oracle.microtx.e2e.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;
import com.oracle.microtx.xa.mybatis.MicroTxSqlSessionFactory;

import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MyBatis, JPA and JMS participants in transactions of the coordinator stand-in. */
class ResourcesTest extends CoordinatorTestBase {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void resources() throws Exception {
        sql("CREATE TABLE IF NOT EXISTS res_mybatis (val VARCHAR(64))", null);
        Configuration configuration = new Configuration();
        configuration.addMapper(ResTestApp.ResMapper.class);
        DataSourceInfo myBatis = new DataSourceInfo("res-mybatis");
        myBatis.setDataSourceName(ResTestApp.MYBATIS);
        myBatis.setMicroTxSqlSessionFactory(new MicroTxSqlSessionFactory("res-mybatis", configuration));
        MicroTxConfig.initXaDataSource(postgresXaDataSource(), myBatis);

        sql("CREATE TABLE IF NOT EXISTS res_jpa (val VARCHAR(64) PRIMARY KEY)", null);
        org.hibernate.cfg.Configuration hibernate = new org.hibernate.cfg.Configuration()
                .addAnnotatedClass(ResTestApp.ResEntity.class)
                .setProperty("hibernate.connection.provider_class", ResTestApp.StoreConnectionProvider.class.getName())
                .setProperty("hibernate.boot.allow_jdbc_metadata_access", "false")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
        hibernate.getProperties().put("hibernate.connection.datasource", postgresXaDataSource());
        MicroTxConfig.initEntityManagerFactory(hibernate.buildSessionFactory(), ResTestApp.JPA, ResTestApp.JPA_RMID,
                TrmXAResourceType.PostgreSQL);

        DataSourceInfo jms = new DataSourceInfo("res-jms");
        jms.setDataSourceName(ResTestApp.JMS);
        jms.setJms(true);
        // a UCP pool of a RAC database, registered as spring.microtx.xa-rac-active=true has it (the
        // base puts the setting back): its XA operations on the topic session ask no JDBC connection
        MicroTxConfig.setXaRacActive(true);
        MicroTxConfig.initXaDataSource(ucp("org.postgresql.xa.PGXADataSource"), jms);
    }

    @Test
    void myBatisStatementsAreCommittedOrRolledBackByTheCoordinator() throws Exception {
        String committed = UUID.randomUUID().toString();
        assertEquals("200 rows=1 autoCommit=false", post("/res-test/initiate/mybatis?value=" + committed));
        assertEquals(1, sql("SELECT count(*) FROM res_mybatis WHERE val = ?", committed));

        String rolledBack = UUID.randomUUID().toString();
        assertEquals("200 rows=1 autoCommit=false", post("/res-test/initiate/mybatis?rollback=true&value=" + rolledBack));
        assertEquals(0, sql("SELECT count(*) FROM res_mybatis WHERE val = ?", rolledBack));

        String plain = UUID.randomUUID().toString();
        assertEquals("200 rows=1 autoCommit=true", post("/res-test/mybatis?value=" + plain));
        assertEquals(1, sql("SELECT count(*) FROM res_mybatis WHERE val = ?", plain));
    }

    /**
     * Hibernate on PostgreSQL, linked to the library by the application's connection provider: outside
     * a transaction the entity manager commits its own work, inside one the coordinator decides.
     */
    @Test
    void jpaEntityManagerOfHibernate() throws Exception {
        String plain = UUID.randomUUID().toString();
        assertEquals("200 persisted own=true", post("/res-test/jpa?value=" + plain));
        assertEquals(1, sql("SELECT count(*) FROM res_jpa WHERE val = ?", plain));

        String committed = UUID.randomUUID().toString();
        assertEquals("200 persisted own=false", post("/res-test/initiate/jpa?value=" + committed));
        assertEquals(1, sql("SELECT count(*) FROM res_jpa WHERE val = ?", committed));

        String rolledBack = UUID.randomUUID().toString();
        assertEquals("200 persisted own=false", post("/res-test/initiate/jpa?rollback=true&value=" + rolledBack));
        assertEquals(0, sql("SELECT count(*) FROM res_jpa WHERE val = ?", rolledBack));

        // the initiator's own entity manager, never flushed by hand, commits with the transaction
        String initiators = UUID.randomUUID().toString();
        assertEquals("200 persisted own=false", post("/res-test/initiate/jpa?own=true&value=" + initiators));
        assertEquals(1, sql("SELECT count(*) FROM res_jpa WHERE val = ?", initiators));
    }

    /**
     * The AQ stand-in hands the topic session on to the broker that Spring Boot embeds (vm://0): a
     * message published in the branch reaches a subscriber only once the coordinator commits.
     */
    @Test
    void jmsTopicSessionPublishesInTheXaBranch() throws Exception {
        // as spring.microtx.xa-transaction-timeout (ms) would: the broker takes a branch timeout of
        // 0 s as "time out now", where XA means its default (the base resets it before each test)
        MicroTxConfig.setTransactionTimeout(60000);
        try (jakarta.jms.Connection connection = new ActiveMQConnectionFactory("vm://0").createConnection()) {
            Session session = connection.createSession();
            MessageConsumer subscriber = session.createConsumer(session.createTopic(ResTestApp.TOPIC));
            connection.start();
            assertEquals("200 sent", post("/res-test/initiate/jms?rollback=true&value=rolled-back"));
            assertEquals("200 sent", post("/res-test/initiate/jms?value=committed"));
            assertEquals("committed", ((TextMessage) subscriber.receive(5000)).getText());
            assertNull(subscriber.receive(200));
        }
        assertEquals("200 no session", post("/res-test/jms?value=outside"));
        // recover asks the topic session of the JMS (RAC) resource for the branches in doubt
        HttpResponse<String> recovered = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + "/microtx/tmm1/recover?rmids=res-jms"))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, recovered.statusCode(), recovered.body());
    }

    /**
     * A UCP pool over PostgreSQL, registered as spring.microtx.xa-rac-active=true has it (the base
     * puts the setting back before the next test): enlist asks its OracleConnection for the instance
     * name; the pool is of type PostgreSQL, so its branch commits on its shared connection.
     */
    @Test
    void ucpPoolOfARacDatabase() throws Exception {
        sql("CREATE TABLE IF NOT EXISTS res_ucp (val VARCHAR(64))", null);
        MicroTxConfig.setXaRacActive(true);
        DataSourceInfo ucp = new DataSourceInfo("res-ucp");
        ucp.setDataSourceName(ResTestApp.UCP);
        MicroTxConfig.initXaDataSource(ucp("org.postgresql.xa.PGXADataSource"), ucp);
        String committed = UUID.randomUUID().toString();
        assertEquals("200 rows=1", post("/res-test/initiate/ucp?value=" + committed));
        assertEquals(1, sql("SELECT count(*) FROM res_ucp WHERE val = ?", committed));
    }

    static PoolXADataSourceImpl ucp(String connectionFactory) {
        PoolXADataSourceImpl pool = new PoolXADataSourceImpl();
        pool.setConnectionFactoryClassName(connectionFactory);
        pool.setURL("jdbc:postgresql://127.0.0.1:5432/test");
        pool.setUser("postgres");
        return pool;
    }

    String post(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    /** Runs a statement on database test; a query with one text argument gives its count. */
    static long sql(String sql, String arg) throws Exception {
        try (Connection c = postgresXaDataSource().getXAConnection().getConnection();
                PreparedStatement s = c.prepareStatement(sql)) {
            if (arg == null) {
                s.execute();
                return 0;
            }
            s.setString(1, arg);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
