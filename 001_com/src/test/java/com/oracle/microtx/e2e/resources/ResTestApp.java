package com.oracle.microtx.e2e.resources;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.mybatis.MicroTxSqlSession;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import jakarta.jms.XATopicSession;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.tmm.jta.common.TrmXaContext;

import org.apache.ibatis.annotations.Insert;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The application of the resource tests: an initiator (/res-test/initiate/{job}) that begins a
 * transaction, has this application's participant /res-test/{job} (or, with `own`, itself) write a value
 * and commits or rolls back; the participants write through the library's prototype beans, each on the
 * data source name that its test registers.
 */
public class ResTestApp {

    static final String MYBATIS = "resMyBatis";
    static final String JPA = "resJpa";
    static final String JMS = "resJms";
    static final String TOPIC = "resTopic";
    static final String JPA_RMID = "res-jpa";
    static final String UCP = "resUcp";
    static final String PROMOTE = "resPromote";
    static final String PROMOTE_OTHER = "resPromoteOther";

    @RestController
    @RequestMapping("/res-test")
    public static class ResTestController {
        @Autowired ApplicationContext context;
        @Autowired MicroTxUserTransactionService userTransaction;
        @Autowired @Qualifier("MicroTxXaRestTemplate") RestTemplate restTemplate;

        @PostMapping("/initiate/{job}")
        public String initiate(@PathVariable String job, @RequestParam String value,
                @RequestParam(defaultValue = "false") boolean rollback, @RequestParam(defaultValue = "false") boolean own,
                HttpServletRequest request) throws Exception {
            userTransaction.begin(own);
            String url = request.getRequestURL().toString().replace("/initiate/", "/");
            String answer = own ? jpa(value) : restTemplate.postForObject(url + "?value=" + value, null, String.class);
            if (rollback) {
                userTransaction.rollback();
            } else {
                userTransaction.commit();
            }
            return answer;
        }

        @PostMapping("/mybatis")
        public String mybatis(@RequestParam String value) throws Exception {
            MicroTxSqlSession session = (MicroTxSqlSession) context.getBean("microTxMyBatisSqlConnection", MYBATIS);
            Connection connection = session.getConnection();
            return "rows=" + session.getMapper(ResMapper.class).insert(value) + " autoCommit=" + connection.getAutoCommit();
        }

        @PostMapping("/jpa")
        public String jpa(@RequestParam String value) {
            EntityManager em = (EntityManager) context.getBean("microTxEntityManager", JPA);
            boolean own = !em.getTransaction().isActive();
            if (own) {
                em.getTransaction().begin();
            }
            em.persist(new ResEntity(value));
            if (own) {
                em.getTransaction().commit();
            }
            return "persisted own=" + own;
        }

        @PostMapping("/jms")
        public String jms(@RequestParam String value) throws Exception {
            // outside a transaction the bean is null, which Spring hands out as its NullBean
            if (!(context.getBean("microTxXATopicSession", JMS) instanceof XATopicSession session)) {
                return "no session";
            }
            session.createProducer(session.createTopic(TOPIC)).send(session.createTextMessage(value));
            return "sent";
        }

        @PostMapping("/ucp")
        public String ucp(@RequestParam String value) throws Exception {
            Connection connection = (Connection) context.getBean("microTxSqlConnection", UCP);
            return "rows=" + insert(connection, "INSERT INTO res_ucp (val) VALUES (?)", value);
        }

        /**
         * An initiator that is its own participant on a promotable resource: its first connection
         * is a local transaction, committed without the coordinator, unless the connection of
         * another resource promotes it to a global one first.
         */
        @PostMapping("/promote")
        public String promote(@RequestParam String value, @RequestParam(defaultValue = "false") boolean other)
                throws Exception {
            userTransaction.begin(true);
            Connection local = (Connection) context.getBean("microTxSqlConnection", PROMOTE);
            insert(local, "INSERT INTO res_promote (val) VALUES (?)", value);
            if (other) {
                context.getBean("microTxSqlConnection", PROMOTE_OTHER);
            }
            userTransaction.commit();
            return "committed";
        }

        /** A connection of the other resource outside any transaction. */
        @PostMapping("/plain")
        public String plain() throws Exception {
            return "autoCommit=" + ((Connection) context.getBean("microTxSqlConnection", PROMOTE_OTHER)).getAutoCommit();
        }
    }

    static int insert(Connection connection, String sql, String value) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            return statement.executeUpdate();
        }
    }

    @Entity
    @Table(name = "res_jpa")
    public static class ResEntity {
        @Id
        String val;

        ResEntity() {
        }

        ResEntity(String val) {
            this.val = val;
        }
    }

    /**
     * The application's link of Hibernate to the library: the JDBC connection of the rmid's context
     * in the store, the enlisted one or else the one opened outside a transaction. The library closes
     * it with its context.
     */
    public static class StoreConnectionProvider implements ConnectionProvider {
        @Override
        public Connection getConnection() {
            TrmXaContext ctx = MicroTxXaTxnStoreService.getTrmXaContextS(JPA_RMID);
            return (ctx != null ? ctx : MicroTxXaTxnStoreService.getNonActiveXaContext(JPA_RMID)).connection;
        }

        @Override
        public void closeConnection(Connection connection) {
        }

        @Override
        public boolean supportsAggressiveRelease() {
            return false;
        }

        @Override
        public boolean isUnwrappableAs(Class<?> type) {
            return false;
        }

        @Override
        public <T> T unwrap(Class<T> type) {
            throw new UnsupportedOperationException();
        }
    }

    public interface ResMapper {
        @Insert("INSERT INTO res_mybatis (val) VALUES (#{val})")
        int insert(String val);
    }
}
