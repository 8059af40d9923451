/*
 * Carries the participants sent in a cancel call.
 */
package oracle.tmm.tcc.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Value object for transaction cancel rest call
 */
public class CancelRequest
{
  private List<TccParticipant> participants;

  /**
   * Keeps the caller's list itself rather than a copy, so later additions change that list, and an
   * unmodifiable list makes them throw.
   */
  public CancelRequest(List<TccParticipant> participants)
  {
    this.participants = participants;
  }

  /**
   * Starts with an empty mutable list, so participants can be added later.
   */
  public CancelRequest()
  {
    this.participants = new ArrayList<TccParticipant>();
  }

  public List<TccParticipant> getParticipants()
  {
    return participants;
  }

  /**
   * Appends in order and keeps duplicates; a null argument throws NullPointerException.
   */
  public void addParticipants(List<TccParticipant> participants)
  {
    this.participants.addAll(participants);
  }
  
  @Override
  public String toString()
  {
    return "CancelRequest{" +
           "participants=" + participants +
           '}';
  }
}
