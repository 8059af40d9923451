/*
 * Drives TCC end to end through TccTestApp's controllers. Each test posts to an initiator or
 * participant route and checks several things: the JSON map the controller reports, the Link
 * headers it answers with, the confirm and cancel calls recorded in TccTestApp.EVENTS, and the
 * state the coordinator reports. The initiate helper adds a trace header, a bearer token and a
 * refresh token, so tests can see which of them reached the participant. Parsing of participant
 * Link header values is checked directly on MicroTxTccInterceptorService.
 */
package com.oracle.microtx.e2e.tcc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;
import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.tcc.filters.MicroTxTccInterceptorService;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/**
 * TCC through the running application (TccTestApp's controllers) against the coordinator stand-in:
 * the initiator calls the participant over HTTP and has the coordinator confirm or cancel it.
 */
@TestPropertySource(properties = "spring.microtx.propagation-active=true")
class TccTest extends CoordinatorTestBase {

    /**
     * Relation type of the transaction link. The participant's answer must carry it unquoted after
     * the transaction URL, while the inbound Link built by one test quotes it.
     */
    private static final String TXN_REL = "https://otmm.oracle.com/tcc-transaction";

    @Autowired
    TestRestTemplate http;

    @Autowired
    MicroTxTccInterceptorService interceptorService;

