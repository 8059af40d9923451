package com.oracle.microtx.springboot.lra.serverinterceptor;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;
import com.oracle.microtx.springboot.lra.annotation.LRAResponse;
import com.oracle.microtx.springboot.lra.annotation.LRAStatus;
import com.oracle.microtx.springboot.lra.annotation.ParticipantStatus;
import com.oracle.microtx.springboot.lra.annotationhandler.AnnotationHandler;
import com.oracle.microtx.springboot.lra.common.MicroTxTransactionUtils;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;
import com.oracle.microtx.springboot.lra.validation.CustomBeanPostProcessor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class NonSpringRestServerInterceptor implements HandlerInterceptor {

    private final static Logger logger = LoggerFactory.getLogger(NonSpringRestServerInterceptor.class);

    @Autowired
    ParticipantService participantService;

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    private MicroTxLRAClientMain microTxLRAClientMain;

    /**
     * Turns a ParticipantStatus returned by a callback into a prebuilt response, whose status code
     * sendResponse copies; statuses missing here fall back to 200.
     */
    private final static Map<ParticipantStatus, ResponseEntity<Object>> PARTICIPANT_RESPONSE_BUILDERS = Map.of(
            ParticipantStatus.Compensating, LRAResponse.compensating(ParticipantStatus.Compensating),
            ParticipantStatus.Compensated, LRAResponse.compensated(ParticipantStatus.Compensated),
            ParticipantStatus.Active, ResponseEntity.ok(ParticipantStatus.Active.name()),
            ParticipantStatus.FailedToCompensate, LRAResponse.failedToCompensate(ParticipantStatus.FailedToCompensate),
            ParticipantStatus.Completing, LRAResponse.completing(ParticipantStatus.Completing),
            ParticipantStatus.Completed, LRAResponse.completed(ParticipantStatus.Completed),
            ParticipantStatus.FailedToComplete, LRAResponse.failedToComplete(ParticipantStatus.FailedToComplete)
    );

    /**
     * API to handle pre processing of Rest LRA Non Spring Rest Requests
     * Step 1: Get all non Spring Rest LRA Participant Methods CustomBeanPostProcessor#nonRestMethods
     * Step 2: Identify the target for the request based on Request URI
     * Step 3: Invoke the target method
     * Step 4: Send the response Back to the caller
     *
     * @param request  current HTTP request
     * @param response current HTTP response
     * @param handler  chosen handler to execute, for type and/or instance evaluation
     * @return always false, the response is written here
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Done first, so the invoked participant method sees the transaction id on its thread.
        MicroTxTransactionUtils.setTxIdToThreadLocal(request, microTxLRAClientMain.lockFreeReservationActive());

        logger.debug("Pre Handle called for Non Spring Rest method {}", request.getRequestURI());
        // Get All the Methods
        Map<Class<?>, Map<String, Method>> nonRestMethodsMap = CustomBeanPostProcessor.nonRestMethods;
        // Example: /lra-participant/compensate/Orders/undo splits into "", lra-participant,
        // compensate, Orders, undo, so indexes 2, 3 and 4 are type, class and method. A path with
        // fewer segments throws ArrayIndexOutOfBoundsException.
        String[] pathVariables = request.getRequestURI().split("/");

        String type = pathVariables[2];
        String className = pathVariables[3];
        // The method name only appears in the warning below; the method to run is found by type,
        // not by this name.
        String methodName = pathVariables[4];

        URI lraId, parentLraId;

        // A missing header leaves the id null, and that null is passed to the callback as an
        // argument.
        if (request.getHeader("Long-Running-Action") != null) {
            lraId = URI.create(request.getHeader("Long-Running-Action"));
        } else {
            lraId = null;
        }

        if (request.getHeader("Long-Running-Action-Parent") != null) {
            parentLraId = URI.create(request.getHeader("Long-Running-Action-Parent"));
        } else {
            parentLraId = null;
        }

        nonRestMethodsMap.forEach((c, map) -> {

            // Matches by simple name, so each registered class whose simple name equals the
            // segment is invoked.
            if (c.getSimpleName().equals(className)) {

                Object classInstance = applicationContext.getBean(c);
                // Looked up by the path's type segment; if nothing is registered under it, method
                // is null and getParameterCount below throws.
                Method method = map.get(type);

                // The propagated headers stay in MicroTxLRAContext for the call.
                // MutableHttpServletRequestFilter removes them (afterCompletion does not run, as
                // preHandle returns false).
                PropagatedHeaders propagatedHeaders = participantService.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));
                MicroTxLRAContext.set(PropagatedHeaders.class.getName(), new HashMap<String, List<String>>(propagatedHeaders.toMap()));

                // Arguments are trimmed to the method's parameter count, so a one-parameter
                // callback gets only the LRA id and a zero-parameter one gets nothing.
                int paramCount = method.getParameterCount();
                switch (type) {
                    case "compensate":
                    case "complete":
                        try {
                            // Reflection failures are rethrown unchecked and leave preHandle, so
                            // no status is set here in that case.
                            Object result = method.invoke(classInstance, Stream.of(new URI[]{lraId, parentLraId}).limit(paramCount).toArray());
                            sendResponse(result, response);

                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case "afterlra":
                        try {
                            // The body must be exactly an LRAStatus constant name; valueOf throws
                            // IllegalArgumentException otherwise, and that exception is not caught
                            // here.
                            String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                            LRAStatus lraStatus = LRAStatus.valueOf(body);
                            method.invoke(classInstance, Stream.of(new Serializable[]{lraId, lraStatus}).limit(paramCount).toArray());
                            response.setStatus(HttpStatus.OK.value());
                        } catch (IllegalAccessException | InvocationTargetException | IOException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case "status":
                        try {
                            // Status callbacks get no parent id; the second slot is always null.
                            Object result = method.invoke(classInstance, Stream.of(new URI[]{lraId, null}).limit(paramCount).toArray());

                            if (result != null) {
                                sendResponse(result, response);
                            } else {
                                // A null status means the participant no longer knows this LRA,
                                // answered as 410 Gone.
                                response.setStatus(HttpStatus.GONE.value());
                            }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case "forget":
                        try {
                            method.invoke(classInstance, Stream.of(new URI[]{lraId, parentLraId}).limit(paramCount).toArray());
                            response.setStatus(HttpStatus.OK.value());

                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        // The status is set to 200 again after the try block, with the same result
                        // as inside it.
                        response.setStatus(HttpStatus.OK.value());
                        break;
                    // An unknown type segment gives 404, after the class match has already
                    // succeeded.
                    default:
                        logger.warn("Unexpected non Rest LRA type {} on method {}", type, methodName);
                        response.setStatus(HttpStatus.NOT_FOUND.value());
                        break;
                }

            }

        });

        // False ends handling here; the status written above is the whole response.
        return false;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
        MDCThreadLocal.remove();
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable Exception ex) throws Exception {

        // The transaction id is put back on the thread before logging and clearing the
        // thread-locals.
        MicroTxTransactionUtils.setTxIdToThreadLocal(request, microTxLRAClientMain.lockFreeReservationActive());

        if (ex != null) {
            logger.error("Exception found on Handler afterCompletion : {}", ex.getMessage());
        }

        // Cleanup
        MicroTxLRAContext.remove();
        MDCThreadLocal.remove();
    }

    /**
     * For a ResponseEntity, copies its status and the first value of each header, but not its
     * body. For a ParticipantStatus, copies the status of the matching table entry. Anything else,
     * including null, gives 200.
     */
    public void sendResponse(Object result, HttpServletResponse response) {
        if (result instanceof ResponseEntity) {
            response.setStatus(((ResponseEntity) result).getStatusCodeValue());
            ((ResponseEntity) result).getHeaders().forEach((k, v) -> {
                // Only the first value of each header is copied; a header with an empty value list
                // makes get() throw NoSuchElementException.
                response.addHeader(k, v.stream().findFirst().get());
            });
        } else if (result instanceof ParticipantStatus) {
            ResponseEntity<Object> responseEntity =
                    PARTICIPANT_RESPONSE_BUILDERS.getOrDefault(result, ResponseEntity.ok().build());
            response.setStatus(responseEntity.getStatusCodeValue());
        } else {
            response.setStatus(HttpStatus.OK.value());
        }
    }
}
