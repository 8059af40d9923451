/*
 * Checks the round trip of a TCC participant link: the text MicroTxLinkHeaderVal renders, then the
 * same text read back by the interceptor service's parser.
 */
package com.oracle.microtx.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.oracle.microtx.tcc.filters.MicroTxTccInterceptorService;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;

import java.util.List;

import org.junit.jupiter.api.Test;

class MicroTxLinkHeaderValTest {

    /**
     * The participant links one service renders are what the TCC client filter of its caller parses.
     */
    @Test
    void participantLinkIsReadBackByTheTccLinkParser() {
        String link = new MicroTxLinkHeaderVal.Builder()
                .baseUri("http://localhost:8082/bookings/7")
                .rel("https://otmm.oracle.com/tcc-participant")
                .param("timeLimit", "30000")
                .build().toString();
        assertThat(link).isEqualTo(
                "<http://localhost:8082/bookings/7>; rel=\"https://otmm.oracle.com/tcc-participant\"; timeLimit=\"30000\"");

        // The participant link and a transaction link with an unquoted rel are joined by a comma
        // into one header value; only the participant entry is expected back, with its URI and its
        // timeLimit as a long.
        List<TccParticipantLinks> parsed = new MicroTxTccInterceptorService()
                .getParticipantLinks(List.of(link + ",<http://localhost:9000/api/v1/tcc-transaction/t1>; rel=https://otmm.oracle.com/tcc-transaction"));
        assertThat(parsed).singleElement().satisfies(p -> {
            assertThat(p.getParticipantUri()).hasToString("http://localhost:8082/bookings/7");
            assertThat(p.getTimelimit()).isEqualTo(30000L);
        });
    }
}