    /**
     * Posts to Initiator.run and returns the map that run builds. via picks the HTTP client, end
     * picks confirm or cancel, with or without an extra participant, and participant names the
     * participant route.
     */
    private JsonNode initiate(String via, String end, String participant) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("traceparent", "00-tcc-01");
        headers.setBearerAuth("t1");
        headers.set("refresh-token", "r1");
        return http.postForObject("/tcc-test/initiator/{via}/{end}/{p}", new HttpEntity<>(headers), JsonNode.class,
                via, end, participant);
    }

    /** Jobs 1 and 3: each client carries the Link, trace and authorization headers and records the participant. */
    @ParameterizedTest
    @CsvSource({"rest,confirm", "rest,cancel-extra", "webclient,confirm-extra", "feign,cancel"})
    void initiatorCallsTheParticipantAndTheCoordinatorEndsEveryParticipant(String via, String end) {
        JsonNode out = initiate(via, end, "ok");

        String txnId = out.get("txnId").asText();
        // The transaction URL is built from coordinatorUrl() and the id, so both txnUrl and the
        // forwarded Link must match it exactly.
        String txnUrl = coordinatorUrl() + "/tcc-transaction/" + txnId;
        assertThat(out.get("txnUrl").asText()).isEqualTo(txnUrl);
        // The initiator's @TCC limit of 30 seconds, read back in milliseconds.
        assertThat(out.get("timeLimit").asLong()).isEqualTo(30_000);
        JsonNode answer = out.get("answer");
        assertThat(answer.get("joined").asText()).isEqualTo(txnId);
        assertThat(answer.get("Link").asText()).isEqualTo("<" + txnUrl + ">; rel=" + TXN_REL);
        assertThat(answer.get("traceparent").asText()).isEqualTo("00-tcc-01");
        assertThat(answer.get("authorization").asText()).isEqualTo("Bearer t1");
        assertThat(answer.get("refresh-token").asText()).isEqualTo("r1");
        // The participant registers one URI built from its name and the txnId, so exactly one
        // recorded entry, for "ok", is expected.
        assertThat(out.get("recorded").get(0).asText()).isEqualTo(baseUrl() + "/tcc-test/participant/ok/" + txnId);
        assertThat(out.get("recorded")).hasSize(1);
        // Example: end "cancel-extra" gives verb cancel and status Cancelled, and it expects both
        // "cancel ok/<id>" and "cancel extra/<id>".
        String verb = end.startsWith("confirm") ? "confirm" : "cancel";
        String status = verb.equals("confirm") ? "Confirmed" : "Cancelled";
        assertThat(out.at("/outcome/value").asText()).isEqualTo(status);
        assertThat(out.get("stateAfter").asText()).isEqualTo(status);
        List<String> expected = end.endsWith("-extra")
                ? List.of(verb + " ok/" + txnId, verb + " extra/" + txnId) : List.of(verb + " ok/" + txnId);
        // EVENTS is shared by all tests, so only entries ending in this txnId are compared.
        assertThat(TccTestApp.EVENTS).filteredOn(e -> e.endsWith("/" + txnId)).containsExactlyInAnyOrderElementsOf(expected);
    }

    @ParameterizedTest
    @ValueSource(strings = {"rest", "webclient", "feign"})
    void traceHeadersGoAlongOnlyWhenPropagationIsActive(String via) {
        // With trace propagation off, traceparent must be absent on the participant while
        // authorization is still forwarded.
        MicroTxConfig.setPropagateTraceHeaders(false);

        JsonNode answer = initiate(via, "cancel", "ok").get("answer");

        // The participant puts null for an absent header, which Jackson reads as a null node.
        assertThat(answer.get("traceparent").isNull()).isTrue();
        assertThat(answer.get("authorization").asText()).isEqualTo("Bearer t1");
    }

    /** A WebClient call with an authorization of its own sends the caller's on as the token header, once. */
    @Test
    void callWithItsOwnAuthorizationCarriesTheCallersAsTheTokenOnce() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth("t1");
        headers.set("oracle-tmm-authz-token", "a1");
        JsonNode answer = http.postForObject("/tcc-test/initiator/webclient-own/cancel/ok", new HttpEntity<>(headers),
                JsonNode.class).get("answer");

        // The webclient-own route sets its own authorization, so the caller's bearer token must
        // arrive in oracle-tmm-authz-token instead. isEqualTo proves it came once, since the
        // participant joins repeated values with " | ".
        assertThat(answer.get("authorization").asText()).isEqualTo("Bearer own");
        assertThat(answer.get("oracle-tmm-authz-token").asText()).isEqualTo("Bearer t1");
    }

    /** Job 2: the participant joins the transaction of the Link header and answers with its own link. */
    @Test
    void participantJoinsTheLinkedTransactionAndAnswersWithItsParticipantLink() {
        String txnUrl = coordinatorUrl() + "/tcc-transaction/joined-1";
        HttpHeaders headers = new HttpHeaders();
        // The rel value is quoted here, and the participant must still recognise the link.
        headers.set("Link", "<" + txnUrl + ">; rel=\"" + TXN_REL + "\"");
        long before = System.currentTimeMillis();

        ResponseEntity<JsonNode> response = http.postForEntity("/tcc-test/participant/ok", new HttpEntity<>(headers), JsonNode.class);

        long after = System.currentTimeMillis();
        assertThat(response.getBody().get("joined").asText()).isEqualTo("joined-1");
        // The participant reads its limit before setting 5000, so zero shows that a Link without a
        // timeLimit gives no limit on join.
        assertThat(response.getBody().get("timeLimitOnJoin").asLong()).isZero();
        // The answer must be the participant link with an absolute timeLimit, then the transaction
        // link. Everything except the digits is quoted, so the match is exact.
        Matcher link = Pattern.compile(Pattern.quote("<" + baseUrl() + "/tcc-test/participant/ok/joined-1>; rel=\""
                + "https://otmm.oracle.com/tcc-participant\"; timeLimit=\"") + "(\\d+)\","
                + Pattern.quote("<" + txnUrl + ">; rel=" + TXN_REL)).matcher(response.getHeaders().getFirst("Link"));
        assertThat(link.matches()).isTrue();
        // The participant sets 5000 ms, so the deadline lies between the request's start and end
        // plus 5000. For example, before=1000 and after=1020 allow 6000 to 6020.
        assertThat(Long.parseLong(link.group(1))).isBetween(before + 5000, after + 5000);
    }

    /** Job 4: no transaction on the request; a participant that fails to confirm or cancel. */
    @Test
    void requestWithoutTccTransactionHasNoneToConfirm() {
        // Plain has no @TCC, so confirm throws, and the handler answers with the exception's
        // simple name.
        ResponseEntity<String> response = http.postForEntity("/tcc-test/plain/confirm", null, String.class);

        assertThat(response.getBody()).isEqualTo("TccUnknownTransactionException");
        assertThat(response.getHeaders().get("Link")).isNull();
    }

    @ParameterizedTest
    @CsvSource({"confirm,FailedToConfirm", "cancel,FailedToCancel"})
    void failingParticipantMakesTheEndHeuristicAndTheStateIsReadFromTheCoordinator(String end, String state) {
        // The "fail" participant answers 500 to both the PUT and the DELETE.
        JsonNode out = initiate("rest", end, "fail");

        // Reading the state before the end call throws TccUnknownTransactionException, which
        // state() reports by its name.
        assertThat(out.get("stateBefore").asText()).isEqualTo("TccUnknownTransactionException");
        // The heuristic message must name the failing participant's URI and the failed status.
        assertThat(out.get("outcome").asText()).startsWith("TccHeuristicException: Conflict")
                .contains("/tcc-test/participant/fail/" + out.get("txnId").asText(), "status=" + state);
        assertThat(out.get("stateAfter").asText()).isEqualTo(state);
    }

    @Test
    void participantLinksAreReadFromEveryLinkHeaderValue() {
        // Three values: a participant then the transaction link, with a quoted timeLimit; a
        // participant with no timeLimit; and the transaction link before a participant with an
        // unquoted timeLimit.
        List<TccParticipantLinks> links = interceptorService.getParticipantLinks(List.of(
                "<http://a/p1>; rel=\"https://otmm.oracle.com/tcc-participant\"; timeLimit=\"30\",<http://c/t>; rel=" + TXN_REL,
                "<http://a/p2>; rel=\"https://otmm.oracle.com/tcc-participant\"",
                "<http://c/t>; rel=" + TXN_REL + ", <http://a/p3>; rel=\"https://otmm.oracle.com/tcc-participant\"; timeLimit=45"));

        // Transaction links are skipped, order is kept across values, and a missing timeLimit
        // reads as 0.
        assertThat(links).extracting(l -> l.getParticipantUri().toString(), TccParticipantLinks::getTimelimit)
                .containsExactly(tuple("http://a/p1", 30L), tuple("http://a/p2", 0L), tuple("http://a/p3", 45L));
        // A null list is refused with MicroTxException rather than giving an empty result.
        assertThatThrownBy(() -> interceptorService.getParticipantLinks(null)).isInstanceOf(MicroTxException.class);
    }
}
