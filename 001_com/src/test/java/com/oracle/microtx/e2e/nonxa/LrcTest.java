package com.oracle.microtx.e2e.nonxa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxNonXAConfig;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** A plain PostgreSQL data source as the LRC branch: committed like LLR, without commit records. */
@TestPropertySource(properties = {"spring.microtx.xa-lrc-support=true",
        "spring.microtx.xa-resource-manager-id=" + NonXaTestBase.XA_RMID})
class LrcTest extends NonXaTestBase {

    static final String RMID = "nonxa-lrc";

    /** Registered the short way: the branch kind from the settings, the rmid of the library. */
    @BeforeEach
    void register() throws Exception {
        MicroTxConfig.setResourceManagerId(RMID);
        MicroTxNonXAConfig.initNonXaDataSource(plainDataSource("test"));
        MicroTxConfig.setResourceManagerId(XA_RMID);
    }

    @Test
    void commitEndsTheLocalWorkWithoutACommitRecord() throws Exception {
        String id = UUID.randomUUID().toString();
        String answer = transfer("id=" + id);
        assertTrue(answer.startsWith("200 ") && answer.endsWith(" committed"), answer);
        assertEquals(1, count("SELECT count(*) FROM nonxa_local WHERE id = ?", id));
        assertEquals(1, count("SELECT count(*) FROM nonxa_xa WHERE id = ?", id));
        assertEquals(0, count("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?", gtrid(answer)));
    }

    @Test
    void recoverIsRefused() throws Exception {
        HttpResponse<String> response = call("GET", "/microtx/tmm1/recover?rmids=" + RMID, null);
        assertEquals(207, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"status\":\"NonXA_Exception\""), response.body());
    }

    /** Database postgres has no LLR_COMMIT_RECORD: an LRC branch does not need it. */
    @Test
    void registrationNeedsNoCommitRecordTable() throws Exception {
        MicroTxConfig.setResourceManagerId(RMID);
        MicroTxNonXAConfig.initNonXaDataSource(plainDataSource("postgres"));
    }
}
