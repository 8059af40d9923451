/*
 * Holds the transaction status and participants returned for a confirm; with no setters or
 * constructor arguments, both stay null unless filled by reflection, such as Jackson mapping.
 */
package oracle.tmm.tcc.vo;

import java.util.List;

import oracle.tmm.tcc.TccTransactionStatus;

/**
 * Value object for transaction confirm response.
 */
public class ConfirmResponse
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
    return "ConfirmResponse{" +
           "status=" + status +
           ", participants=" + participants +
           '}';
  }
}
