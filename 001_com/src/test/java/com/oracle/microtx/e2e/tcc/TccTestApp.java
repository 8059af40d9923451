/*
 * A Spring web application using the TCC library. Initiator, annotated @TCC with 30 seconds, reads
 * its transaction, calls Participant over HTTP with a chosen client, then confirms or cancels and
 * reports each step in a JSON map. Participant, also @TCC, joins the transaction, registers a
 * confirm/cancel URI, echoes the headers it received and records each confirm or cancel in EVENTS.
 * Plain has no @TCC and shows behaviour outside a transaction. base() reads the current servlet
 * request, so the URL building works only while a request is being handled.
 */
package com.oracle.microtx.e2e.tcc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.tcc.TccClient;
import com.oracle.microtx.tcc.annotation.TCC;
import com.oracle.microtx.tcc.filters.MicroTxTccFeignInterceptorConfig;

import feign.Feign;
import feign.Param;
import feign.RequestInterceptor;
import feign.RequestLine;
import feign.ResponseInterceptor;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.tmm.tcc.TccCoordintorClient;
import oracle.tmm.tcc.vo.TccParticipant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * A user application of the TCC part: an initiator and a participant controller annotated @TCC and a
 * plain controller, all scanned by MicroTxClientMain. The initiator calls the participant over HTTP
 * through the RestTemplate, the WebClient builder or Feign, then confirms or cancels.
 */
public final class TccTestApp {

    /** Confirm and cancel calls the participant received, as "confirm name/txnId". */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private TccTestApp() {
    }

    /**
     * Feign contract for Participant.reserve. The name parameter fills {name} in the path.
     */
    interface ParticipantApi {
        @RequestLine("POST /tcc-test/participant/{name}")
        String reserve(@Param("name") String name);
    }

