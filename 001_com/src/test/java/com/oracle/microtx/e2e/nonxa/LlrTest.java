package com.oracle.microtx.e2e.nonxa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.common.MicroTxNonXAConfig;

import java.net.http.HttpResponse;
import java.util.UUID;

import oracle.tmm.jta.common.DataSourceInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** A plain PostgreSQL data source as the LLR branch of global transactions, beside an XA branch. */
@TestPropertySource(properties = {"spring.microtx.xa-llr-support=true",
        "spring.microtx.xa-resource-manager-id=" + NonXaTestBase.XA_RMID,
        "spring.microtx.xa-llr-delete-commit-record-interval=1500"})
class LlrTest extends NonXaTestBase {

    static final String RMID = "nonxa-llr";

    /** Registered as an application may register it: before its context, and the library's beans, start. */
    @BeforeAll
    static void register() throws Exception {
        tables();
        DataSourceInfo info = new DataSourceInfo(RMID);
        info.setLLRSupport();
        MicroTxNonXAConfig.initNonXaDataSource(plainDataSource("test"), info);
    }

    @Test
    void commitWritesTheCommitRecordWithTheLocalWorkAndCommitsTheXaBranch() throws Exception {
        String id = UUID.randomUUID().toString();
        String answer = transfer("id=" + id);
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
        HttpResponse<String> recovered = call("GET", "/microtx/tmm1/recover?rmids=" + RMID, null);
        assertEquals(200, recovered.statusCode(), recovered.body());
        assertTrue(recovered.body().contains("\"commitRecord\":\"" + gtrid + "\""), recovered.body());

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

    /** The coordinator cannot prepare the LLR branch, nor end a branch this process does not hold. */
    @Test
    void callbacksRefuseWhatTheBranchCannotDo() throws Exception {
        for (String op : new String[] {"prepare", "commit", "rollback"}) {
            HttpResponse<String> response = call("PUT", "/microtx/unknown-gtrid/" + op, branch(RMID));
            assertEquals(412, response.statusCode(), op);
            assertTrue(response.body().contains("NonXA_Exception"), op + ": " + response.body());
        }
    }

    @Test
    void outsideATransactionTheConnectionIsPlain() throws Exception {
        HttpResponse<String> response = call("GET", "/nonxa-test/plain", null);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().startsWith("autoCommit=true rows="), response.body());
    }
}
