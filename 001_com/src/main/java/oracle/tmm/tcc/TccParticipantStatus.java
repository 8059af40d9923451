/*
 * Lists the states a participant can report, each carrying a string value equal to its constant
 * name; OBJECT shape makes Jackson write a constant as an object of its getters, such as a value
 * field.
 */
package oracle.tmm.tcc;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * TCC participant status defined by the interop format
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TccParticipantStatus
{
  Active("Active"),
  Confirming("Confirming"),
  Confirmed("Confirmed"),
  FailedToConfirm("FailedToConfirm"),
  Cancelling("Cancelling"),
  Cancelled("Cancelled"),
  FailedToCancel("FailedToCancel");

  private final String value;

  private TccParticipantStatus(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
