/*
 * Runs whole LRA flows over HTTP inside one Spring Boot application. Trip starts LRAs and calls
 * Hotel through the MicroTx outbound RestTemplate, and Hotel declares one endpoint per LRA type
 * plus the participant callbacks. CoordinatorStub acts as the coordinator that starts, closes and
 * cancels LRAs and calls the callbacks back. A second HttpServer, other, gives a coordinator whose
 * health answer marks its LRA part unhealthy and whose LRA paths fail in set ways, for the
 * coordinator-type and retry tests. Every controller and callback appends a line to events, so
 * tests assert what ran and in which order.
 */
package com.oracle.microtx.springboot.lra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient.CoordinatorType;
import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.springboot.lra.annotation.AfterLRA;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.Complete;
import com.oracle.microtx.springboot.lra.annotation.Forget;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.LRAResponse;
import com.oracle.microtx.springboot.lra.annotation.LRAStatus;
import com.oracle.microtx.springboot.lra.annotation.Leave;
import com.oracle.microtx.springboot.lra.annotation.ParticipantStatus;
import com.oracle.microtx.springboot.lra.annotation.Status;
import com.oracle.microtx.springboot.lra.context.MicroTxTaskDecorator;
import com.oracle.microtx.springboot.lra.coordinator.MicroTxCoordinatorClient;
import com.oracle.microtx.springboot.lra.lockfree.MicroTxLockFreeReservation;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;
import com.oracle.microtx.springboot.lra.validation.CustomBeanPostProcessor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import stubs.coordinator.CoordinatorStub;

/**
 * The LRA jobs as a user runs them: this application (the library, an initiator Trip and a participant
 * Hotel) on a random port, the coordinator stand-in, and HTTP calls between them.
 */
@SpringBootTest(classes = {MicroTxLRAClientMain.class, LraSagaTest.Trip.class, LraSagaTest.Hotel.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.microtx.lra.participant-url=http://localhost/trip",
                "spring.microtx.lra.headers-propagation-prefix=x-trace-",
                "spring.microtx.lra.retry-max-attempts=3", "spring.microtx.lra.retry-max-delay=10",
                // two request threads, so a thread serves the next request soon after the last
                "server.tomcat.threads.max=2", "server.tomcat.threads.min-spare=2"})
class LraSagaTest {

    // Header that carries the LRA URI, both on requests to participants and on the answers of LRA
    // methods.
    static final String CTX = "Long-Running-Action";
    // Header that carries a saga id; book checks that it reaches the hotel on the request thread
    // but not on an executor thread.
    static final String SAGA = "Long-Running-Action-Sagaid";
    /** What the controllers and callbacks did, in order. */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Set in coordinators before the context starts, because the coordinator URL property needs
    // its port.
    static CoordinatorStub stub;
    /** A coordinator that answers 503 twice under /busy, drops the connection under /drop, and has no healthy LRA part. */
    static HttpServer other;
    // Counts requests to other outside /health: each dropped request, and each answered request,
    // whose count also picks 503 or 200.
    static final AtomicInteger otherCalls = new AtomicInteger();

