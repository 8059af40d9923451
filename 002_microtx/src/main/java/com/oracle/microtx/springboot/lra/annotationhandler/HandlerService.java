/*
 * Turns a controller method into the handlers that act around it: each annotation found by
 * AnnotationLookUpService becomes a handler through a maker chosen by its annotation type. @LRA
 * gets an LraAnnotationHandler, @Leave gets a LeaveLraAnnotationHandler holding the coordinator
 * client, and the five callback annotations share one DefaultAnnotationHandler maker. A method for
 * which the look-up finds nothing gets a NonLraAnnotationHandler that is told whether propagation
 * is active. Handlers come in the order the look-up's set iterates.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.springboot.lra.MicroTxLRAClientMain;
import com.oracle.microtx.springboot.lra.annotation.AfterLRA;
import com.oracle.microtx.springboot.lra.annotation.Compensate;
import com.oracle.microtx.springboot.lra.annotation.Complete;
import com.oracle.microtx.springboot.lra.annotation.Forget;
import com.oracle.microtx.springboot.lra.annotation.LRA;
import com.oracle.microtx.springboot.lra.annotation.Leave;
import com.oracle.microtx.springboot.lra.annotation.Status;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Picks the handlers that run around a controller method, one per LRA annotation on it.
 */
@Service
public class HandlerService {

	/**
	 * Ignores the annotation and the coordinator client, so one lambda can serve all five callback
	 * annotations.
	 */
	private static final AnnotationHandler.HandleMaker DEFAULT_MAKER = (annotation, participantService,
			coordinatorClient) -> new DefaultAnnotationHandler(participantService);

	/**
	 * Keyed by the exact type that annotationType() returns; Map.of is immutable and rejects
	 * duplicate keys.
	 */
	private static final Map<Class<? extends Annotation>, AnnotationHandler.HandleMaker> HANDLE_MAKERS = Map.of(
			LRA.class, LraAnnotationHandler::new,
			Leave.class, (annotation, participantService, coordinatorClient) ->
					new LeaveLraAnnotationHandler(coordinatorClient, participantService),
			Complete.class, DEFAULT_MAKER,
			Compensate.class, DEFAULT_MAKER,
			Status.class, DEFAULT_MAKER,
			Forget.class, DEFAULT_MAKER,
			AfterLRA.class, DEFAULT_MAKER);

	@Autowired
	private AnnotationLookUpService annotationLookUpService;

	@Autowired
	private ParticipantService participantService;

	@Autowired
	private AbstractCoordinatorClient coordinatorClient;

	@Autowired
	private MicroTxLRAClientMain microTxLRAClientMain;

	/**
	 * A method without LRA annotations gets the NonLraAnnotationHandler alone.
	 */
	public List<AnnotationHandler> getHandlers(Method method) {
		Set<Annotation> annotations = annotationLookUpService.lookUpLraAnnotations(method);
		if (annotations.isEmpty()) {
			return List.of(new NonLraAnnotationHandler(microTxLRAClientMain.propagationActive(), participantService));
		}
		List<AnnotationHandler> handlers = new ArrayList<>();
		// The look-up returns the method's other annotations too; they have no maker.
		for (Annotation annotation : annotations) {
			AnnotationHandler.HandleMaker maker = HANDLE_MAKERS.get(annotation.annotationType());
			// If none of the found annotations has a maker, nothing is added and the returned list
			// is empty rather than holding the NonLraAnnotationHandler.
			if (maker != null) {
				handlers.add(maker.make(annotation, participantService, coordinatorClient));
			}
		}
		return handlers;
	}
}
