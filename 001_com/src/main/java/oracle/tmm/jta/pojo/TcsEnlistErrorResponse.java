/*
 * Holds the coordinator's error text, bound from the reply's "error" field, or null when that
 * field is absent.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error reply of the coordinator: {"error": "..."}.
 */
public class TcsEnlistErrorResponse {

	@JsonProperty("error")
	public String error;

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return " error: " + error;
	}
}
