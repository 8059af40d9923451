/*
 * Declares the client side of a TCC coordinator. Callers register participants and may set a time
 * limit, then confirm or cancel by passing participants in a request and reading status and
 * participants from the response. The constants hold the participant and transaction link relation
 * values, the time-limit parameter name and the JSON media type.
 */
package oracle.tmm.tcc;

import java.util.List;

import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;
import oracle.tmm.tcc.vo.TccTransactionState;

public interface TccCoordintorClient
{
  /**
   * The two relation values tell a participant link from a transaction link, and the next constant
   * names the parameter that carries the time limit.
   */
  String HEADER_TCC_PARTICIPANT_REL_VAL = "https://otmm.oracle.com/tcc-participant";
  String HEADER_TCC_LINK_REL_VAL = "https://otmm.oracle.com/tcc-transaction";
  String HEADER_TCC_TIME_LIMIT_PARAM_VAL = "timeLimit";

  String APPLICATION_TCC_JSON = "application/json";

  String getTransactionUrl();

  String getTransactionId();

  ConfirmResponse confirm(ConfirmRequest confirmRequest)
    throws TccException, TccUnknownTransactionException, TccHeuristicException;

  CancelResponse cancel(CancelRequest cancelRequest)
    throws TccException, TccUnknownTransactionException, TccHeuristicException;

  TccTransactionState getTransactionState()
      throws TccException, TccUnknownTransactionException;

  void addTccParticipant(TccParticipant participant);
  List<TccParticipant> getTccParticipants();
  /**
   * The parameter name gives the unit as milliseconds.
   */
  void setTimeLimit(long timeLimitMillis);
  long getTimeLimit();
}
