package com.oracle.microtx.e2e.nonxa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/** The application's own NonXAResource bean "NonXA" as the LLR branch, enlisted when a request joins. */
@TestPropertySource(properties = {"nonxa-test.resource=true", "spring.microtx.xa-llr-support=true",
        "spring.microtx.xa-resource-manager-id=nonxa-res"})
class NonXaResourceTest extends NonXaTestBase {

    @Autowired
    NonXaTestApp.RecordingResource resource;

    @BeforeEach
    void forget() {
        resource.calls.clear();
    }

    /** Recover is what a restarted participant is asked first: the resource answers before any enlistment. */
    @Test
    void beginCommitRollbackAndRecoverGoThroughTheResource() throws Exception {
        resource.commit(new TrmXid("before-start", 0, "b1"), "before-start".getBytes());
        HttpResponse<String> first = call("GET", "/microtx/tmm1/recover?rmids=nonxa-res", null);
        assertEquals(200, first.statusCode(), first.body());
        assertTrue(first.body().contains("\"commitRecord\":\"before-start\""), first.body());
        resource.calls.clear();

        String committed = gtrid(transfer("id=" + UUID.randomUUID() + "&local=false&xa=false"));
        String rolledBack = gtrid(transfer("id=" + UUID.randomUUID() + "&local=false&xa=false&rollback=true"));
        // the stand-in sends the gtrid as the commit record of an LLR branch
        assertEquals(List.of("begin " + committed, "commit " + committed + " " + committed,
                "begin " + rolledBack, "rollback " + rolledBack), resource.calls);

        HttpResponse<String> recovered = call("GET", "/microtx/tmm1/recover?rmids=nonxa-res", null);
        assertEquals(200, recovered.statusCode(), recovered.body());
        assertTrue(recovered.body().contains("\"commitRecord\":\"" + committed + "\""), recovered.body());
        assertEquals("recover", resource.calls.get(4));
    }
}
