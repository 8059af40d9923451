/*
 * Unchecked client failure, so callers need not declare it; one constructor also keeps a cause.
 */
package oracle.tmm.tcc.exception;

public class TccClientException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public TccClientException(String errorMessage, Throwable err)
  {
    super(errorMessage, err);
  }

  public TccClientException(String errorMessage)
  {
    super(errorMessage);
  }
}