    /**
     * Built from the current request's context path, so each URL points back at this same running
     * server. It needs a request bound to the thread.
     */
    static String base() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
    }

    /**
     * Gives the coordinator's status for the current transaction. When the lookup throws, it gives
     * the exception's simple name instead, so tests can assert on either.
     */
    static String state(TccCoordintorClient coordinatorClient) {
        try {
            return String.valueOf(coordinatorClient.getTransactionState().getStatus());
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    @RestController
    @TCC(timeLimit = 30, timeUnit = ChronoUnit.SECONDS)
    @RequestMapping("/tcc-test/initiator")
    public static class Initiator {
        @Autowired
        TccClient tccClient;
        @Autowired
        TccCoordintorClient coordinatorClient;
        /**
         * Library beans, picked by qualifier, whose calls carry the TCC headers that the tests
         * check.
         */
        @Autowired
        @Qualifier("MicroTxTccRestTemplate")
        RestTemplate restTemplate;
        @Autowired
        @Qualifier("MicroTxTccWebClientBuilder")
        WebClient.Builder webClientBuilder;
        @Autowired
        ApplicationContext context;
        /**
         * Built lazily by feign() and then reused by every later request.
         */
        private ParticipantApi feign;

        /** A Feign client named with the interceptor config, in a child context as a Feign client gets it. */
        private synchronized ParticipantApi feign() {
            // Synchronized, so concurrent requests build only one client. The child context lets
            // the interceptor config's beans see the parent's beans.
            if (feign == null) {
                AnnotationConfigApplicationContext feignContext = new AnnotationConfigApplicationContext();
                feignContext.setParent(context);
                feignContext.register(MicroTxTccFeignInterceptorConfig.class);
                // refresh must come after setParent and register, or the interceptor beans are not
                // created.
                feignContext.refresh();
                // The target URL comes from base() on the first call, so the client stays bound to
                // that server address.
                feign = Feign.builder().requestInterceptor(feignContext.getBean(RequestInterceptor.class))
                        .responseInterceptor(feignContext.getBean(ResponseInterceptor.class))
                        .target(ParticipantApi.class, base());
            }
            return feign;
        }

        /**
         * via picks rest, webclient, webclient-own or, for any other value, Feign. end picks
         * confirm, confirm-extra, cancel or, for any other value such as cancel-extra, cancel with
         * optional participants.
         */
        @PostMapping("/{via}/{end}/{participant}")
        public Map<String, Object> run(@PathVariable String via, @PathVariable String end,
                @PathVariable String participant) throws Exception {
            Map<String, Object> out = new LinkedHashMap<>();
            String txnId = tccClient.getTccTransactionId();
            out.put("txnId", txnId);
            out.put("txnUrl", coordinatorClient.getTransactionUrl());
            out.put("timeLimit", tccClient.getTccTimeLimit());
            String url = base() + "/tcc-test/participant/" + participant;
            // The participant's answer is parsed as JSON, so it nests in the output as an object.
            out.put("answer", new ObjectMapper().readTree(switch (via) {
                case "rest" -> restTemplate.postForObject(url, null, String.class);
                // block() waits for the reactive call, so the participant has registered before
                // the participants are listed.
                case "webclient" -> webClientBuilder.build().post().uri(url).retrieve().bodyToMono(String.class).block();
                case "webclient-own" -> webClientBuilder.build().post().uri(url).header("authorization", "Bearer own")
                        .retrieve().bodyToMono(String.class).block();
                default -> feign().reserve(participant);
            }));
            // The participant URIs recorded for the transaction at this point.
            out.put("recorded", coordinatorClient.getTccParticipants().stream().map(TccParticipant::getUri).toList());
            // Read before the end call, so the test can compare it with stateAfter.
            out.put("stateBefore", state(coordinatorClient));
            List<TccParticipant> extra = new ArrayList<>();
            // For the -extra ends, a URI is passed to the end call that no reserve call
            // registered. The coordinator must still reach it.
            if (end.endsWith("-extra")) {
                extra.add(new TccParticipant(base() + "/tcc-test/participant/extra/" + txnId));
            }
            try {
                // Failures are caught, so the exception's name and message reach the test as the
                // outcome.
                out.put("outcome", switch (end) {
                    case "confirm" -> tccClient.confirm().getStatus();
                    case "confirm-extra" -> tccClient.confirmTccWithOptionalParticipants(extra).getStatus();
                    case "cancel" -> tccClient.cancel().getStatus();
                    default -> tccClient.cancelTccWithOptionalParticipant(extra).getStatus();
                });
            } catch (Exception e) {
                out.put("outcome", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            out.put("stateAfter", state(coordinatorClient));
            return out;
        }
    }

    @RestController
    @TCC
    @RequestMapping("/tcc-test/participant")
    public static class Participant {
        @Autowired
        TccClient tccClient;

        /** Joins, takes a 5 s time limit and names its confirm/cancel URI; answers what it received. */
        @PostMapping("/{name}")
        public Map<String, Object> reserve(@PathVariable String name, @RequestHeader HttpHeaders headers) throws Exception {
            Map<String, Object> out = new LinkedHashMap<>();
            // Read before setTccTimeLimit, so the test sees the limit that the join itself gave.
            out.put("joined", tccClient.getTccTransactionId());
            out.put("timeLimitOnJoin", tccClient.getTccTimeLimit());
            tccClient.setTccTimeLimit(5000);
            // The URI ends in name/txnId, which matches the PUT and DELETE mappings below, so
            // confirm and cancel land there.
            tccClient.addParticipant(base() + "/tcc-test/participant/" + name + "/" + tccClient.getTccTransactionId());
            for (String header : List.of("Link", "traceparent", "authorization", "refresh-token", "oracle-tmm-authz-token")) {
                // Absent headers map to null. Repeated values are joined with " | ", so a
                // duplicate header would show.
                out.put(header, headers.containsKey(header) ? String.join(" | ", headers.get(header)) : null);
            }
            return out;
        }

        /** A try that fails: the handler throws and the exception handler answers 409. */
        @PostMapping("/{name}/fails")
        public String fails(@PathVariable String name) {
            throw new IllegalStateException("try of " + name + " failed");
        }

        @ExceptionHandler(IllegalStateException.class)
        public ResponseEntity<String> failed(IllegalStateException e) {
            // As a controller-level handler, it applies only to this controller's handlers.
            return ResponseEntity.status(409).body(e.getMessage());
        }

        /**
         * PUT is confirm. The name "fail" answers 500, which makes the end heuristic; any other
         * name answers 200. DELETE below does the same for cancel.
         */
        @PutMapping("/{name}/{txnId}")
        public ResponseEntity<Void> confirm(@PathVariable String name, @PathVariable String txnId) {
            EVENTS.add("confirm " + name + "/" + txnId);
            return ResponseEntity.status(name.equals("fail") ? 500 : 200).build();
        }

        @DeleteMapping("/{name}/{txnId}")
        public ResponseEntity<Void> cancel(@PathVariable String name, @PathVariable String txnId) {
            EVENTS.add("cancel " + name + "/" + txnId);
            return ResponseEntity.status(name.equals("fail") ? 500 : 200).build();
        }
    }

    /** Not a TCC controller: no transaction is on its requests. */
    @RestController
    @RequestMapping("/tcc-test/plain")
    public static class Plain {
        @Autowired
        TccClient tccClient;

        @PostMapping("/confirm")
        public String confirm() {
            try {
                // Throws outside a transaction, and the catch turns that into the exception's
                // simple name as the body.
                return String.valueOf(tccClient.confirm());
            } catch (Exception e) {
                return e.getClass().getSimpleName();
            }
        }

        @GetMapping("/events")
        public List<String> events() {
            // Returns the shared list itself, serialised as JSON.
            return EVENTS;
        }
    }
}
