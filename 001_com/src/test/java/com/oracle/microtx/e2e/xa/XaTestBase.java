/*
 * Provides the shared setup and helpers for the XA end-to-end tests. It creates the rows table
 * once per class and resets the default rmid before each test. Its helpers make unique tags, count
 * committed rows over a direct JDBC connection, and post UserTransaction step scripts to
 * XaTestApplication.
 */
package com.oracle.microtx.e2e.xa;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** The XA tests' common ground: the rows table, the default rmid, and calls to XaTestApplication. */
abstract class XaTestBase extends CoordinatorTestBase {

    @Autowired
    TestRestTemplate http;

    @BeforeAll
    static void rowsTable() throws SQLException {
        // "if not exists" lets every test class run this setup against the same database.
        try (Connection c = connect()) {
            c.createStatement().execute("create table if not exists xa_test_rows (tag text not null)");
        }
    }

    @BeforeEach
    void defaultRmid() {
        // Resetting here keeps an rmid chosen by one test from carrying into the next.
        MicroTxConfig.setResourceManagerId(XaTestApplication.RM1);
    }

    static Connection connect() throws SQLException {
        // This connection is opened outside any XA transaction, so a count made through it only
        // sees rows that have been committed.
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
    }

    static String tag() {
        // A random tag per test keeps rows apart in the shared table.
        return "xa-" + UUID.randomUUID();
    }

    /** Committed rows with this tag. */
    static int rows(String tag) throws SQLException {
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement("select count(*) from xa_test_rows where tag = ?")) {
            q.setString(1, tag);
            try (ResultSet r = q.executeQuery()) {
                // count(*) always yields exactly one row, so the result of next() is not checked.
                r.next();
                return r.getInt(1);
            }
        }
    }

    /** Runs XaTestApplication's UserTransaction steps and answers one "step=result" line per step. */
    List<String> steps(String steps, String tag) {
        // The array is returned in step order, one "step=result" line per step.
        return Arrays.asList(http.postForObject("/xa-test/ut?steps={s}&tag={t}", null, String[].class, steps, tag));
    }
}
