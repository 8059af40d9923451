/*
 * Lists the states a whole transaction can report: the participant states plus Heuristic, each
 * with a string value equal to its name, written by Jackson as an object.
 */
package oracle.tmm.tcc;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Transaction status defined by the interop format
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TccTransactionStatus
{
  Active("Active"),
  Confirming("Confirming"),
  Confirmed("Confirmed"),
  FailedToConfirm("FailedToConfirm"),
  Cancelling("Cancelling"),
  Cancelled("Cancelled"),
  FailedToCancel("FailedToCancel"),
  Heuristic("Heuristic");

  private final String value;

  private TccTransactionStatus(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
