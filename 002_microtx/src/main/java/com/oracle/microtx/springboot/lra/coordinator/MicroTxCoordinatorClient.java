/*
 * Sends the LRA lifecycle requests of a Spring Boot client to a coordinator over HTTP: starting a
 * top-level or nested LRA, joining and leaving it, cancelling, closing and reading its status.
 * Each request builds its URL from the coordinator URL or from the LRA id itself, copies the
 * propagated incoming headers onto the outgoing request, and maps the reply to a result or an
 * exception. A 503 or 429 reply, or a connection failure, becomes
 * MicroTxCoordinatorServiceUnavailableException, which the @Retryable settings on the public
 * overrides turn into further attempts after a fixed delay; other failures become RuntimeException
 * and are not retried. Each request first writes the LRA's transaction id to a thread-local
 * through MicroTxTransactionUtils. A separate static probe reads the coordinator's health endpoint
 * and sets the shared coordinatorType.
 */
package com.oracle.microtx.springboot.lra.coordinator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.lra.MicroTxCoordinatorHealthData;
import com.oracle.microtx.lra.common.TransactionUtils;
import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.coordinator.MicroTxCoordinatorServiceUnavailableException;
import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;
import com.oracle.microtx.springboot.lra.common.MicroTxTransactionUtils;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Class responsible for making interactions with any coordinator that support MicroTx compliant APIS
 */
@Component
public class MicroTxCoordinatorClient extends AbstractCoordinatorClient {

    private static final Logger logger = LoggerFactory.getLogger(MicroTxCoordinatorClient.class);

    /**
     * HTTP statuses that count as a temporary coordinator outage: 503 Service Unavailable and 429
     * Too Many Requests. A reply with one of these throws the retryable exception, and any other
     * non-2xx reply throws a plain RuntimeException.
     */
    private static int[] RETRY_HTTP_ERROR_CODES = new int[] {503, 429};

    /**
     * Body sent with the start, cancel and close requests, which carry a JSON content type but
     * have no payload of their own.
     */
    private static final String EMPTY_JSON = "{ }";

    /**
     * Supplies the coordinator base URL used by startLra and the flag that decides whether the
     * saga id header is added.
     */
    @Autowired
    private MicroTxLRAClientMain microTxLRAClientMain;

    /**
     * The qualifier picks the RestTemplate bean named MicroTxLRAOutboundClient for all coordinator
     * calls in this class. The status handling below depends on how that template treats error
     * replies.
     */
    @Autowired
    @Qualifier(value="MicroTxLRAOutboundClient")
    RestTemplate restTemplate;

    /**
     * Class constructor;
     */
    public MicroTxCoordinatorClient() {

    }