    // Runs before the application context is built, so both servers are already listening when the
    // library first checks the coordinator's health.
    @DynamicPropertySource
    static void coordinators(DynamicPropertyRegistry registry) throws IOException {
        stub = CoordinatorStub.start(0);
        other = HttpServer.create(new InetSocketAddress(0), 0);
        other.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/drop")) {
                otherCalls.incrementAndGet();
                // Closing without sending a status makes the caller see a lost connection.
                ex.close();
                return;
            }
            byte[] body = "{\"coordinators\":{\"lraCoordinator\":\"Unhealthy\"}}".getBytes(StandardCharsets.UTF_8);
            // /health always gets 200 and is not counted. Elsewhere the counter decides: after a
            // reset, the first and second calls get 1 and 2, below 3, so they receive 503. The
            // third call gets 3 and receives 200, which matches
            // spring.microtx.lra.retry-max-attempts=3.
            int code = path.equals("/health") ? 200 : otherCalls.incrementAndGet() < 3 ? 503 : 200;
            ex.getResponseHeaders().add("Long-Running-Action-Recovery", "http://localhost/recovery");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        // Given as a method reference so the value is read when it is needed, after stub has
        // started.
        registry.add("spring.microtx.lra.coordinator-url", LraSagaTest::coordinatorUrl);
    }

    @AfterAll
    static void stop() {
        stub.stop();
        other.stop(0);
    }

    static String coordinatorUrl() {
        return "http://localhost:" + stub.port() + "/api/v1/lra-coordinator";
    }

    @RestController
    @RequestMapping("/trip")
    public static class Trip {
        /**
         * SimpleAsyncTaskExecutor runs each task on a new thread, so anything book's second call
         * sees there has to be carried over by the decorator.
         */
        static final SimpleAsyncTaskExecutor EXECUTOR = new SimpleAsyncTaskExecutor();

        static {
            EXECUTOR.setTaskDecorator(new MicroTxTaskDecorator());
        }

        /**
         * The library's RestTemplate bean; the hotel answers show that it adds the LRA header and
         * the x-trace- headers to outgoing calls.
         */
        @Autowired
        @Qualifier("MicroTxLRAOutboundClient")
        RestTemplate rest;

        @Autowired
        MicroTxLockFreeReservation lockFree;

        /** Calls the hotel on this thread and on an executor's; answers with the given status. */
        @LRA(value = LRA.Type.REQUIRES_NEW, cancelOn = HttpStatus.ACCEPTED)
        @PostMapping("/book")
        public ResponseEntity<String> book(@RequestParam int status) throws SQLException {
            lockFree.begin(null);
            // Built from the current request's context path, so the call comes back to this same
            // application on its random port.
            String hotel = ServletUriComponentsBuilder.fromCurrentContextPath().path("/hotel/mandatory").toUriString();
            String direct = rest.postForObject(hotel, null, String.class);
            // join() blocks until the executor thread finishes, so both hotel answers are in
            // before book returns and the LRA ends.
            String pooled = CompletableFuture.supplyAsync(() -> rest.postForObject(hotel, null, String.class), EXECUTOR).join();
            // The status decides how the LRA ends. 202 is in cancelOn and 409 is in the default
            // CLIENT_ERROR family, so both cancel; 200 closes, because end defaults to true.
            return ResponseEntity.status(status).body(direct + "|" + pooled);
        }

        // Callbacks without a Spring mapping, served under /lra-participant
        @Complete
        public ParticipantStatus done(URI lra) throws SQLException {
            lockFree.complete(null);
            events.add("trip complete " + lra);
            return ParticipantStatus.Completed;
        }

        @Compensate
        public ParticipantStatus undo(URI lra) throws SQLException {
            lockFree.compensate(null);
            events.add("trip compensate " + lra);
            return ParticipantStatus.Compensated;
        }

        @AfterLRA
        public void after(URI lra, LRAStatus status) {
            events.add("trip after " + lra + " " + status);
        }

        @Status
        public ParticipantStatus state(URI lra) {
            // Always answers Compensating; statusAndForgetAreServedWhereTheLinksSay expects this
            // to come back as HTTP 202.
            return ParticipantStatus.Compensating;
        }

        @Forget
        public void forget(URI lra) {
            events.add("trip forget " + lra);
        }
    }

    @RestController
    @RequestMapping("/hotel")
    public static class Hotel {

        /** The LRA, trace header and saga id the method sees. */
        static String seen(String type, HttpHeaders headers) {
            events.add("ran " + type);
            // The three values are joined by spaces, and a missing header prints as null; the type
            // test and book read this back.
            return headers.getFirst(CTX) + " " + headers.getFirst("X-Trace-Id") + " " + headers.getFirst(SAGA);
        }

        /**
         * end = false on every Hotel LRA method leaves the LRA open after the method returns, so
         * the test can close it and watch the callbacks.
         */
        @LRA(value = LRA.Type.REQUIRES_NEW, end = false)
        @PostMapping("/requires-new")
        public String requiresNew(@RequestHeader HttpHeaders headers) {
            return seen("requires-new", headers);
        }

        @LRA(value = LRA.Type.REQUIRED, end = false)
        @PostMapping("/required")
        public String required(@RequestHeader HttpHeaders headers) {
            return seen("required", headers);
        }

        @LRA(value = LRA.Type.SUPPORTS, end = false)
        @PostMapping("/supports")
        public String supports(@RequestHeader HttpHeaders headers) {
            return seen("supports", headers);
        }

        @LRA(value = LRA.Type.MANDATORY, end = false)
        @PostMapping("/mandatory")
        public String mandatory(@RequestHeader HttpHeaders headers) {
            return seen("mandatory", headers);
        }

        @LRA(value = LRA.Type.NOT_SUPPORTED, end = false)
        @PostMapping("/not-supported")
        public String notSupported(@RequestHeader HttpHeaders headers) {
            return seen("not-supported", headers);
        }

        @LRA(value = LRA.Type.NEVER, end = false)
        @PostMapping("/never")
        public String never(@RequestHeader HttpHeaders headers) {
            return seen("never", headers);
        }

        @LRA(value = LRA.Type.NESTED, end = false)
        @PostMapping("/nested")
        public String nested(@RequestHeader HttpHeaders headers) {
            return seen("nested", headers);
        }

        @Complete
        @PutMapping("/complete")
        public ResponseEntity<Object> complete(@RequestHeader(CTX) String lra,
                @RequestHeader(value = "Long-Running-Action-Parent", required = false) String parent) {
            // parent is null unless the LRA is nested, where it is the incoming LRA, as the nested
            // case checks.
            events.add("hotel complete " + lra + " " + parent);
            return LRAResponse.completed();
        }

        @Compensate
        @PutMapping("/compensate")
        public ResponseEntity<Object> compensate(@RequestHeader(CTX) String lra) {
            events.add("hotel compensate " + lra);
            return LRAResponse.compensated();
        }

        @AfterLRA
        @PutMapping("/after")
        public void after(@RequestHeader(CTX) String lra, @RequestBody String status) {
            events.add("hotel after " + lra + " " + status);
        }

        @Status
        @GetMapping("/status")
        public ParticipantStatus status() {
            // Serialised as the JSON string "Completed", which the status test compares with the
            // body.
            return ParticipantStatus.Completed;
        }

        @Forget
        @DeleteMapping("/forget")
        public void forget(@RequestHeader(CTX) String lra) {
            events.add("hotel forget " + lra);
        }

        @Leave
        @PutMapping("/leave")
        public void leave(@RequestHeader(CTX) String lra) {
            // After this call, closing the LRA triggers none of the hotel's callbacks.
            events.add("hotel left " + lra);
        }
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    MicroTxLRAConfigProperties properties;

    @Autowired
    ParticipantService participantService;

    @LocalServerPort
    int port;

    @BeforeEach
    void clear() {
        // events is static and shared across tests, so leftovers from an earlier test would break
        // the order checks.
        events.clear();
    }

    /** Calls with the given header name/value pairs; a null value leaves the header out. */
    ResponseEntity<String> call(HttpMethod method, String url, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Headers come as name/value pairs; an odd count would read past the array at headers[i +
        // 1].
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                httpHeaders.set(headers[i], headers[i + 1]);
            }
        }
        return rest.exchange(url, method, new HttpEntity<>(httpHeaders), String.class);
    }

    String start() {
        // Starts a top-level LRA directly at the coordinator and takes its URI from the CTX header
        // of the answer.
        return call(HttpMethod.POST, coordinatorUrl() + "/start").getHeaders().getFirst(CTX);
    }

    String close(String lra) {
        // The coordinator answers a close with the LRA's final status as the body, which the tests
        // expect to be Closed.
        return call(HttpMethod.PUT, lra + "/close").getBody();
    }

    /** The next n events; the coordinator ends an initiator's LRA after the answer has left. */
    List<String> take(int n) throws InterruptedException {
        List<String> taken = new ArrayList<>();
        while (taken.size() < n) {
            // Waits up to ten seconds per event; on timeout, the assertion fails and lists what
            // did arrive.
            String event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "events so far: " + taken);
            taken.add(event);
        }
        return taken;
    }

    @Test
    void coordinatorIsRecognisedByItsHealthAnswerAndLraMethodsNeedIt() {
        // Set during startup because CoordinatorStub answered the health check.
        assertEquals(CoordinatorType.MICROTX_COORDINATOR, AbstractCoordinatorClient.getCoordinatorType());
        try {
            String otherUrl = "http://localhost:" + other.getAddress().getPort() + "/lra";
            // other answers /health with 200 but reports its LRA part unhealthy, so the type
            // becomes OTHER_COORDINATOR.
            assertEquals(CoordinatorType.OTHER_COORDINATOR, MicroTxCoordinatorClient.populateCoordinatorType(otherUrl));
            // A coordinator that does not answer leaves the type as it was.
            assertEquals(CoordinatorType.OTHER_COORDINATOR, MicroTxCoordinatorClient.populateCoordinatorType("http://127.0.0.1:1/lra"));
            // While the type is not MICROTX_COORDINATOR, the LRA method is refused with 500 and
            // does not run, so no event is recorded.
            assertEquals(500, call(HttpMethod.POST, "/hotel/requires-new").getStatusCode().value());
            assertEquals(List.of(), List.copyOf(events));
        } finally {
            // Restores MICROTX_COORDINATOR by asking the stub again, so later tests in this class
            // are not affected even if an assertion fails.
            MicroTxCoordinatorClient.populateCoordinatorType(coordinatorUrl());
        }
    }

    /**
     * expected: new (a new LRA, joined), same (the incoming one, joined), child (a new one under the
     * incoming one, joined), none (runs without one), 412 (refused, the method does not run).
     */
    @ParameterizedTest
    @CsvSource({"requires-new, false, new", "required, false, new", "required, true, same", "supports, true, same",
            "supports, false, none", "mandatory, true, same", "mandatory, false, 412", "never, true, 412",
            "not-supported, true, none", "nested, true, child"})
    void lraTypeDecidesWhichLraTheMethodRunsIn(String type, boolean withContext, String expected) {
        // Only rows with withContext get an incoming LRA; for a null value, call leaves the header
        // out.
        String incoming = withContext ? start() : null;
        ResponseEntity<String> answer = call(HttpMethod.POST, "/hotel/" + type, CTX, incoming);
        if (expected.equals("412")) {
            assertEquals(412, answer.getStatusCode().value());
            assertEquals(List.of(), List.copyOf(events));
            return;
        }
        String seen = answer.getBody().split(" ")[0]; // "null" when the method runs without an LRA
        switch (expected) {
            case "same" -> assertEquals(incoming, seen);
            case "none" -> assertEquals("null", seen);
            // For new and child, the LRA differs from the incoming one. Since String.valueOf(null)
            // is "null", this also rules out running without an LRA when there is no incoming one.
            default -> assertNotEquals(String.valueOf(incoming), seen);
        }
        // The answer's LRA header names the LRA the method ran in, and it is absent when the
        // method ran in none.
        assertEquals(seen.equals("null") ? null : seen, answer.getHeaders().getFirst(CTX));
        // Closing what the method ran in completes the hotel only if it joined.
        String lra = seen.equals("null") ? incoming : seen;
        if (lra != null) {
            // The close answer arrives only after the hotel's callbacks ran, so events can be read
            // right away without take.
            assertEquals("Closed", close(lra));
        }
        // Joined rows expect the run, then complete (with a parent only for nested), then after
        // with Closed. A none row, such as not-supported closing an LRA the hotel never joined,
        // expects only the run.
        assertEquals(expected.equals("none") ? List.of("ran " + type) : List.of("ran " + type,
                "hotel complete " + seen + " " + (expected.equals("child") ? incoming : null), "hotel after " + seen + " Closed"),
                List.copyOf(events));
    }

    /** Books a trip: the trip starts an LRA, calls the hotel, and the LRA ends when book returns. */
    void book(int status, String callback, String end, String saga) throws InterruptedException {
        // X-Trace-Id matches the x-trace- prefix without regard to case, so it travels on; a null
        // saga leaves the saga header out.
        ResponseEntity<String> answer = call(HttpMethod.POST, "/trip/book?status=" + status, "X-Trace-Id", "t1", SAGA, saga);
        assertEquals(status, answer.getStatusCode().value());
        String lra = answer.getHeaders().getFirst(CTX);
        // The hotel saw the LRA and the propagated header, called on the request thread and on an
        // executor's (MicroTxTaskDecorator carries the LRA context there, not the saga id).
        assertEquals(lra + " t1 " + saga + "|" + lra + " t1 null", answer.getBody());
        // The expected order is: two hotel runs, then the trip and hotel callbacks, then the trip
        // and hotel after callbacks with the end status. The hotel's complete line adds its
        // parent, which is null for a top-level LRA.
        assertEquals(List.of("ran mandatory", "ran mandatory", "trip " + callback + " " + lra,
                "hotel " + callback + " " + lra + (callback.equals("complete") ? " null" : ""),
                "trip after " + lra + " " + end, "hotel after " + lra + " " + end), take(6));
    }

    // Each row gives the status book answers with, the callback both participants then receive,
    // and the end status their after callbacks see.
    @ParameterizedTest
    @CsvSource({"200, complete, Closed", "202, compensate, Cancelled", "409, compensate, Cancelled"})
    void initiatorCallsParticipantAndTheLraEndsAsTheAnswerSays(int status, String callback, String end) throws Exception {
        book(status, callback, end, null);
    }

    /**
     * The trip begins the reservation in book and completes or compensates it in its callbacks. A saga id
     * an earlier callback on the same thread carried is not taken for the booking's.
     */
    @ParameterizedTest
    @CsvSource({"200, complete, Closed", "409, compensate, Cancelled"})
    void sagaIdTravelsAndLockFreeReservationFollowsTheLra(int status, String callback, String end) throws Exception {
        // Switched on for this test only and off again in finally, since properties is the shared
        // configuration bean.
        properties.setLockFreeReservationActive(true);
        try {
            String trip = participantService.participant("http://localhost:" + port, Trip.class).status().get().toString();
            // With two request threads, two calls let both threads serve a request that carries a
            // saga id before book runs on one of them.
            for (int i = 0; i < 2; i++) {
                call(HttpMethod.GET, trip, SAGA, "0000000000000000000000000000000a");
            }
            // A fresh 32-character hex saga id, made from a random UUID without its dashes, so it
            // differs from the one the earlier calls carried.
            book(status, callback, end, UUID.randomUUID().toString().replace("-", ""));
        } finally {
            properties.setLockFreeReservationActive(false);
        }
    }

    @Test
    void statusAndForgetAreServedWhereTheLinksSay() {
        String lra = start();
        Participant trip = participantService.participant("http://localhost:" + port, Trip.class);
        Participant hotel = participantService.participant("http://localhost:" + port, Hotel.class);
        // Trip's status callback has no Spring mapping and answers Compensating, which arrives as
        // 202; the hotel's mapped callback returns its value as the body.
        assertEquals(202, call(HttpMethod.GET, trip.status().get().toString(), CTX, lra).getStatusCode().value());
        assertEquals("\"Completed\"", call(HttpMethod.GET, hotel.status().get().toString(), CTX, lra).getBody());
        assertEquals(200, call(HttpMethod.DELETE, trip.forget().get().toString(), CTX, lra).getStatusCode().value());
        assertEquals(200, call(HttpMethod.DELETE, hotel.forget().get().toString(), CTX, lra).getStatusCode().value());
        // Both forget callbacks were reached, trip's under /lra-participant and hotel's under its
        // mapping, in the order they were called.
        assertEquals(List.of("trip forget " + lra, "hotel forget " + lra), List.copyOf(events));
    }

    @Test
    void participantThatLeftIsNotCalledAtTheEnd() {
        String lra = start();
        assertEquals(200, call(HttpMethod.POST, "/hotel/mandatory", CTX, lra).getStatusCode().value());
        // The hotel joined through mandatory; leave is served by its @Leave method, and the later
        // close shows it is no longer a participant.
        assertEquals(200, call(HttpMethod.PUT, "/hotel/leave", CTX, lra).getStatusCode().value());
        assertEquals("Closed", close(lra));
        // The close triggers no complete or after callback for the hotel.
        assertEquals(List.of("ran mandatory", "hotel left " + lra), List.copyOf(events));
    }

    @ParameterizedTest
    @CsvSource({"busy, 200", "drop, 500"})
    void joinIsRetriedOnBusyCoordinatorAndLostConnectionUpToTheMaxAttempts(String path, int status) {
        // Reset so that the 503, 503, 200 sequence starts over and the count covers only this
        // call.
        otherCalls.set(0);
        // An LRA URI on other, so the join that mandatory triggers goes to that server instead of
        // CoordinatorStub.
        String lra = "http://localhost:" + other.getAddress().getPort() + "/" + path + "/1";
        assertEquals(status, call(HttpMethod.POST, "/hotel/mandatory", CTX, lra).getStatusCode().value());
        // Three attempts in both rows: busy succeeds on the third, while drop fails all three and
        // the method answers 500.
        assertEquals(3, otherCalls.get());
    }

    // Has an @LRA method and @Complete, but neither @Compensate nor @AfterLRA.
    static class NoEndCallback {
        @LRA
        public void work() {
        }

        @Complete
        public void done() {
        }
    }

    static class TwoCompensates {
        @LRA
        public void work() {
        }

        @Compensate
        public void undo() {
        }

        @Compensate
        public void undoAgain() {
        }
    }

    @Test
    void participantWithoutCompensateOrAfterLraOrWithAnAnnotationTwiceIsRefused() {
        // Created directly, not as a bean, so each class is checked on its own.
        CustomBeanPostProcessor processor = new CustomBeanPostProcessor();
        Map<Object, String> refusals = Map.of(new NoEndCallback(), "At least one of @Compensate or @AfterLra",
                new TwoCompensates(), "have 2 methods with annotation @Compensate");
        refusals.forEach((bean, message) -> {
            // Before-initialisation is called first, as the container would do, and the refusal is
            // expected only from after-initialisation.
            processor.postProcessBeforeInitialization(bean, bean.getClass().getName());
            assertTrue(assertThrows(RuntimeException.class,
                    () -> processor.postProcessAfterInitialization(bean, bean.getClass().getName())).getMessage().contains(message));
        });
    }
}
