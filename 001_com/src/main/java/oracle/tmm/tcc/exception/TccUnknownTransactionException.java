/*
 * Checked exception that is always built with both a message and a cause.
 */
package oracle.tmm.tcc.exception;

public class TccUnknownTransactionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TccUnknownTransactionException(String errorMessage, Throwable err)
  {
    super(errorMessage, err);
  }
}
