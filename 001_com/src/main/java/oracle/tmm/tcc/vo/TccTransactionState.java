/*
 * Carries the coordinator's reply about one TCC transaction: its status and participants. With
 * getters only, its fields are filled without setters, as field-level JSON binding does.
 */
package oracle.tmm.tcc.vo;

import java.util.List;

import oracle.tmm.tcc.TccTransactionStatus;

/**
 * Value object for the coordinator's reply to a transaction state read.
 */
public class TccTransactionState
{
  private TccTransactionStatus status;
  private List<TccParticipant> participants;

  public TccTransactionStatus getStatus()
  {
    return status;
  }

  public List<TccParticipant> getParticipants()
  {
    return participants;
  }

  @Override
  public String toString()
  {
    return "TccTransactionState{" +
           "status=" + status +
           ", participants=" + participants +
           '}';
  }
}
