/*
 * Defines the hooks that run before and after an LRA-annotated controller method, plus shared
 * helpers that read and write the current LRA id. HandleMaker is the factory signature that builds
 * a handler from the matched annotation, the participant service and the coordinator client. The
 * default methods keep the id in two places, the "Long-Running-Action" request header and a
 * MicroTxLRAContext entry stored under that same header name, so code reading either one sees the
 * same value. prepareHeadersMap gives handlers a plain map of all incoming headers for custom
 * header propagation.
 */
package com.oracle.microtx.springboot.lra.annotationhandler;

import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;
import com.oracle.microtx.springboot.lra.participant.ParticipantService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.lang.Nullable;
import org.springframework.web.servlet.ModelAndView;

public interface AnnotationHandler {

	@FunctionalInterface
	public static interface HandleMaker {
		public AnnotationHandler make(Annotation annotation, ParticipantService participantService,
				AbstractCoordinatorClient coordinatorClient);
	}
	
	public void handlePre(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException;
	
	public void handlePost(HttpServletRequest request, HttpServletResponse response, Object handler,  @Nullable ModelAndView modelAndView);
	
	/**
	 * Looks up the LRA id from the incoming header and falls back to the stored context when the
	 * header is absent.
	 */
	public default Optional<URI> getLraContext(HttpServletRequest request) {
		String lraContextRequest = request.getHeader("Long-Running-Action");
		return getLraContext(lraContextRequest);
	}
	
	/**
	 * Writes the id to both the mutable request header and the context store, so both later
	 * lookups agree.
	 */
	public default void setLraContext(MutableHttpServletRequest request, URI lraId) {
		request.putHeader("Long-Running-Action", String.valueOf(lraId));
		setLraContext(lraId);
	}
	
	/**
	 * Only the header is removed; any id already in MicroTxLRAContext stays in place.
	 */
	public default void removeLraContext(MutableHttpServletRequest request) {
		request.removeHeader("Long-Running-Action");
	}
	
	public default void setParentContext(MutableHttpServletRequest request, URI lraId) {
		request.putHeader("Long-Running-Action-Parent", String.valueOf(lraId));
		setParentContext(lraId);
	}
	
	/**
	 * A non-null header wins; URI.create throws IllegalArgumentException if the text is not a
	 * valid URI. Without a header, the first stored value is used, and an empty stored list yields
	 * an empty Optional.
	 */
	public default Optional<URI> getLraContext(String lraContext) {
		if(lraContext!=null) {
			return Optional.of(URI.create(lraContext));
		}
		HashMap<String, List<String>> lraContextLocal = MicroTxLRAContext.get("Long-Running-Action");
		if(lraContextLocal!=null) {
			return lraContextLocal.get("Long-Running-Action").stream().findFirst().map(URI::create);
		} else {
			return Optional.empty();
		}
	}
	
	/**
	 * Replaces the stored entry with a one-entry map whose key matches the store key, which is the
	 * shape the getLraContext fallback reads.
	 */
	public default void setLraContext(URI lraId) {
		HashMap<String, List<String>> map  = new HashMap<>();
		map.put("Long-Running-Action", Collections.singletonList(String.valueOf(lraId)));
		MicroTxLRAContext.set("Long-Running-Action",map);
	}
	
	public default void setParentContext(URI lraId) {
		HashMap<String, List<String>> map  = new HashMap<>();
		map.put("Long-Running-Action-Parent", Collections.singletonList(String.valueOf(lraId)));
		MicroTxLRAContext.set("Long-Running-Action-Parent",map);
	}
	
	/**
	 * Copies the propagated headers into a HashMap, because the context store takes HashMap
	 * values.
	 */
	public default void setHeaderPropagationContext(PropagatedHeaders propagatedHeaders) {
		HashMap<String, List<String>> map = new HashMap<>(propagatedHeaders.toMap());
		MicroTxLRAContext.set(PropagatedHeaders.class.getName(), map);
	}
	
	/**
	 * Keeps every value of a repeated header in arrival order, for example two "Accept" headers
	 * become one key with a two-element list. Keys are the names exactly as the servlet container
	 * reports them.
	 */
	public static Map<String,List<String>> prepareHeadersMap(HttpServletRequest request){
		Map<String,List<String>> headersMap = new HashMap<> ();
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()) {
			List<String> elements = new LinkedList<>();
			String key = headerNames.nextElement();
			Enumeration<String> values = request.getHeaders(key);
			while(values.hasMoreElements()) {
				elements.add(values.nextElement());
			}
			headersMap.put(key, elements);
		}
		return headersMap;
	}
	
}
