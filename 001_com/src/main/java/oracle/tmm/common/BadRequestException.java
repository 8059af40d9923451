package oracle.tmm.common;

/**
 * Unchecked; thrown when the coordinator answers 400. The message is the coordinator's reply body.
 */
public class BadRequestException extends RuntimeException {

  public BadRequestException(String responseBody) {
    super(responseBody);
  }
}
