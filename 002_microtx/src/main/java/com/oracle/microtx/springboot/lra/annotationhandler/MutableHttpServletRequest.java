package com.oracle.microtx.springboot.lra.annotationhandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A request whose headers the LRA handlers can set and remove; the header getters answer with
 * the changes. MutableHttpServletRequestFilter wraps every incoming request in one.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {

	/**
	 * Changed headers by name, case-insensitive; an empty list marks a removed header.
	 */
	private final Map<String, List<String>> changedHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public MutableHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Replaces every value of the header with the given one.
	 */
	public void putHeader(String name, String value) {
		changedHeaders.put(name, List.of(value));
	}

	public void removeHeader(String name) {
		changedHeaders.put(name, List.of());
	}

	@Override
	public String getHeader(String name) {
		List<String> values = changedHeaders.get(name);
		if (values == null) {
			return super.getHeader(name);
		}
		return values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		List<String> values = changedHeaders.get(name);
		return values == null ? super.getHeaders(name) : Collections.enumeration(values);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<>();
		for (String name : Collections.list(super.getHeaderNames())) {
			if (!changedHeaders.containsKey(name)) {
				names.add(name);
			}
		}
		changedHeaders.forEach((name, values) -> {
			if (!values.isEmpty()) {
				names.add(name);
			}
		});
		return Collections.enumeration(names);
	}
}