    /**
     * Initiate a new long running action by making a POST call to the coordinator
     * @param clientID A unique identifier for a client
     * @param propagatedHeaders A list of headers from the incoming request that have to be sent to the coordinator in the outgoing request
     * @param timelimit A timelimit for the LRA. -1 for no timeout
     * @return The id that has to be used for all subsequent command to the LRA
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public URI start(String clientID, PropagatedHeaders propagatedHeaders, long timelimit)
    {
        // A null parent makes startLra send an empty ParentLRA parameter, which gives a top-level
        // LRA. With the default settings, Spring Retry calls this method up to 10 times in all,
        // waiting 1000 ms between attempts, so there are at most 9 waits, about 9 seconds. The
        // last exception reaches the caller once the attempts run out.
        return startLra(null, clientID, propagatedHeaders, timelimit);
    }

    /**
     * Initiate a new long running action as a nested action by making a POST call to the coordinator
     * @param parentLRA The parent LRA identifier
     * @param clientID A unique identifier for a client
     * @param propagatedHeaders Any headers that have to be propagated
     * @param timelimit  A timelimit for the LRA. -1 for no timeout
     * @return The id that has to be used for all subsequent command to the LRA
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public URI start(URI parentLRA, String clientID, PropagatedHeaders propagatedHeaders, long timelimit)
    {
        // This method has the same retry settings as the top-level start. The parent URI is passed
        // through unchanged and ends up in the ParentLRA query parameter.
        return startLra(parentLRA, clientID, propagatedHeaders, timelimit);
    }

    public URI startLra(URI parentLRA, String clientID, PropagatedHeaders headers,long timelimit)
            throws MicroTxCoordinatorServiceUnavailableException {
        // For a nested start, the thread-local first takes the transaction id derived from the
        // parent's path, so the log lines before the coordinator replies are tied to the parent.
        // The id is replaced once the new LRA id arrives.
        if( parentLRA != null && StringUtils.hasLength(parentLRA.getPath()) ) {
            MicroTxTransactionUtils.setTxIdToThreadLocal(MicroTxTransactionUtils.getGtridFromLRAId(parentLRA.getPath()));
            logger.debug("LRA start with parent LRA ID {}", parentLRA.getPath());
        } else {
            logger.debug("LRA Start called");
        }

        // fromHttpUrl requires an absolute http or https coordinator URL. For example, with a null
        // clientID, a timelimit of -1 and no parent, the query becomes
        // ClientID=&TimeLimit=-1&ParentLRA= after /start, so no parameter is left out.
        String lraURI = UriComponentsBuilder.fromHttpUrl(microTxLRAClientMain.coordinatorUrl())
                .path("/start")
                .queryParam("ClientID", Optional.ofNullable(clientID).orElse(""))
                .queryParam("TimeLimit", String.valueOf(timelimit))
                .queryParam("ParentLRA", parentLRA == null ? "" : String.valueOf(parentLRA)).toUriString();

        //Add the external headers to the request
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Propagated headers are added after the content type is set, so they append to that
        // header's values instead of replacing them.
        httpHeaders.addAll(copyHeaders(headers));
        // The saga id header is sent only by start and join, and only when lock-free reservation
        // is turned on.
        if( microTxLRAClientMain.lockFreeReservationActive()) {
            httpHeaders.add("Long-Running-Action-Sagaid", MDCThreadLocal.getSagaId());
        }

        // The template is asked for a String, so the status and body can be checked here without
        // mapping to a type.
        HttpEntity<?> httpEntity = new HttpEntity<>(EMPTY_JSON, httpHeaders);
        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(lraURI, HttpMethod.POST ,httpEntity, String.class);
            HttpStatus status = HttpStatus.resolve(responseEntity.getStatusCode().value());
            // Only 201 Created counts as a successful start. Any other status, including 200, goes
            // to the error branch below.
            if( status.equals(HttpStatus.CREATED)) {
                //Before doing any checks on the headers and body, record the headers for the next call toward an external service
                Map<String, List<String>> responseHeadersMap = new HashMap<>();
                // The response headers are copied into a plain Map of lists because scan takes
                // that shape. This happens before the Long-Running-Action header is read, so the
                // headers are scanned even when that header turns out to be unusable.
                responseEntity.getHeaders().keySet().forEach(key ->{
                    responseHeadersMap.put(key, responseEntity.getHeaders().get(key));
                });
                headers.scan(responseHeadersMap);

                // The new LRA id is the first value of the Long-Running-Action response header. A
                // value that URI.create cannot parse throws IllegalArgumentException, which is not
                // retried.
                Optional<String> lraUri = responseEntity.getHeaders().get("Long-Running-Action").stream().findFirst();
                MicroTxTransactionUtils.setTxIdToThreadLocal(MicroTxTransactionUtils.getGtridFromLRAId(lraUri.get()));
                logger.debug("LRA start Response from coordinator: {}", responseEntity.getStatusCode());
                if (! lraUri.map(s -> URI.create(s)).isPresent() ) {
                    throw new RuntimeException("No lraId is present in header Long-Running-Action");
                } else {
                    URI lraId = lraUri.map(s -> URI.create(s)).get();
                    // The final thread-local value after a successful start is the path of the new
                    // LRA id. The gtrid set just before it is overwritten by this line.
                    MicroTxTransactionUtils.setTxIdToThreadLocal(lraId.getPath());
                    logger.debug("LRA Started with id {}", lraId);
                    return lraId;
                }
            } else {
                // Here a 503 or 429 reply throws the exception that the retry settings react to.
                // For example, a 503 reply on the first of 10 attempts leads to a second attempt
                // 1000 ms later, while a 400 reply ends the call at once.
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("Unable to start LRA, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("Unable to start LRA");
                } else {
                    logger.error("Unable to start LRA. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new RuntimeException("Unable to start LRA");
                }
            }
        } catch(HttpStatusCodeException e) {
            logger.error("Unable to start LRA. Response: {}, {} , {} ,", lraURI, e.getStatusCode(), e.getResponseBodyAsString());
            // A status error thrown by the template ends here as a plain RuntimeException, which
            // is outside the retry include list. The MicroTxLRAOutboundClient template throws none:
            // its answers reach the status branch above, where 503 and 429 lead to another attempt,
            // as do connection failures below.
            throw new RuntimeException(new RuntimeException("Unable to start LRA. "+ e.getResponseBodyAsString()));
        } catch(ResourceAccessException ex) {
                // ResourceAccessException covers I/O failures such as a refused connection or a
                // timeout. Mapping it to the unavailable exception makes these failures retryable
                // as well.
                logger.error("Unable to start LRA, attempt retry. Response: {} , {}", ex);
                throw new MicroTxCoordinatorServiceUnavailableException("Unable to start LRA");
        }
    }


    /**
     * Associate a given participant with an LRA by making a PUT call to the coordinator
     * @param lraId LRA Id identifier received previously
     * @param propagatedHeaders Map of headers to send
     * @param timeLimit LRA time limit
     * @param participant A given participant
     * @return The recovery URI returned by the coordinator
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public Optional<URI> join(URI lraId, PropagatedHeaders propagatedHeaders, long timeLimit, Participant participant) {
        // The id passed in is the full LRA URI. It is also the address the join request is sent
        // to.
        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
        logger.debug("LRA Join called");
        // The participant's compensator links are sent twice: as the Link header and as the
        // request body.
        String links = compensatorLinks(participant);
        // Join targets the LRA URI itself with the time limit appended. For example, an id ending
        // in /lra/abc with a timeLimit of 5000 becomes .../lra/abc?TimeLimit=5000. fromHttpUrl
        // rejects an id that is not an absolute http or https URL.
        String lraURI = UriComponentsBuilder.fromHttpUrl(String.valueOf(lraId)).queryParam("TimeLimit", timeLimit).toUriString();
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("Link", links);
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            httpHeaders.addAll(copyHeaders(propagatedHeaders));
            if( microTxLRAClientMain.lockFreeReservationActive()) {
                httpHeaders.add("Long-Running-Action-Sagaid", MDCThreadLocal.getSagaId());
            }
            HttpEntity<?> httpEntity = new HttpEntity<>(links, httpHeaders);
            ResponseEntity<String> responseEntity = restTemplate.exchange(lraURI, HttpMethod.PUT ,httpEntity, String.class);
            if (responseEntity.getStatusCode().is2xxSuccessful()){
                logger.debug("LRA Join Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody() );
                // The value returned is the first value of the Long-Running-Action-Recovery
                // header. Any 2xx status is accepted here, unlike start, which needs 201 exactly.
                Optional<String> lraRecoveryHeader = responseEntity.getHeaders().get("Long-Running-Action-Recovery").stream().findFirst();
                logger.debug("Joined LRA with lraID {}", lraId);
                // A 2xx reply that has no recovery URI is treated as a failed join. It throws a
                // non-retryable exception that includes the response body.
                if (! lraRecoveryHeader.map(s -> URI.create(s)).isPresent() ) {
                    throw new RuntimeException(new RuntimeException("Unable to join LRA. "+ responseEntity.getBody()));
                } else {
                    return lraRecoveryHeader.map(s -> URI.create(s));
                }
            } else {
                // A 503 or 429 reply is retried as described for start. Any other non-2xx reply
                // throws a plain RuntimeException.
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("Unable to join LRA, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("Unable to join LRA");
                } else {
                    logger.error("Unable to join LRA. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new RuntimeException(new RuntimeException("Unable to get LRA status. " + responseEntity.getBody()));
                }
            }
        } catch(HttpStatusCodeException e) {
            // An error status raised by the template is logged together with the target URL and
            // then wrapped as a non-retryable RuntimeException.
            logger.error("Unable to join LRA. Response: {}, {} , {} ,", lraURI, e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException(new RuntimeException("Unable to join LRA. "+ e.getResponseBodyAsString()));
        } catch(ResourceAccessException ex) {
            // A connection failure during join is retried, so the same PUT with the same Link
            // header can reach the coordinator more than once.
            logger.error("Unable to join LRA, attempt retry. Response: {}", ex);
            throw new MicroTxCoordinatorServiceUnavailableException("Unable to join LRA");
        }
    }

    /**
     * Cancel a given LRA
     * @param lraId A given LRA identified
     * @param propagatedHeaders Map of headers to send
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public void cancel(URI lraId, PropagatedHeaders propagatedHeaders) {
        // Cancel builds its target by appending a path segment to the LRA URI rather than going
        // through the coordinator base URL.
        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
        logger.debug("cancel LRA called "+ lraId.getHost() + " : " +lraId.getRawPath()+ " : " +lraId.getPath());
        // Plain string concatenation is used here. For example, an id ending in /lra/abc gives
        // .../lra/abc/cancel, and the id's query string, if it has one, stays in front of the
        // suffix.
        String lraURI = lraId + "/cancel";
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            httpHeaders.addAll(copyHeaders(propagatedHeaders));
            // Cancel has no result: a 2xx reply only logs the body, and nothing is returned to the
            // caller.
            HttpEntity<?> httpEntity = new HttpEntity<>(EMPTY_JSON, httpHeaders);
            ResponseEntity<String> responseEntity = restTemplate.exchange(lraURI, HttpMethod.PUT ,httpEntity, String.class);
            if (responseEntity.getStatusCode().is2xxSuccessful()){
                logger.debug("LRA status after calling cancel {} , {}", responseEntity.getStatusCode(), responseEntity.getBody() );
            } else {
                // The retry rule is the same as in the other calls: 503 or 429 is retried, and any
                // other status throws a non-retryable exception.
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("Unable to cancel the LRA, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("Unable to cancel the LRA");
                } else {
                    logger.error("Unable to cancel the LRA. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new RuntimeException(new RuntimeException("Unable to leave LRA. " + responseEntity.getBody()));
                }
            }
        } catch(HttpStatusCodeException e) {
            // An error status raised by the template during cancel is logged and then rethrown as
            // a non-retryable RuntimeException.
            logger.error("Unable to cancel the LRA. Response: {} , {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException(new RuntimeException("Unable to cancel the LRA. "+ e.getResponseBodyAsString()));
        } catch(ResourceAccessException ex) {
            logger.error("Unable to cancel the LRA, attempt retry. Response: {}", ex);
            throw new MicroTxCoordinatorServiceUnavailableException("Unable to cancel the LRA");
        }
    }

    /**
     * Close a given LRA
     * @param lraId A given LRA identified
     * @param propagatedHeaders Map of headers to send
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public void close(URI lraId, PropagatedHeaders propagatedHeaders) {
        // Close follows the same flow as cancel; only the path suffix differs.
        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
        logger.debug("close LRA called "+ lraId.getHost() + " : " +lraId.getRawPath()+ " : " +lraId.getPath());
        // For example, an id ending in /lra/abc gives .../lra/abc/close.
        String lraURI = lraId + "/close";
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            httpHeaders.addAll(copyHeaders(propagatedHeaders));
            HttpEntity<?> httpEntity = new HttpEntity<>(EMPTY_JSON, httpHeaders);
            ResponseEntity<String> responseEntity =  restTemplate.exchange(lraURI, HttpMethod.PUT ,httpEntity, String.class);
            // Any 2xx status counts as a successful close. No response header is read.
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                logger.debug("LRA status after calling close {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
            } else {
                // A 503 or 429 reply is retried. Any other status logs the target URL and throws a
                // non-retryable exception.
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("Unable to close the LRA, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("Unable to close the LRA");
                } else {
                    logger.error("Unable to close the LRA. Response: {} , {} , {}", responseEntity.getStatusCode(), responseEntity.getBody(), lraURI);
                    throw new RuntimeException(new RuntimeException("Unable to leave LRA. " + responseEntity.getBody()));
                }
            }
        } catch(HttpStatusCodeException e) {
            // This log line includes the target URL, so a failed close can be matched to the LRA
            // it was meant for.
            logger.error("Unable to close the LRA. Response: {} , {}, {}", e.getStatusCode(), e.getResponseBodyAsString(), lraURI);
            throw new RuntimeException(new RuntimeException("Unable to close the LRA. "+ e.getResponseBodyAsString()));
        }  catch(ResourceAccessException ex) {
            logger.error("Unable to close the LRA, attempt retry. Response: {}", ex);
            throw new MicroTxCoordinatorServiceUnavailableException("Unable to close the LRA");
        }
    }

    /**
     * Retrieve the status of the LRA
     * @param lraId A given LRA identified
     * @param propagatedHeaders Map of headers to send
     * @return The status as String
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public  String status(URI lraId, PropagatedHeaders propagatedHeaders) {
        // The status request sends no saga id header, no content type and no body.
        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
        // For example, an id ending in /lra/abc is queried at .../lra/abc/status.
        String lraURI = lraId + "/status";
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            // Only an Accept header is set, since a GET request here carries no payload.
            httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            httpHeaders.addAll(copyHeaders(propagatedHeaders));
            // This entity holds headers only, so the GET request is sent with no body.
            HttpEntity<?> httpEntity = new HttpEntity<>(httpHeaders);
            ResponseEntity<String> responseEntity =  restTemplate.exchange(lraURI, HttpMethod.GET ,httpEntity, String.class);
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                logger.debug("LRA status Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                // The body text is returned as received, with no parsing. If a 2xx reply has an
                // empty body, RestTemplate gives null, and that null is what this method returns.
                return responseEntity.getBody();
            } else {
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("LRA get status failed, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("LRA get status failed");
                } else {
                    logger.error("LRA get status failed. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    // A non-retryable failure status is thrown, as an error status raised by the
                    // client is below, so no caller takes the message for a status value.
                    throw new RuntimeException("Unable to retrieve status of LRA. " + responseEntity.getBody());
                }
            }
        } catch(HttpStatusCodeException e) {
            // An error status raised by the template is logged and wrapped, and the response body
            // is kept in the exception message.
            logger.error("LRA get status failed. Response: {}, {} , {} ,", lraURI, e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException(new RuntimeException("Unable to retrieve status of LRA. "+ e.getResponseBodyAsString()));
        } catch(ResourceAccessException ex) {
            // A connection failure here is retried like the other calls, using the same limit on
            // the number of attempts and the same delay.
            logger.error("LRA get status failed, attempt retry. Response: {}", ex);
            throw new MicroTxCoordinatorServiceUnavailableException("LRA get status failed");
        }
    }

    /**
     * Leave an LRA by making a PUT call to the coordinator
     * @param lraId A given LRA identified
     * @param propagatedHeaders Map of headers to send
     * @param participant A given participant
     */
    @Override
    @Retryable(include = { MicroTxCoordinatorServiceUnavailableException.class },
            maxAttemptsExpression = "${spring.microtx.lra.retry-max-attempts:10}",
            backoff = @Backoff(delayExpression = "${spring.microtx.lra.retry-max-delay:1000}" ))
    public void leave(URI lraId, PropagatedHeaders propagatedHeaders, Participant participant) {
        // The LRA URI is again both the transaction id source and the base of the request URL.
        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
        logger.debug("Leave lra called");
        // Leave uses the /remove suffix. For example, an id ending in /lra/abc gives
        // .../lra/abc/remove.
        String lraURI = lraId +"/remove";
        // The compensator links are sent only as the request body here, whereas join also puts
        // them in a Link header.
        String body = compensatorLinks(participant);
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            httpHeaders.addAll(copyHeaders(propagatedHeaders));
            HttpEntity<?> httpEntity = new HttpEntity<>(body, httpHeaders);
            ResponseEntity<String> responseEntity = restTemplate.exchange(lraURI, HttpMethod.PUT ,httpEntity, String.class);
            // Any 2xx status counts as a successful leave. The reply body is only logged.
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                logger.debug("LRA leave Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
            } else {
                // A 503 or 429 reply is retried. Any other status throws a non-retryable exception
                // carrying the response body.
                if ( IntStream.of(RETRY_HTTP_ERROR_CODES).anyMatch(x -> x == responseEntity.getStatusCode().value())) {
                    logger.error("LRA leave failed, attempt retry. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new MicroTxCoordinatorServiceUnavailableException("LRA leave failed");
                } else {
                    logger.error("LRA leave failed. Response: {} , {}", responseEntity.getStatusCode(), responseEntity.getBody());
                    throw new RuntimeException(new RuntimeException("Unable to leave LRA. " + responseEntity.getBody()));
                }
            }
        } catch(HttpStatusCodeException e) {
            logger.error("LRA leave failed. Response: {} , {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException(new RuntimeException("Unable to leave LRA. "+ e.getResponseBodyAsString()));
        } catch(ResourceAccessException ex) {
            // A connection failure during leave is retried, so the same /remove request may be
            // sent more than once.
            logger.error("LRA leave failed, attempt retry. Response: {}", ex);
            throw new MicroTxCoordinatorServiceUnavailableException("LRA leave failed");
        }
    }

    /**
     * Method responsible to take the headers from the incoming request and copy them into the outgoing request
     * @param propagatedHeaders List of headers that need to be copied
     * @return a MultiValueMap containing the copied headers
     */
    private MultiValueMap<String, String> copyHeaders(PropagatedHeaders propagatedHeaders){
        // Each header name keeps its whole list of values, so a header that arrived several times
        // is sent several times.
        Map<String, List<String>> srcMap = propagatedHeaders.toMap();
        MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();
        // LinkedMultiValueMap keeps the order of the source map, so headers go out in the order
        // toMap returned them.
        multiValueMap.putAll(srcMap);
        return multiValueMap;
    }

    /**
     * The value returned is the static coordinatorType field, shared by every caller. Paths that
     * leave it untouched return whatever an earlier call stored, or NOT_VALIDATED if none did.
     */
    public static CoordinatorType populateCoordinatorType(String coordinatorUrl){
        // When no health URL can be derived, the method returns without any network call and
        // without the final log lines.
        String url = TransactionUtils.getHealthCheckUrl(coordinatorUrl);
        if(url == null){
            return coordinatorType;
        }
        try {
            // A new WebClient is built for each probe, and block() waits for the reply, so this
            // method blocks the calling thread until the coordinator answers or fails.
            WebClient client = WebClient.builder().baseUrl(url).build();
            ResponseEntity<String> response = client.get()
                    .headers(httpHeaders -> { httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON)) ;})
                    .retrieve()
                    .toEntity(String.class).block();

            // Only an exact 200 counts as success. WebClient's retrieve raises an exception for
            // 4xx and 5xx replies, so those end in the catch block rather than here.
            if (response.getStatusCode() != HttpStatus.OK){
                logger.error("MicroTx coordinator validation failed. Response: {} , {}", response.getStatusCode(), response.getBody());
                return coordinatorType;
            } else {
                // The body is read as raw text and passed to Jackson. A null body would throw
                // inside the try block and be logged as a failed validation.
                String coordinatorHealthResponse = response.getBody().toString();
                ObjectMapper objectMapper = new ObjectMapper();
                // Both flags are turned off so that extra fields in the health JSON do not cause a
                // parse error. Only the fields that MicroTxCoordinatorHealthData maps are used.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
                MicroTxCoordinatorHealthData microTxCoordinatorHealthData = objectMapper.readValue(coordinatorHealthResponse, MicroTxCoordinatorHealthData.class);
                // A true flag in the health data marks the coordinator as a MicroTx coordinator. A
                // false flag gives OTHER_COORDINATOR.
                coordinatorType = microTxCoordinatorHealthData.isLraMicroTxCoordinator() ? CoordinatorType.MICROTX_COORDINATOR : CoordinatorType.OTHER_COORDINATOR;
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so the method still returns a value. The
            // type stays as it was before the probe.
            logger.error("MicroTx coordinator validation failed", e);
        }
        // NOT_VALIDATED remains only if no probe has ever set the type. For example, a second
        // probe that fails after a successful first one keeps MICROTX_COORDINATOR and logs only at
        // debug level.
        if ( coordinatorType.equals(CoordinatorType.NOT_VALIDATED)) {
            logger.error("Not abe to connect to the MicroTx Coordinator. Please make sure to add the MicroTx coordinator URL in the configuration. External coordinators are not supported");
        } else {
            logger.debug("Coordinator type : {}", coordinatorType.name());
        }
        return coordinatorType;
    }
}
