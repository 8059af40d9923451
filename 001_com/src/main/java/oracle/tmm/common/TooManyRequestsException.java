package oracle.tmm.common;

/**
 * Unchecked; thrown when the coordinator answers 429. The message is the coordinator's reply body.
 */
public class TooManyRequestsException extends RuntimeException {

  public TooManyRequestsException(String responseBody) {
    super(responseBody);
  }
}
