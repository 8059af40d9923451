/*
 * Shared constants and helpers for the XA transaction protocol: link relation values for headers,
 * XA result and error names, and the mapping from an XA error name to an HTTP status code.
 * httpErrorCode tests its input against HTTP_412_ERRORS, which is built from ERROR_CODES. The
 * nested XAErrorCode enum maps numeric XA codes back to their names.
 */
package oracle.tmm.jta.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class XAConstants {

	// Tcs Constants
	public static final String TCS_XA_PREFIX = "xa-transaction";
	/**
	 * Each of the three link relation values is the same fixed base, then TCS_XA_PREFIX, then a
	 * suffix naming the link kind.
	 */
	public static final String HEADER_XA_LINK_REL_VAL_EXTERNAL = "https://otmm.oracle.com/" + TCS_XA_PREFIX
			+ "/external";
	public static final String HEADER_XA_LINK_REL_VAL_INTERNAL = "https://otmm.oracle.com/" + TCS_XA_PREFIX
			+ "/internal";
	public static final String HEADER_XA_LINK_REL_VAL_REGISTERSYNC = "https://otmm.oracle.com/" + TCS_XA_PREFIX
			+ "/registersync";

	// System properties
	public static final String HIBERNATE_CONNECTION_DATASOURCE = "hibernate.connection.datasource";

	// Response and ResponseCode For Each REST Call
	public static final String XA_OK = "XA_OK";
	public static final String XA_HEURMIX = "XA_HEURMIX";

	/**
	 * Names listed here make up HTTP_412_ERRORS. A name left out, such as XA_RBCOMMFAIL, falls
	 * through to 207 in httpErrorCode.
	 */
	public static final String[] ERROR_CODES = { "XA_RBROLLBACK", "XA_RBINTEGRITY", "XA_RBOTHER", "XA_RBPROTO",
			"XA_RBTIMEOUT", "XA_RBTRANSIENT", "XAER_RMERR", "XAER_RMFAIL", "XAER_INVAL", "XAER_PROTO" };
	public static final String NONXA_ERROR_CODE = "NonXA_Exception";

	/**
	 * Every entry here also appears in ERROR_CODES, so each of them is a 412 error as well.
	 */
	public static final Set<String> RECOVER_HTTP_412_ERRORS = new HashSet<>(
			Arrays.asList("XAER_RMERR", "XAER_RMFAIL", "XAER_INVAL", "XAER_PROTO"));

	public static final Set<String> HTTP_412_ERRORS = new HashSet<>(Arrays.asList(ERROR_CODES));

	public static boolean isHttp412Error(String errorcode) {
		return HTTP_412_ERRORS.contains(errorcode);
	}

	/**
	 * err must not be null, because err.equals runs first. Examples: "XAER_NOTA" gives 404,
	 * "XAER_RMFAIL" or NONXA_ERROR_CODE gives 412, and "XA_OK" gives 207.
	 */
	public static Integer httpErrorCode(String err) {

		if (err.equals("XAER_NOTA")) {
			return 404;
		}
		if (isHttp412Error(err) || err.equals(NONXA_ERROR_CODE)) {
			return 412;
		}
		// place holder for any other response codes
		return 207;
	}

	private static final int XA_RBBASE_ERROR_CODE = 100;

	/**
	 * Pairs each XA return code number with its name, and getErrorMessage searches these constants
	 * by number.
	 */
	public enum XAErrorCode {
		// RB Possible error codes {XA_RB*}
		XA_RBROLLBACK(100, "XA_RBROLLBACK"), XA_RBCOMMFAIL(101, "XA_RBCOMMFAIL"), XA_RBDEADLOCK(102,
				"XA_RBDEADLOCK"), XA_RBINTEGRITY(103, "XA_RBINTEGRITY"), XA_RBOTHER(104,
						"XA_RBOTHER"), XA_RBPROTO(105, "XA_RBPROTO"), XA_RBTIMEOUT(106,
								"XA_RBTIMEOUT"), XA_RBTRANSIENT(107, "XA_RBTRANSIENT"), XA_RBEND(107, "XA_RBEND"),

		// Non possible error codes - Non-exhaustive list
		XA_NOMIGRATE(9, "XA_NOMIGRATE"), XA_HEURHAZ(8, "XA_HEURHAZ"),

		// Heuristic Legacy codes
		XA_HEURCOM(7, "XA_HEURCOM"), XA_HEURRB(6, "XA_HEURRB"), XA_HEURMIX(5, "XA_HEURMIX"),

		// XA Possible legacy error codes
		XA_RETRY(4, "XA_RETRY"), XA_RDONLY(3, "XA_RDONLY"), XAER_ASYNC(-2, "XAER_ASYNC"), XAER_RMERR(-3,
				"XAER_RMERR"), XAER_NOTA(-4, "XAER_NOTA"), XAER_INVAL(-5, "XAER_INVAL"), XAER_PROTO(-6,
						"XAER_PROTO"), XAER_RMFAIL(-7, "XAER_RMFAIL"), XAER_DUPID(-8, "XAER_DUPID"), XAER_OUTSIDE(-9,
								"XAER_OUTSIDE");

		private final int code;
		private final String message;

		// Constructor
		XAErrorCode(int code, String message) {
			this.code = code;
			this.message = message;
		}

		// Getter for XA_ code
		public int getCode() {
			return code;
		}

		// Getter for error message
		public String getMessage() {
			return message;
		}

		// Method to get the error message based on the int value
		public static String getErrorMessage(int code) {
			// Scans in declaration order, and the first constant with a matching code decides the
			// result.
			for (XAErrorCode errorCode : XAErrorCode.values()) {
				if (errorCode.getCode() == code) {
					return errorCode.getMessage();
				}
			}
			// A number with no constant, such as 0, still yields a string, not null or an
			// exception.
			return "Unknown XA error code: " + code;
		}

	}

	// To avoid accidental instantiation
	private XAConstants() {
	}
}
