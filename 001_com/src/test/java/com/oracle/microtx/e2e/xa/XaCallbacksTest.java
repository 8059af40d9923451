/*
 * Calls the /microtx XA callback endpoints over HTTP as a coordinator would, and checks status
 * codes, JSON bodies and PostgreSQL rows. inDoubt() prepares real branches in PostgreSQL and
 * remembers their xids. call() builds the request body from an "rmid:bqual" pair. endLeftovers()
 * rolls back each remembered xid after every test. The error cases cover unknown resource
 * managers, unknown branches, bodies that are not JSON and a recover call without rmids.
 */
package com.oracle.microtx.e2e.xa;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Issue job 5: the /microtx callbacks as the coordinator calls them, on branches prepared in PostgreSQL. */
class XaCallbacksTest extends XaTestBase {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Each xid prepared by inDoubt during one test, so endLeftovers can end it.
     */
    private final List<TrmXid> inDoubt = new ArrayList<>();

    /** Rolls back what a failed test left in doubt, so PostgreSQL's prepared slots stay free. */
    @AfterEach
    void endLeftovers() throws Exception {
        XAConnection xa = postgresXaDataSource().getXAConnection();
        for (TrmXid xid : inDoubt) {
            try {
                // A fresh connection is enough, because the prepared branch is addressed only by
                // its xid.
                xa.getXAResource().rollback(xid);
            } catch (XAException ended) {
                // already committed or rolled back by the test
            }
        }
        xa.close();
    }

    /** A branch of the `test` database that inserted a row tagged `tag` and was prepared, so it is in doubt. */
    private TrmXid inDoubt(String bqual, String tag) throws Exception {
        XAConnection xa = postgresXaDataSource().getXAConnection();
        // A random gtrid keeps runs apart. The bqual is what the recover test uses to tell
        // branches apart.
        TrmXid xid = new TrmXid(UUID.randomUUID().toString(), 0, bqual);
        Connection connection = xa.getConnection();
        // start, insert, end(TMSUCCESS) and prepare must come in this order. After prepare, the
        // row is not visible until a commit.
        xa.getXAResource().start(xid, XAResource.TMNOFLAGS);
        try (PreparedStatement insert = connection.prepareStatement("insert into xa_test_rows(tag) values (?)")) {
            insert.setString(1, tag);
            insert.executeUpdate();
        }
        xa.getXAResource().end(xid, XAResource.TMSUCCESS);
        xa.getXAResource().prepare(xid);
        // The connection closes while the branch stays prepared in the database.
        xa.close();
        // Recorded only after prepare succeeded.
        inDoubt.add(xid);
        return xid;
    }

    private ResponseEntity<String> call(HttpMethod method, String path, String branch, String instr) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (instr != null) {
            headers.set("microtx-instr", instr);
        }
        // "rm:bqual" becomes the branches JSON; for example, "xa-test-rm1:b1" gives
        // resourceManagerId xa-test-rm1 and bqual b1. Null, or text without a colon such as "not
        // json", is sent as it is.
        String body = branch == null || !branch.contains(":") ? branch : String.format(
                "{\"branches\":[{\"resourceManagerId\":\"%s\",\"bqual\":\"%s\"}]}", (Object[]) branch.split(":"));
        return http.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    private static String gtrid(TrmXid xid) {
        // The gtrid is UUID text, so decoding its bytes gives back the same string.
        return new String(xid.getGlobalTransactionId());
    }

