/*
 * Checked exception whose message also lists the participants it concerns.
 */
package oracle.tmm.tcc.exception;

import java.util.List;

import oracle.tmm.tcc.vo.TccParticipant;

public class TccHeuristicException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TccHeuristicException(List<TccParticipant> participants, String errorMessage, Throwable err)
  {
    // The participant list is appended to the message through its toString, so a null list throws
    // NullPointerException here.
    super(errorMessage + " .Participants List " + participants.toString(), err);
  }
}
