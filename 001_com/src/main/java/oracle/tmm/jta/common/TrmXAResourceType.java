/*
 * Lists the supported database types, each with an upper-case key, and turns a key back into its
 * constant through a static lookup map filled from values().
 */
package oracle.tmm.jta.common;

import com.oracle.microtx.exception.MicroTxException;

import java.util.HashMap;
import java.util.Map;

public enum TrmXAResourceType {

	Oracle("ORACLE"), MySQL("MYSQL"), PostgreSQL("POSTGRESQL");

	private final String value;

	private static Map<String, TrmXAResourceType> map = new HashMap<>();

	static {
		for (TrmXAResourceType v : TrmXAResourceType.values()) {
			map.put(v.getValue(), v);
		}
	}

	private TrmXAResourceType(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Matches the key exactly: "POSTGRESQL" gives PostgreSQL, while "postgresql" or null throws
	 * MicroTxException.
	 */
	public static TrmXAResourceType create(final String key) {
		if (map.containsKey(key)) {
			return map.get(key);
		}
		throw new MicroTxException("Invalid TrmXAResourceType: " + key);
	}
}
