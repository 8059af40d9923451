/*
 * Serves the endpoints and the optional resource bean that the non-XA tests drive. transfer begins
 * a global transaction, posts /work once per id through the RestTemplate qualified
 * MicroTxXaRestTemplate, which carries the transaction to each call, then ends it and answers with
 * the gtrid and the outcome; work writes the id through the connection beans its flags select.
 * RecordingResource logs every call as text, which NonXaResourceTest compares in order.
 */
package com.oracle.microtx.e2e.nonxa;

import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.Xid;

import oracle.tmm.jta.nonxa.NonXAResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The application of the non-XA tests: an initiator (/nonxa-test/transfer) and a participant
 * (/nonxa-test/work, called once more with `also`) that writes through microTxNonXASqlConnection and,
 * beside it, through the XA connection microTxSqlConnection. With nonxa-test.resource set, the
 * application's own NonXAResource bean "NonXA" is the branch instead.
 */
public class NonXaTestApp {

    @RestController
    @RequestMapping("/nonxa-test")
    public static class NonXaTestController {
        @Autowired ApplicationContext context;
        @Autowired MicroTxUserTransactionService userTransaction;
        @Autowired @Qualifier("MicroTxXaRestTemplate") RestTemplate restTemplate;

        @PostMapping("/transfer")
        public String transfer(@RequestParam String id, @RequestParam(defaultValue = "true") boolean local,
                @RequestParam(defaultValue = "true") boolean xa, @RequestParam(defaultValue = "false") boolean rollback,
                @RequestParam(required = false) String also, HttpServletRequest request) throws Exception {
            userTransaction.begin();
            // The gtrid is read right after begin, so it is in the reply even when the ending
            // fails.
            String gtrid = userTransaction.getTransactionID();
            // With also set, /work runs for id and then for also, both inside the one transaction.
            for (String each : also == null ? new String[] {id} : new String[] {id, also}) {
                // getLocalPort sends the call back to this server, whose random test port is known
                // only at run time.
                restTemplate.postForObject("http://localhost:" + request.getLocalPort()
                        + "/nonxa-test/work?id={id}&local={local}&xa={xa}", null, String.class, each, local, xa);
            }
            // Only the ending is caught, turning a failure into "<gtrid> failed: <message>", which
            // LlrTest looks for; failures of begin or of /work propagate instead.
            try {
                if (rollback) {
                    userTransaction.rollback();
                } else {
                    userTransaction.commit();
                }
            } catch (Exception e) {
                return gtrid + " failed: " + e.getMessage();
            }
            return gtrid + (rollback ? " rolled back" : " committed");
        }

        @PostMapping("/work")
        public String work(@RequestParam String id, @RequestParam boolean local, @RequestParam boolean xa) throws SQLException {
            // local and xa choose the connections independently; with both false nothing is
            // written and only the NonXAResource bean, when registered, sees the branch.
            if (local) {
                insert(context.getBean("microTxNonXASqlConnection", Connection.class), "nonxa_local", id);
            }
            if (xa) {
                insert(context.getBean("microTxSqlConnection", Connection.class), "nonxa_xa", id);
            }
            return "done";
        }

        /** Outside a transaction: what the plain connection is. */
        @GetMapping("/plain")
        public String plain() throws SQLException {
            // Called outside a transaction, it reports the connection's autocommit flag beside the
            // row count.
            Connection connection = context.getBean("microTxNonXASqlConnection", Connection.class);
            try (PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM nonxa_local");
                    ResultSet rs = statement.executeQuery()) {
                rs.next();
                return "autoCommit=" + connection.getAutoCommit() + " rows=" + rs.getLong(1);
            }
        }

        private static void insert(Connection connection, String table, String id) throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + "(id) VALUES (?)")) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
        }
    }

    @Configuration
    @ConditionalOnProperty("nonxa-test.resource")
    public static class ResourceConfig {
        /**
         * Created only when nonxa-test.resource is set; the qualifier NonXA is how the library
         * finds the application's resource.
         */
        @Bean
        @Qualifier("NonXA")
        public RecordingResource nonxaTestResource() {
            return new RecordingResource();
        }
    }

    /** An application's NonXAResource that keeps its calls and commit records in memory. */
    public static class RecordingResource implements NonXAResource {
        /**
         * Copy-on-write lists, as the callbacks may add entries on server threads while the test
         * thread reads and clears calls.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        private final List<byte[]> records = new CopyOnWriteArrayList<>();

        private static String gtrid(Xid xid) {
            // UTF-8 decoding turns the gtrid bytes back into the text that the transfer reply
            // carries, so logged entries compare equal to it.
            return new String(xid.getGlobalTransactionId(), StandardCharsets.UTF_8);
        }

        @Override
        public void begin(Xid xid) {
            calls.add("begin " + gtrid(xid));
        }

        @Override
        public void commit(Xid xid, byte[] commitRecord) {
            // Entries read "commit <gtrid> <record>"; with the coordinator stub both parts are the
            // gtrid.
            calls.add("commit " + gtrid(xid) + " " + new String(commitRecord, StandardCharsets.UTF_8));
            records.add(commitRecord);
        }

        @Override
        public void rollback(Xid xid) {
            calls.add("rollback " + gtrid(xid));
        }

        @Override
        public List<byte[]> recover() {
            calls.add("recover");
            // The list itself is returned, so records added by calling commit directly, before any
            // enlistment, are reported as well.
            return records;
        }
    }
}
