/*
 * Checked general failure that callers must catch or declare, with or without a cause.
 */
package oracle.tmm.tcc.exception;

public class TccException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TccException(String errorMessage, Throwable err)
  {
    super(errorMessage, err);
  }

  public TccException(String errorMessage)
  {
    super(errorMessage);
  }
}
