/*
 * Handler used when a request carries no specific LRA behavior. Before the controller runs, it
 * only captures custom headers into MicroTxLRAContext for propagation, and it does nothing
 * afterwards.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;

public class DefaultAnnotationHandler implements AnnotationHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultAnnotationHandler.class);
	
	private final ParticipantService participantService;
	
	public DefaultAnnotationHandler(ParticipantService participantService) {
		this.participantService = participantService;
	}
	
	/**
	 * The participant service chooses which of the collected request headers to propagate. The
	 * result is stored under the PropagatedHeaders class name, the same key
	 * setHeaderPropagationContext uses.
	 */
	@Override
	public void handlePre(HttpServletRequest request, HttpServletResponse response, Object handler) {
		logger.debug("Pre Handle called in DefaultAnnotationHandler : {}", request.getRequestURI());
		PropagatedHeaders propagatedHeaders = participantService.prepareCustomHeaderPropagation(AnnotationHandler.prepareHeadersMap(request));
    	HashMap<String,List<String>> map = new HashMap<>(propagatedHeaders.toMap());
    	MicroTxLRAContext.set(PropagatedHeaders.class.getName(),map);
	}

	/**
	 * Intentionally empty: there is no post-processing for unannotated LRA traffic.
	 */
	@Override
	public void handlePost(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) {

	}

}
