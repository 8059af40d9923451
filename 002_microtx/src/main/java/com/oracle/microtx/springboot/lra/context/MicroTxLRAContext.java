/*
 * Keeps, per thread, a map from context name to a map of string lists, so LRA context can be read
 * later on the same thread or handed to another.
 */
package com.oracle.microtx.springboot.lra.context;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MicroTxLRAContext {

	private static final ThreadLocal<HashMap<String, HashMap<String, List<String>>>> varThreadLocal = ThreadLocal
			.withInitial(HashMap::new);

	public static void set(String contextName, HashMap<String, List<String>> contextMap) {
		// Copies the outer map before adding, so a map passed to another thread through
		// set(HashMap) is not modified; inner maps stay shared.
		HashMap<String, HashMap<String, List<String>>> map = new HashMap<>(varThreadLocal.get());
		map.put(contextName, contextMap);
		varThreadLocal.set(map);
	}

	public static HashMap<String, List<String>> get(String contextName) {
		return varThreadLocal.get().get(contextName);
	}

	public static void remove() {
		varThreadLocal.remove();
	}

	public static HashMap<String, HashMap<String, List<String>>> get() {
		return varThreadLocal.get();
	}

	public static void set(HashMap<String, HashMap<String, List<String>>> lraContext) {
		varThreadLocal.set(lraContext);
	}
}
