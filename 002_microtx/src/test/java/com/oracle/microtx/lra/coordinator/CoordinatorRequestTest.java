/*
 * Checks two pieces of join input without a running server: the Link value that compensatorLinks
 * builds for a participant class, and which incoming headers PropagatedHeaders keeps. The class
 * sits in the coordinator package so that it can call the protected compensatorLinks.
 */
package com.oracle.microtx.lra.coordinator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.Complete;
import com.oracle.microtx.springboot.lra.coordinator.MicroTxCoordinatorClient;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * What a join carries: the participant's links, and the headers that travel on.
 */
class CoordinatorRequestTest {

    @RequestMapping("/orders")
    static class Orders {
        /**
         * This method has a Spring mapping, so its link is the base URI plus the class and method
         * paths.
         */
        @Complete
        @PutMapping("/complete")
        public void complete() {
        }

        /**
         * No mapping, so its link falls under /lra-participant with the simple class name and the
         * method name, as the expected string shows.
         */
        @Compensate
        public void undo() {
        }
    }

    @Test
    void linksNameTheRestAndNonRestCallbacksPresent() {
        String links = new MicroTxCoordinatorClient()
                .compensatorLinks(new ParticipantService().participant("http://localhost:8082", Orders.class));
        // Only complete and compensate appear, in that order, because Orders has no status,
        // forget, after or leave method.
        assertEquals("<http://localhost:8082/orders/complete>; rel=\"complete\","
                + "<http://localhost:8082/lra-participant/compensate/Orders/undo>; rel=\"compensate\"", links);
    }

    @Test
    void headersWithAPrefixAndTheTokenTravelOnAndNoopCarriesNone() {
        Map<String, List<String>> incoming = Map.of("x-b3-traceid", List.of("1"),
                "Oracle-Tmm-Tx-Token", List.of("t"), "Authorization", List.of("a"));
        // The prefix is lower-cased, so x-b3-traceid matches. The token header is kept by its name
        // even though no prefix matches it, and Authorization is dropped.
        PropagatedHeaders headers = new PropagatedHeaders(Set.of("X-B3-"));
        headers.scan(incoming);
        assertEquals(Set.of("x-b3-traceid", "Oracle-Tmm-Tx-Token"), headers.toMap().keySet());

        PropagatedHeaders noop = PropagatedHeaders.noop();
        noop.scan(incoming);
        assertTrue(noop.toMap().isEmpty());
    }
}
