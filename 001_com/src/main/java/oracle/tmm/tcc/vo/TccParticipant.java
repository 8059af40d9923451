/*
 * Describes one participant by its URI, its status and a time limit that is stored as an absolute
 * deadline in epoch milliseconds.
 */
package oracle.tmm.tcc.vo;

import java.util.Date;

import oracle.tmm.tcc.TccParticipantStatus;

/**
 * Value object for TCC participant
 */
public class TccParticipant
{
  private String uri;
  /**
   * Zero when the participant is built without a limit; otherwise the current time plus the given
   * offset.
   */
  private long timeLimit;
  private TccParticipantStatus status;

  public TccParticipant(String uri)
  {
    this.timeLimit = 0;
    this.uri = uri;
  }

  public TccParticipant()
  {
  }
  /**
   * Turns the offset into a deadline: an offset of 30000 at current time 1,000,000 stores
   * 1,030,000.
   */
  public TccParticipant(String uri, long timeLimit){
    this.uri = uri;
    this.timeLimit = (new Date()).getTime() + timeLimit;
  }

  public String getUri()
  {
    return uri;
  }

  public void setUri(String uri)
  {
    this.uri = uri;
  }

  public long getTimeLimit()
  {
    return timeLimit;
  }

  /**
   * Adds the current time to the argument on every call, so the stored value is a deadline and not
   * the number that was passed in.
   */
  public void setTimeLimit(long timeLimit)
  {
    this.timeLimit = (new Date()).getTime() + timeLimit;
  }

  public TccParticipantStatus getStatus()
  {
    return status;
  }

  public void setStatus(TccParticipantStatus status)
  {
    this.status = status;
  }

  @Override
  public String toString()
  {
    return "TccParticipant{" +
           "uri='" + uri + '\'' +
           ", timeLimit=" + timeLimit +
           ", status=" + status +
           '}';
  }
}
