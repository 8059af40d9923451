package com.oracle.microtx.e2e.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import oracle.tmm.jta.common.DataSourceInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;
import org.springframework.test.context.TestPropertySource;

/**
 * An initiator that is its own participant, with spring.microtx.xa-promotable-active=true, on MariaDB
 * (and one request thread, so that a later request finds what an earlier one left on it):
 * the library takes every data source that is not PostgreSQL for Oracle Database, so this runs the
 * Oracle paths of promotion as far as a database other than Oracle lets them go.
 */
@TestPropertySource(properties = {"spring.microtx.xa-promotable-active=true", "server.tomcat.threads.max=1"})
class PromotionTest extends CoordinatorTestBase {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static MariaDbDataSource mariaDb() throws Exception {
        MariaDbDataSource dataSource = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/test");
        dataSource.setUser("root");
        return dataSource;
    }

    @BeforeAll
    static void resources() throws Exception {
        try (Connection c = mariaDb().getConnection(); PreparedStatement s =
                c.prepareStatement("CREATE TABLE IF NOT EXISTS res_promote (val VARCHAR(64))")) {
            s.execute();
        }
        DataSourceInfo promote = new DataSourceInfo("res-promote");
        promote.setDataSourceName(ResTestApp.PROMOTE);
        MicroTxConfig.initXaDataSource(mariaDb(), promote);
        DataSourceInfo other = new DataSourceInfo("res-promote-other");
        other.setDataSourceName(ResTestApp.PROMOTE_OTHER);
        MicroTxConfig.initXaDataSource(postgresXaDataSource(), other);
    }

    /**
     * Alone, the local transaction commits without the coordinator. A second resource promotes it:
     * the coordinator stand-in begins the global transaction with the branch, and then only Oracle
     * Database's own XAResource can start that branch on the running local transaction
     * (OracleXAResource, start with TMPROMOTE): MariaDB's is not one, so promotion fails with
     * TrmPromoteException, the request with 500, and the local work is rolled back.
     */
    @Test
    void localTransactionCommitsAloneAndStopsAtPromotion() throws Exception {
        String local = UUID.randomUUID().toString();
        assertEquals("200 committed", post("/res-test/promote?value=" + local));
        assertEquals(1, count(local));
        // the one request thread serves a request outside any transaction next
        assertEquals("200 autoCommit=true", post("/res-test/plain"));

        String promoted = UUID.randomUUID().toString();
        assertTrue(post("/res-test/promote?other=true&value=" + promoted).startsWith("500 "));
        assertEquals(0, count(promoted));
    }

    String post(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    static long count(String value) throws Exception {
        try (Connection c = mariaDb().getConnection();
                PreparedStatement s = c.prepareStatement("SELECT count(*) FROM res_promote WHERE val = ?")) {
            s.setString(1, value);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
