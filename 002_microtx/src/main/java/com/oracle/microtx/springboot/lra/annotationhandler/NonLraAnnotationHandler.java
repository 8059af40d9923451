/*
 * Handles requests whose methods carry no LRA annotation. It only records context for outgoing
 * calls: the incoming Long-Running-Action id when propagate is set, and in every case the
 * propagated headers, both in MicroTxLRAContext where the client interceptor reads them.
 * handlePost does nothing.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.web.servlet.ModelAndView;

public class NonLraAnnotationHandler implements AnnotationHandler {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
            .getLogger(NonLraAnnotationHandler.class);

    private final Boolean propagate;
    private final ParticipantService participantService;


    public NonLraAnnotationHandler(Boolean propagate, ParticipantService participantService) {
        this.propagate = propagate;
        this.participantService = participantService;
    }

    @Override
    public void handlePre(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler) {

        logger.debug("Pre Handle called in NonLraAnnotationHandler : {} ", request.getRequestURI());

        // propagate is unboxed here, so it must not be null; when it is false, no LRA id is
        // recorded and outgoing calls carry none.
        if (propagate) {
            String lraId = request.getHeader("Long-Running-Action");
            if (lraId != null) {
                HashMap<String, List<String>> map = new HashMap<>();
                // The id is stored under the same key as the header name, as a one-element list,
                // because the interceptor reads the first value of that key.
                map.put("Long-Running-Action", Collections.singletonList(lraId));
                MicroTxLRAContext.set("Long-Running-Action", map);
            }
        }
        PropagatedHeaders propagatedHeaders = participantService.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));
        // The propagated headers are copied into a new HashMap and stored under the
        // PropagatedHeaders class name, which is the key ClientInterceptor looks up.
        HashMap<String, List<String>> map = new HashMap<>(propagatedHeaders.toMap());
        MicroTxLRAContext.set(PropagatedHeaders.class.getName(), map);
    }

    @Override
    public void handlePost(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler,
            ModelAndView modelAndView) {}
}
