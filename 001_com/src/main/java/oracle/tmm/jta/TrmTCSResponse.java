package oracle.tmm.jta;

import com.fasterxml.jackson.core.JsonProcessingException;

import oracle.tmm.jta.pojo.TcsEnlistErrorResponse;
import oracle.tmm.util.ObjectMapperUtil;

/**
 * Reads the error replies of the transaction coordinator.
 */
public class TrmTCSResponse {

	private TrmTCSResponse() {
	}

	/**
	 * Turns an error body such as {"error": "prepare failed"} into an exception whose message is
	 * the error text. A body that is not such JSON becomes the message as it is.
	 */
	public static Exception getException(String responseBody) {
		try {
			String error = ObjectMapperUtil.stringToObject(responseBody, TcsEnlistErrorResponse.class, false).getError();
			return new Exception(error != null ? error : responseBody);
		} catch (JsonProcessingException e) {
			return new Exception(responseBody);
		}
	}
}
