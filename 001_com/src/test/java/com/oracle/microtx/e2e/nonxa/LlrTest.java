/*
 * Runs end-to-end checks of an LLR branch: a plain PostgreSQL data source under its own rmid,
 * written beside an XA branch and driven by the coordinator stub, with outcomes read back from
 * nonxa_local, nonxa_xa and LLR_COMMIT_RECORD. The properties enable LLR, name the XA rmid and set
 * the commit-record delete interval to 1500, which the recovery test's 1600 ms sleep outlasts.
 */
package com.oracle.microtx.e2e.nonxa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.common.MicroTxNonXAConfig;

import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** A plain PostgreSQL data source as the LLR branch of global transactions, beside an XA branch. */
@TestPropertySource(properties = {"spring.microtx.xa-llr-support=true",
        "spring.microtx.xa-resource-manager-id=" + NonXaTestBase.XA_RMID,
        "spring.microtx.xa-llr-delete-commit-record-interval=1500"})
class LlrTest extends NonXaTestBase {

    // This rmid is what the recover calls name in rmids and what the refused callbacks carry as
    // their branch.
    static final String RMID = "nonxa-llr";

    /** Registered as an application may register it: before its context, and the library's beans, start. */
    @BeforeAll
    static void register() throws Exception {
        tables();
        // setLLRSupport marks this rmid as LLR here, while LrcTest registers without
        // DataSourceInfo and takes the kind from the settings.
        DataSourceInfo info = new DataSourceInfo(RMID);
        info.setLLRSupport();
        MicroTxNonXAConfig.initNonXaDataSource(plainDataSource("test"), info);
    }

    @Test
    void commitWritesTheCommitRecordWithTheLocalWorkAndCommitsTheXaBranch() throws Exception {
        String id = UUID.randomUUID().toString();
        String answer = transfer("id=" + id);
        // The application replies with the gtrid and the outcome, and the answer checked here also
        // starts with the status code, e.g. "200 <gtrid> committed".
        assertTrue(answer.startsWith("200 ") && answer.endsWith(" committed"), answer);
        String gtrid = gtrid(answer);
        assertEquals(1, count("SELECT count(*) FROM nonxa_local WHERE id = ?", id));
        assertEquals(1, count("SELECT count(*) FROM nonxa_xa WHERE id = ?", id));
        // the stand-in sends the gtrid as the commit record of an LLR branch only
        assertEquals(1, count("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ? AND RECORDSTR = GTRID", gtrid));
    }

    @Test
    void aSecondCallInTheTransactionGoesOnInTheSameLocalBranch() throws Exception {
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        // also makes the initiator call /work a second time with another id, and xa=false keeps
        // both calls on the local connection, so both rows show one shared branch.
        String answer = transfer("id=" + first + "&also=" + second + "&xa=false");
        assertTrue(answer.endsWith(" committed"), answer);
        assertEquals(1, count("SELECT count(*) FROM nonxa_local WHERE id = ?", first));
        assertEquals(1, count("SELECT count(*) FROM nonxa_local WHERE id = ?", second));
    }

    @Test
    void rollbackUndoesTheLocalWorkAndTheXaBranch() throws Exception {
        String id = UUID.randomUUID().toString();
        String answer = transfer("id=" + id + "&rollback=true");
        assertTrue(answer.endsWith(" rolled back"), answer);
        assertEquals(0, count("SELECT count(*) FROM nonxa_local WHERE id = ?", id));
        assertEquals(0, count("SELECT count(*) FROM nonxa_xa WHERE id = ?", id));
        assertEquals(0, count("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?", gtrid(answer)));
    }

    /** The local commit fails (a deferred unique id): the prepared XA branch is rolled back. */
    @Test
    void failedLocalCommitRollsBackThePreparedXaBranch() throws Exception {
        String id = UUID.randomUUID().toString();
        // This transfer puts the id in nonxa_local alone, so the next one can write nonxa_xa but
        // cannot commit a second local row; afterwards only the first local row remains.
        assertTrue(transfer("id=" + id + "&xa=false").endsWith(" committed"));
        String answer = transfer("id=" + id);
        assertTrue(answer.contains(" failed: "), answer);
        assertEquals(1, count("SELECT count(*) FROM nonxa_local WHERE id = ?", id));
        assertEquals(0, count("SELECT count(*) FROM nonxa_xa WHERE id = ?", id));
        assertEquals(0, count("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?", gtrid(answer)));
    }

