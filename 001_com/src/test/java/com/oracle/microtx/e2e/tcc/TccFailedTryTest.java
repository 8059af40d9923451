/*
 * Checks over HTTP that a try handler which throws leaves no TCC transaction on its worker thread.
 * The failed POST answers 409 with a transaction Link. Then a GET to a non-TCC controller, served
 * on the same single thread, must answer 200 with no Link header.
 */
package com.oracle.microtx.e2e.tcc;

import static org.assertj.core.api.Assertions.assertThat;

import com.oracle.microtx.e2e.CoordinatorTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/** One worker thread serves every request, so the request after a failed try runs on its thread. */
@TestPropertySource(properties = "server.tomcat.threads.max=1")
class TccFailedTryTest extends CoordinatorTestBase {

    @Autowired
    TestRestTemplate http;

    @Test
    void aFailedTryLeavesNoTransactionForTheNextRequestOnItsThread() {
        ResponseEntity<String> failed = http.postForEntity("/tcc-test/participant/ok/fails", null, String.class);
        assertThat(failed.getStatusCode().value()).isEqualTo(409);
        assertThat(failed.getHeaders().getFirst("Link")).contains("tcc-transaction");

        ResponseEntity<String> plain = http.getForEntity("/tcc-test/plain/events", String.class);
        assertThat(plain.getStatusCode().value()).isEqualTo(200);
        // A Link here would mean that transaction state from the failed request was still bound to
        // the thread.
        assertThat(plain.getHeaders().get("Link")).isNull();
    }
}
