/*
 * Carries the participants sent in a confirm call.
 */
package oracle.tmm.tcc.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Value object for transaction confirm rest call
 */
public class ConfirmRequest
{
  private List<TccParticipant> participants;
  /**
   * Keeps the caller's list itself rather than a copy, so later additions change that list, and an
   * unmodifiable list makes them throw.
   */
  public ConfirmRequest(List<TccParticipant> participants)
  {
    this.participants = participants;
  }
  /**
   * Appends in order and keeps duplicates; a null argument throws NullPointerException.
   */
  public void addParticipants(List<TccParticipant> participants){
    this.participants.addAll(participants);
  }
  /**
   * Starts with an empty mutable list, so participants can be added later.
   */
  public ConfirmRequest()
  {
    this.participants = new ArrayList<TccParticipant>();
  }

  public List<TccParticipant> getParticipants()
  {
    return participants;
  }

  @Override
  public String toString()
  {
    return "ConfirmRequest{" +
           "participants=" + participants +
           '}';
  }
}