    @Test
    void recoverReturnsRecentCommitRecordsAndDeletesOlderOnes() throws Exception {
        String gtrid = gtrid(transfer("id=" + UUID.randomUUID() + "&xa=false"));
        // The gtrid, which the coordinator stub sends as the record's content, is looked for in
        // the recover reply of the LLR rmid.
        HttpResponse<String> recovered = call("GET", "/microtx/tmm1/recover?rmids=" + RMID, null);
        assertEquals(200, recovered.statusCode(), recovered.body());
        assertTrue(recovered.body().contains("\"commitRecord\":\"" + gtrid + "\""), recovered.body());

        // Once past the 1500 interval the record is no longer reported; its row may be deleted a
        // little later, so the count is polled every 100 ms, up to 50 times.
        Thread.sleep(1600);
        recovered = call("GET", "/microtx/tmm1/recover?rmids=" + RMID, null);
        assertEquals(200, recovered.statusCode(), recovered.body());
        assertFalse(recovered.body().contains(gtrid), recovered.body());
        long left = 1;
        for (int i = 0; i < 50 && left > 0; i++) {
            Thread.sleep(100);
            left = count("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?", gtrid);
        }
        assertEquals(0, left);
    }

    /** Recover of an XA rmid and then of the LLR one without commit records: the LLR entry lists none of the XA branches. */
    @Test
    void recoverAnswersEachRmidWithItsOwnTransactions() throws Exception {
        // Emptying the table keeps the LLR entry empty whatever earlier tests committed.
        exec("DELETE FROM LLR_COMMIT_RECORD");
        // A fresh tmm name starts the branch qualifier and the recover path, so the XA entry is
        // expected to hold exactly this xid and no branch left by other tests.
        String tmm = "tmm" + UUID.randomUUID().toString().substring(0, 8);
        TrmXid xid = new TrmXid(UUID.randomUUID().toString(), 0, tmm + "-b1");
        XAConnection xa = postgresXaDataSource().getXAConnection();
        try {
            // The branch is started, ended and prepared directly on PostgreSQL, outside the
            // library, so it stays in doubt for recover to find.
            xa.getXAResource().start(xid, XAResource.TMNOFLAGS);
            try (PreparedStatement insert = xa.getConnection().prepareStatement("INSERT INTO nonxa_xa (id) VALUES (?)")) {
                insert.setString(1, tmm);
                insert.executeUpdate();
            }
            xa.getXAResource().end(xid, XAResource.TMSUCCESS);
            xa.getXAResource().prepare(xid);

            HttpResponse<String> recovered = call("GET", "/microtx/" + tmm + "/recover?rmids=" + XA_RMID + "," + RMID, null);
            assertEquals(200, recovered.statusCode(), recovered.body());
            JsonNode entries = new ObjectMapper().readTree(recovered.body()).path("recoveredTransactions");
            // Entries are read by position: index 0 for the XA rmid, index 1 for the LLR one, in
            // the order rmids lists them.
            assertEquals(List.of(xid.contextString()), entries.get(0).path("transactions").findValuesAsText("xid"));
            assertEquals(0, entries.get(1).path("transactions").size(), recovered.body());
        } finally {
            xa.getXAResource().rollback(xid);
            xa.close();
        }
    }

    /** The coordinator cannot prepare the LLR branch, nor end a branch this process does not hold. */
    @Test
    void callbacksRefuseWhatTheBranchCannotDo() throws Exception {
        for (String op : new String[] {"prepare", "commit", "rollback"}) {
            // unknown-gtrid belongs to no transfer, and the body is built from the LLR rmid; each
            // operation must answer 412 with NonXA_Exception.
            HttpResponse<String> response = call("PUT", "/microtx/unknown-gtrid/" + op, branch(RMID));
            assertEquals(412, response.statusCode(), op);
            assertTrue(response.body().contains("NonXA_Exception"), op + ": " + response.body());
        }
    }

    @Test
    void outsideATransactionTheConnectionIsPlain() throws Exception {
        HttpResponse<String> response = call("GET", "/nonxa-test/plain", null);
        assertEquals(200, response.statusCode(), response.body());
        // Only the autocommit flag is pinned; the row count varies with what earlier tests
        // committed.
        assertTrue(response.body().startsWith("autoCommit=true rows="), response.body());
    }
}
