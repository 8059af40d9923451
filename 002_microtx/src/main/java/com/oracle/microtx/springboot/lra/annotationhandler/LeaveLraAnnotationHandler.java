/*
 * Handles @Leave endpoints. Before the controller runs, it asks the coordinator to remove this
 * service's participant from the LRA named in the request, then re-stores that LRA id for the
 * controller. It then records propagated headers as the default handler does. The post hook does
 * nothing.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.participant.Participant;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class LeaveLraAnnotationHandler implements AnnotationHandler {

	private static final Logger logger = LoggerFactory.getLogger(LeaveLraAnnotationHandler.class);

	private final AbstractCoordinatorClient coordinatorClient;

	private final ParticipantService participantService;

	public LeaveLraAnnotationHandler(AbstractCoordinatorClient coordinatorClient,
			ParticipantService participantService) {
		this.coordinatorClient = coordinatorClient;
		this.participantService = participantService;
	}

	@Override
	public void handlePre(HttpServletRequest request, HttpServletResponse response, Object handler) {
		logger.debug("{}Pre Handle called in LeaveLraAnnotationHandler : {}", MDCThreadLocal.getForLogger(),
				request.getRequestURI());
		// The cast assumes Spring routed the request to a controller method; any other handler
		// type throws ClassCastException.
		final HandlerMethod handlerMethod = (HandlerMethod) handler;
		final Method method = handlerMethod.getMethod();
		// The leave call happens only when an LRA id is found in the header or in the stored
		// context; otherwise this step is skipped.
		getLraContext(request).ifPresent(lraId -> {
			String baseUri = ServletUriComponentsBuilder.fromRequestUri(request).replacePath(null).build().toUriString();
			Participant participant = participantService.participant(baseUri, method.getDeclaringClass());
			// The coordinator call sends no propagated headers.
			coordinatorClient.leave(lraId, PropagatedHeaders.noop(), participant);
			// The cast requires the request to have been wrapped as MutableHttpServletRequest
			// earlier in the chain, or it fails here.
			setLraContext((MutableHttpServletRequest) request, lraId);
		});
		// Runs whether or not an LRA was present.
		PropagatedHeaders propagatedHeaders = participantService
				.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));
		HashMap<String, List<String>> map = new HashMap<>(propagatedHeaders.toMap());
		MicroTxLRAContext.set(PropagatedHeaders.class.getName(), map);

	}

	/**
	 * Intentionally empty: leaving is finished before the controller executes.
	 */
	@Override
	public void handlePost(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) {
		
	}

}
