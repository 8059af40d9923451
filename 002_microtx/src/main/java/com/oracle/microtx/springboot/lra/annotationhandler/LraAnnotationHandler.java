/*
 * Applies an LRA annotation's type to incoming Spring MVC requests, around the controller method
 * it annotates. handlePre runs before the controller method. It checks that the coordinator is
 * present. Then, depending on annotation.value(), it joins, starts, nests or refuses an LRA
 * through the coordinator client, and records the chosen id in the request's LRA context and in
 * the response header. handlePost runs after the controller method and reads that context back,
 * then cancels or closes the LRA based on the response status and the annotation's end flag. Both
 * methods build propagated headers from the request through ParticipantService.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.common.MicroTxTransactionUtils;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class LraAnnotationHandler implements AnnotationHandler {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
            .getLogger(LraAnnotationHandler.class);

    private final LRA annotation;
    private final ParticipantService participantService;
    private final AbstractCoordinatorClient coordinatorClient;

    /**
     * The generic Annotation is cast to LRA here, so passing any other annotation type fails with
     * ClassCastException when the handler is constructed, not later during a request.
     */
    public LraAnnotationHandler(Annotation annotation, ParticipantService participantService, AbstractCoordinatorClient coordinatorClient) {
        this.annotation = (LRA) annotation;
        this.participantService = participantService;
        this.coordinatorClient = coordinatorClient;
    }

    @Override
    public void handlePre(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler) throws IOException {

        // This check runs before the try block, so its IOException reaches the caller as is,
        // rather than being wrapped in a RuntimeException like the failures below.
        if (!MicroTxLRAClientMain.isMicroTxCoordinator()) {
            logger.error("MicroTx Coordinator is not configured properly");
            throw new IOException("MicroTx Coordinator is not present");
        }

        logger.debug("{}Pre Handle called in LraAnnotationHandler : {}", MDCThreadLocal.getForLogger(), request.getRequestURI());
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();

        String baseUri = ServletUriComponentsBuilder.fromRequestUri(request).replacePath(null)
                .build()
                .toUriString();


        // The incoming LRA id is read once, before any branch below changes the request context,
        // so every case decides on what the caller sent.
        Optional<URI> existingLraId = getLraContext(request);

        PropagatedHeaders propagatedHeaders = participantService.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));
        // The participant is built from the base URI and the controller class, and the same object
        // is handed to every join call below.
        Participant participant = participantService.participant(baseUri, method.getDeclaringClass());
        // Converts the annotation's limit to milliseconds; for example, timeLimit 30 with a
        // seconds unit gives 30000.
        long timeLimit = Duration.of(annotation.timeLimit(),  annotation.timeUnit()).toMillis();
        // Identifies the starting method to the coordinator; for example, class com.example.Orders
        // with method book gives "com.example.Orders#book".
        String clientId = method.getDeclaringClass().getName() + '#' + method.getName();

        URI lraId = null;
        // Every branch that writes context casts the request to MutableHttpServletRequest; a
        // ClassCastException there is caught below and rethrown like any other failure.
        try {
            switch (annotation.value()) {
            /**
             * If called without an LRA context present results in a {@code412 Precondition Failed}
             * HTTP exception and the actions corresponding method is not executed.
             */
                case MANDATORY:
                    // With no id the response becomes 412 and the method returns; with an id
                    // present, MANDATORY falls through into REQUIRED and joins that LRA.
                    if (existingLraId.isEmpty()) {
                        logger.debug("Pre Handle LraAnnotationHandler(MANDATORY). Existing LraId is empty : {}", HttpStatus.PRECONDITION_FAILED);
                        response.sendError(HttpStatus.PRECONDITION_FAILED.value(),
                                HttpStatus.PRECONDITION_FAILED.name());
                        return;
                    }

            /**
             * The action method always runs within an LRA context. If an LRA context is already
             * present at the time of the invocation then that context is used, otherwise a new LRA
             * is started.
             */
                case REQUIRED: // fall through
                    // An existing LRA is joined and kept as the context; without one, control
                    // falls through into REQUIRES_NEW and a fresh LRA is started.
                    if (existingLraId.isPresent()) {
                        lraId = existingLraId.get();
                        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
                        logger.debug("Pre Handle LraAnnotationHandler(REQUIRED) joining lra");
                        coordinatorClient.join(lraId, propagatedHeaders, timeLimit, participant);
                        setLraContext((MutableHttpServletRequest) request, lraId);
                        break;
                    }

            /**
             * A new LRA is always started before the method corresponding to the action is
             * executed.
             *
             */
                case REQUIRES_NEW:
                    logger.debug("Pre Handle LraAnnotationHandler(REQUIRES_NEW) start lra");
                    // The new LRA is started first, so its id exists before it is stored in the
                    // context and joined.
                    lraId = coordinatorClient.start(clientId, propagatedHeaders, timeLimit);
                    setLraContext((MutableHttpServletRequest) request, lraId);
                    coordinatorClient.join(lraId, propagatedHeaders, timeLimit, participant);
                    break;
            /**
             * This is the same as REQUIRED if an LRA context is already present. However if no
             * context is present  then the method executes without one.
             */
                case SUPPORTS:
                    // Without an incoming id nothing is joined and lraId stays null, so no
                    // Long-Running-Action header is added below.
                    if (existingLraId.isPresent()) {
                        lraId = existingLraId.get();
                        MicroTxTransactionUtils.setTxIdToThreadLocal(lraId);
                        logger.debug("Pre Handle LraAnnotationHandler(SUPPORTS)");
                        coordinatorClient.join(lraId, propagatedHeaders, timeLimit, participant);
                        setLraContext((MutableHttpServletRequest) request, lraId);
                    }
                    break;



            /**
             * The action will always execute with no LRA context.
             */
                case NOT_SUPPORTED:
                    logger.debug("Pre Handle LraAnnotationHandler(NOT_SUPPORTED)");
                    removeLraContext((MutableHttpServletRequest) request);
                    break;
            /**
             * The action will always execute with no LRA context but if the request
             * is running in an LRA context a {@code 412 Precondition Failed} error is sent.
             */
                case NEVER:
                    // The early return skips the response header writes, but the finally block
                    // still stores the propagated headers.
                    if (existingLraId.isPresent()) {
                        MicroTxTransactionUtils.setTxIdToThreadLocal(existingLraId.get());
                        logger.debug("Pre Handle LraAnnotationHandler(NEVER)");
                        response.sendError(HttpStatus.PRECONDITION_FAILED.value(),
                                HttpStatus.PRECONDITION_FAILED.name());
                        return;
                    }
                    break;
            /**
             * If an LRA context is present at the time of the invocation then the
             * nested LRA is started within its scope, otherwise
             * a new LRA is started.
             *

             */

                case NESTED:
                    if (existingLraId.isPresent()) {
                        MicroTxTransactionUtils.setTxIdToThreadLocal(existingLraId.get());
                        logger.debug("Pre Handle LraAnnotationHandler(NESTED)");

                        // The parent id is recorded on the request before the child LRA is started
                        // under it; the child is then joined and becomes the request's LRA
                        // context.
                        URI parentLraId = existingLraId.get();
                        setParentContext((MutableHttpServletRequest) request, parentLraId);
                        lraId = coordinatorClient.start(parentLraId, clientId, propagatedHeaders, timeLimit);
                    } else {
                        // Since there is no current transaction no action required for parent. just start LRA.
                        lraId = coordinatorClient.start(clientId, propagatedHeaders, timeLimit);
                        logger.debug("Pre Handle LraAnnotationHandler(NESTED). Started new LRA as LRA Id not found in current context");
                    }
                    coordinatorClient.join(lraId, propagatedHeaders, timeLimit, participant);
                    setLraContext((MutableHttpServletRequest) request, lraId);
                    break;
                default:
                    // An unrecognised type gets a 500 response; lraId stays null, so only the
                    // token header can still be written below.
                    if (existingLraId.isPresent()) {
                        MicroTxTransactionUtils.setTxIdToThreadLocal(existingLraId.get());
                        logger.error("Unsupported LRA type {} on method {}", annotation.value(), method.getName());
                    } else {
                        logger.error("Unsupported LRA type {} on method {}", annotation.value(), method.getName());
                    }
                    response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                            HttpStatus.INTERNAL_SERVER_ERROR.name());
                    break;
            }
            // An existing Long-Running-Action response header is left untouched; the new id is
            // only added when none has been set yet.
            if (!(lraId == null) && !StringUtils.hasLength(response.getHeader("Long-Running-Action"))) {
                response.addHeader("Long-Running-Action", String.valueOf(lraId));
            }
            // The token is looked up first under its exact-case name and then in lower case, and
            // only the first value of the list is copied to the response.
            if ((propagatedHeaders.toMap().get("Oracle-Tmm-Tx-Token") != null)) {
                response.addHeader("Oracle-Tmm-Tx-Token", propagatedHeaders.toMap().get("Oracle-Tmm-Tx-Token").get(0));
            } else if ((propagatedHeaders.toMap().get("Oracle-Tmm-Tx-Token".toLowerCase()) != null)) {
                response.addHeader("Oracle-Tmm-Tx-Token", propagatedHeaders.toMap().get("Oracle-Tmm-Tx-Token".toLowerCase()).get(0));
            }
        } catch (Exception e) {
            logger.error("Exception occurred during PreHandle LraAnnotationHandler {}", e);
            throw new RuntimeException(e.getMessage());
        } finally {
            // Runs on every exit, including the early 412 returns and exceptions, so the
            // propagated headers are always stored for this request.
            setHeaderPropagationContext(propagatedHeaders);
        }
    }

    @Override
    public void handlePost(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler,
            ModelAndView modelAndView) {
       Optional<URI> lraId = getLraContext(request);
       PropagatedHeaders propagatedHeaders = participantService.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));

       // A status code with no HttpStatus constant makes valueOf throw IllegalArgumentException,
       // before any cancel or close is attempted.
       HttpStatus resStatus = HttpStatus.valueOf(response.getStatus());
       HttpStatus.Series resFamily = HttpStatus.Series.valueOf(response.getStatus());
       boolean end = annotation.end();

        // Cancel takes precedence over end; for example, a 503 response with SERVER_ERROR listed
        // in cancelOnFamily cancels the LRA even when end is true.
        boolean cancel = (Arrays.asList(annotation.cancelOnFamily()).contains(resFamily)
                || Arrays.asList(annotation.cancelOn()).contains(resStatus));

        // Without an LRA context the request ends with no coordinator call and no header change
        // from this block.
        lraId.ifPresent(id -> {
            if (cancel) {
                coordinatorClient.cancel(id, propagatedHeaders);
            } else if (end) {
                coordinatorClient.close(id, propagatedHeaders);
            }

            response.setHeader("Long-Running-Action", String.valueOf(lraId.get()));
        });

        // This runs after the header is set above, so for a nested LRA the caller sees the parent
        // id instead of the child id.
        String parentLraId = request.getHeader("Long-Running-Action-Parent");
        if (parentLraId != null) {
            response.setHeader("Long-Running-Action", parentLraId);
        }
    }
}