    @Test
    void recoverListsTheTmmsInDoubtBranchesAndCommitOrRollbackEndsThem() throws Exception {
        // A fresh tmm name keeps this test's branches apart from others in the same database.
        String tmm = "tmm" + UUID.randomUUID().toString().substring(0, 8);
        String committed = tag();
        String rolledBack = tag();
        TrmXid mine = inDoubt(tmm + "-b1", committed);
        // This bqual shares the random part but not the tmm prefix, and recover must leave it out.
        TrmXid other = inDoubt("other-" + tmm.substring(3), rolledBack);

        ResponseEntity<String> recovered = call(HttpMethod.GET, "/microtx/" + tmm + "/recover?rmids=" + XaTestApplication.RM1, null, null);
        assertThat(recovered.getStatusCode().value()).isEqualTo(200);
        JsonNode rm = JSON.readTree(recovered.getBody()).path("recoveredTransactions").get(0);
        assertThat(rm.path("resourceManagerId").asText()).isEqualTo(XaTestApplication.RM1);
        assertThat(rm.path("status").asText()).isEqualTo("XA_OK");
        // Only this tmm's branch is listed, given as its context string.
        assertThat(rm.path("transactions").findValuesAsText("xid")).containsExactly(mine.contextString());

        // the sleep hooks of the microtx-instr header run before and after the commit
        long start = System.nanoTime();
        ResponseEntity<String> commit = call(HttpMethod.PUT, "/microtx/" + gtrid(mine) + "/commit", XaTestApplication.RM1 + ":" + tmm + "-b1",
                "ResourceBeforeCommitSleepMillis:300::ResourceAfterCommitSleepMillis:300");
        // Two 300 ms sleeps make at least 600 ms, that is 600 000 000 ns.
        assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(600_000_000L);
        assertThat(commit.getStatusCode().value()).isEqualTo(200);
        assertThat(commit.getBody()).isEqualTo("{\"status\":\"XA_OK\",\"branchStatus\":[{\"bqual\":\"" + tmm + "-b1\",\"status\":\"XA_OK\"}]}");
        // The commit made the tagged row visible.
        assertThat(rows(committed)).isEqualTo(1);

        ResponseEntity<String> rollback = call(HttpMethod.PUT, "/microtx/" + gtrid(other) + "/rollback",
                XaTestApplication.RM1 + ":other-" + tmm.substring(3), null);
        assertThat(rollback.getStatusCode().value()).isEqualTo(200);
        // Rolled back, so the tagged row never became visible.
        assertThat(rows(rolledBack)).isZero();

        // a branch PostgreSQL no longer knows
        ResponseEntity<String> again = call(HttpMethod.PUT, "/microtx/" + gtrid(mine) + "/commit", XaTestApplication.RM1 + ":" + tmm + "-b1", null);
        // A second commit of an ended branch answers 404 with XAER_NOTA, and recover then lists
        // nothing for this tmm.
        assertThat(again.getStatusCode().value()).isEqualTo(404);
        assertThat(again.getBody()).contains("\"status\":\"XAER_NOTA\"");
        assertThat(call(HttpMethod.GET, "/microtx/" + tmm + "/recover?rmids=" + XaTestApplication.RM1, null, null).getBody())
                .contains("\"transactions\":[]");
    }

    /** Answers for an unknown rmid, a branch PostgreSQL does not know, malformed bodies and missing rmids. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "PUT|/microtx/g1/prepare|xa-test-unknown:b1|412|{\"status\":\"NonXA_Exception\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"NonXA_Exception\"}]}",
            "PUT|/microtx/g1/commit|xa-test-unknown:b1|412|{\"status\":\"NonXA_Exception\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"NonXA_Exception\"}]}",
            "PUT|/microtx/g1/rollback|xa-test-unknown:b1|412|{\"status\":\"NonXA_Exception\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"NonXA_Exception\"}]}",
            "PUT|/microtx/g1/prepare|xa-test-rm1:b1|404|{\"status\":\"XAER_NOTA\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"XAER_NOTA\"}]}",
            "DELETE|/microtx/g1|xa-test-unknown:b1|200|{\"status\":\"XA_OK\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"default\"}]}",
            "PUT|/microtx/g1/prepare|not json|500|Prepare operation failed for transaction [g1]",
            "PUT|/microtx/g1/commit?onePhase=true|not json|500|Commit operation failed for transaction [g1]",
            "PUT|/microtx/g1/rollback|not json|500|Rollback operation failed for transaction [g1]",
            "DELETE|/microtx/g1|not json|500|Forget operation failed for transaction [g1]",
            "GET|/microtx/tmm1/recover?rmids=xa-test-unknown||404|{\"recoveredTransactions\":[{\"resourceManagerId\":\"xa-test-unknown\",\"status\":\"XAER_NOTA\",\"transactions\":[{\"xid\":null,\"commitRecord\":null}]}]}",
            "GET|/microtx/tmm1/recover||500|Internal Server Error"})
    void errorAnswers(HttpMethod method, String path, String branch, int status, String body) {
        // No microtx-instr header is sent. startsWith lets 500 bodies carry text after the
        // message. An unknown rmid gives 412 for prepare, commit and rollback, but 200 for forget.
        ResponseEntity<String> response = call(method, path, branch, null);
        assertThat(response.getStatusCode().value()).isEqualTo(status);
        assertThat(response.getBody()).startsWith(body);
    }
}
