/*
 * Starts the application with a coordinator URL on port 1, where nothing answers. It checks that
 * an @LRA method then fails with 500 without running, sends no LRA header and leaves the
 * coordinator type unvalidated. A method without LRA annotations is still served as usual. Orders
 * supplies one REQUIRES_NEW method, a compensate callback so that the participant is accepted, and
 * a plain GET.
 */
package com.oracle.microtx.springboot.lra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient.CoordinatorType;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.LRAResponse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application as MicroTxLRAClientMain starts it, with a coordinator URL where nothing answers.
 */
@SpringBootTest(classes = {MicroTxLRAClientMain.class, LraApplicationTest.Orders.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.microtx.lra.coordinator-url=http://127.0.0.1:1/api/v1/lra-coordinator",
                "spring.microtx.lra.participant-url=http://127.0.0.1:1"})
class LraApplicationTest {

    // Counts runs of create; it is static because Spring, not the test, creates Orders.
    static final AtomicInteger created = new AtomicInteger();

    @RestController
    @RequestMapping("/orders")
    static class Orders {

        @LRA(LRA.Type.REQUIRES_NEW)
        @PostMapping("/new")
        public String create() {
            created.incrementAndGet();
            return "created";
        }

        @Compensate
        @PutMapping("/compensate")
        public ResponseEntity<Object> compensate() {
            return LRAResponse.compensated();
        }

        @GetMapping("/plain")
        public String plain() {
            return "plain";
        }
    }

    @Autowired
    TestRestTemplate rest;

    /** The type is one static field: another test class may have found a coordinator before. */
    @BeforeAll
    static void noCoordinatorFoundYet() {
        // Sets the protected static field directly, since the class offers only a getter.
        ReflectionTestUtils.setField(AbstractCoordinatorClient.class, "coordinatorType", CoordinatorType.NOT_VALIDATED);
    }

    @Test
    void lraMethodFailsWithoutCoordinatorAndPlainMethodIsServed() {
        ResponseEntity<String> lra = rest.postForEntity("/orders/new", null, String.class);
        // A 500 with no Long-Running-Action header means no LRA was started. created staying 0
        // shows that the method body never ran.
        assertEquals(500, lra.getStatusCode().value());
        assertNull(lra.getHeaders().getFirst("Long-Running-Action"));
        assertEquals(0, created.get());
        // The failed attempt did not change the shared type.
        assertEquals(CoordinatorType.NOT_VALIDATED, AbstractCoordinatorClient.getCoordinatorType());

        ResponseEntity<String> plain = rest.getForEntity("/orders/plain", String.class);
        // The plain method takes the NonLraAnnotationHandler path and is unaffected by the missing
        // coordinator.
        assertEquals(200, plain.getStatusCode().value());
        assertEquals("plain", plain.getBody());
    }
}
