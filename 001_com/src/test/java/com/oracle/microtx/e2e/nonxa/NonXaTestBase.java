/*
 * Sets up the shared state for the non-XA tests and gives them helpers for HTTP calls and database
 * checks. Before each test it creates the LLR commit-record table and the two work tables in
 * database test. It then registers the base's PostgreSQL XA data source under XA_RMID and resets
 * the process-wide LLR and LRC branch flags. Subclasses call the application with call or
 * transfer, take the gtrid from an answer with gtrid, build branch bodies with branch, and check
 * rows with count on plain connections.
 */
package com.oracle.microtx.e2e.nonxa;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.postgresql.ds.PGSimpleDataSource;

/** Tables, a plain PostgreSQL data source and HTTP calls shared by the non-XA tests. */
abstract class NonXaTestBase extends CoordinatorTestBase {

    static final String XA_RMID = "nonxa-xa";
    /**
     * One client serves every request of every subclass.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static PGSimpleDataSource plainDataSource(String database) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        // Host, port and user are fixed and no password is set; only the database name varies.
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/" + database);
        dataSource.setUser("postgres");
        return dataSource;
    }

    @BeforeEach
    void tablesAndFlags() throws Exception {
        tables();
        MicroTxConfig.initXaDataSource(postgresXaDataSource(), XA_RMID);
        // The branch kind is process-wide: give it back the settings of this test's application.
        MicroTxNonXAResourceManager.setLLRBranch(MicroTxConfig.isXaLLRSupport());
        MicroTxNonXAResourceManager.setLRCBranch(MicroTxConfig.isXaLRCSupport());
    }

    /**
     * The LLR table from the script shipped with the library; work tables of this job, the local one
     * with a unique id checked only at commit.
     */
    static void tables() throws Exception {
        try (InputStream script = NonXaTestBase.class.getResourceAsStream("/llr_commit_record.sql")) {
            // (?m) makes ^ and $ match at each line, so every line starting with -- is emptied
            // before the rest is run as one string.
            String ddl = new String(script.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            exec(ddl);
        }
        // A deferred unique constraint lets a duplicate id be inserted without error; PostgreSQL
        // checks it only at commit, so the commit fails instead.
        exec("CREATE TABLE IF NOT EXISTS nonxa_local (id VARCHAR(64),"
                + " CONSTRAINT nonxa_local_id UNIQUE (id) DEFERRABLE INITIALLY DEFERRED)");
        exec("CREATE TABLE IF NOT EXISTS nonxa_xa (id VARCHAR(64))");
    }

    static void exec(String sql) throws Exception {
        // Each call opens its own connection in JDBC's default auto-commit mode, so the statement
        // is committed as soon as it runs.
        try (Connection c = plainDataSource("test").getConnection(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    static long count(String sql, String arg) throws Exception {
        try (Connection c = plainDataSource("test").getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, arg);
            try (ResultSet rs = s.executeQuery()) {
                // The query needs exactly one ? parameter and at least one row, as count(*) gives,
                // since the result of next() is not checked.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    HttpResponse<String> call(String method, String path, String body) throws Exception {
        // The Content-Type header is always JSON; a null body is sent as an empty one.
        return HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs /nonxa-test/transfer and gives back its answer, "{gtrid} committed" and so on. */
    String transfer(String query) throws Exception {
        HttpResponse<String> response = call("POST", "/nonxa-test/transfer?" + query, null);
        // Status and body are joined by one space, for example "200 {gtrid} committed".
        return response.statusCode() + " " + response.body();
    }

    static String gtrid(String answer) {
        // This takes the second space-separated token, so "200 abc committed" gives "abc"; an
        // answer without a space throws ArrayIndexOutOfBoundsException.
        return answer.split(" ")[1];
    }

    static String branch(String rmid) {
        // The rmid goes into the JSON as it is, without escaping, as one branch with the fixed
        // bqual b1.
        return "{\"branches\":[{\"resourceManagerId\":\"" + rmid + "\",\"bqual\":\"b1\"}]}";
    }
}
