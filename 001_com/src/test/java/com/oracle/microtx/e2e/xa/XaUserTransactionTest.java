/*
 * Drives XaTestApplication's UserTransaction endpoint with step scripts, then checks each step's
 * answer and how many tagged rows PostgreSQL holds. The cases cover commit, rollback,
 * rollback-only, a suspended stretch, steps given out of order, a property carried on the begin
 * request, and ending a transaction from a second request through its URLs. One test adds a
 * recording interceptor to the XA RestTemplate and removes it afterwards.
 */
package com.oracle.microtx.e2e.xa;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/** Issue job 1: an initiator's UserTransaction around a participant call, against the stand-in and PostgreSQL. */
class XaUserTransactionTest extends XaTestBase {

    /**
     * The same template bean the application's initiator steps send through, so an interceptor
     * added here sees their requests.
     */
    @Autowired
    @Qualifier("MicroTxXaRestTemplate")
    RestTemplate xaRestTemplate;

    /** The participant's row shows in PostgreSQL only after a commit; status is the coordinator's. */
    @Test
    void commitMakesTheParticipantsRowVisibleAndStatusComesFromTheCoordinator() throws Exception {
        String tag = tag();
        List<String> out = steps("begin,call,status,commit,status", tag);
        // The begin line holds a fresh gtrid, so it is matched against itself. Status is compared
        // before and after commit.
        assertThat(out).containsExactly(out.get(0), "call=inserted", "status=0", "commit=committed", "status=3");
        assertThat(rows(tag)).isEqualTo(1);
    }

    /** Rollback, rollback-only and a suspended stretch; the last column is what stays in PostgreSQL. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "begin,call,rollback|rollback=rolled back|0",
            "begin,call,rollback-only,status,commit|commit=RollbackException: Transaction marked as rollback only|0",
            "begin,call,rollback-only,status|status=1|0",
            // the call made while suspended is outside the transaction and commits on its own
            "begin,suspend,call,resume,call,rollback|rollback=rolled back|1"})
    void onlyCommittedWorkStays(String steps, String last, int rows) throws Exception {
        String tag = tag();
        List<String> out = steps(steps, tag);
        assertThat(out).last().isEqualTo(last);
        // Every call step must have answered "inserted", so a missing row comes from how the
        // transaction ended, not from a failed insert.
        assertThat(out).filteredOn(line -> line.startsWith("call=")).containsOnly("call=inserted");
        assertThat(rows(tag)).isEqualTo(rows);
    }

    /** The initiator's own branch, already ended by commit, is rolled back by the coordinator. */
    @Test
    void rollbackOnlyCommitRollsBackTheInitiatorsOwnBranch() throws Exception {
        String tag = tag();
        // begin-enlist lets the own step insert on the initiator's own connection instead of
        // calling the participant.
        assertThat(steps("begin-enlist,own,rollback-only,commit", tag)).last()
                .isEqualTo("commit=RollbackException: Transaction marked as rollback only");
        assertThat(rows(tag)).isZero();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "rollback-only|IllegalStateException: No transaction associated with current thread",
            "suspend|IllegalStateException: No transaction associated with current thread",
            "begin,begin|IllegalStateException: There is already a transaction associated with the thread",
            "begin,resume|IllegalStateException: Transaction not in suspended state"})
    void refusesStepsOutOfOrder(String steps, String error) {
        // The appended rollback ends anything the steps began, so the expected error is on the
        // second-to-last line.
        List<String> out = steps(steps + ",rollback", tag());
        assertThat(out.get(out.size() - 2)).endsWith("=" + error);
    }

    @Test
    void propertiesReachTheBeginRequest() {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Records method, URI and body of each outgoing request, then passes the request on
        // unchanged.
        ClientHttpRequestInterceptor capture = (request, body, execution) -> {
            bodies.add(request.getMethod() + " " + request.getURI() + " " + new String(body));
            return execution.execute(request, body);
        };
        // Removed in the finally block so the shared bean doesn't keep capturing in later tests.
        xaRestTemplate.getInterceptors().add(capture);
        try {
            String tag = tag();
            steps("prop,begin,rollback", tag);
            // The property is set before begin and must appear in the body of the begin POST as
            // insProperties.
            assertThat(bodies).anySatisfy(body -> assertThat(body)
                    .startsWith("POST " + coordinatorUrl() + "/xa-transaction ")
                    .contains("\"insProperties\":[{\"key\":\"xa-test-prop\",\"value\":\"" + tag + "\"}]"));
        } finally {
            xaRestTemplate.getInterceptors().remove(capture);
        }
    }

    /** One request begins and calls the participant; another ends it through a transaction built from the URLs. */
    @ParameterizedTest
    @CsvSource({"commit, 1", "rollback, 0"})
    void builderEndsATransactionAnotherRequestBegan(String op, int rows) throws Exception {
        String tag = tag();
        List<String> out = steps("begin,call,urls", tag);
        // The gtrid is taken from the begin answer; the urls answer holds the internal and
        // external URLs separated by one space.
        String gtrid = out.get(0).substring("begin=".length());
        String[] urls = out.get(2).substring("urls=".length()).split(" ");
        assertThat(urls[0]).isEqualTo(coordinatorUrl() + "/xa-transaction/" + gtrid);
        assertThat(http.postForObject("/xa-test/built?internal={i}&external={e}&op={op}", null, String.class,
                Map.of("i", urls[0], "e", urls[1], "op", op))).isEqualTo(gtrid + " " + op);
        // commit leaves one row and rollback none.
        assertThat(rows(tag)).isEqualTo(rows);
    }
}
