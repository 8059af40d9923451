/*
 * Declares the callback contract for prepare, commit, rollback, recover and forget on XA branches,
 * plus default helpers shared by implementations. The process helpers run one XA operation between
 * the before and after instrumentation hooks and return its status string. The after helpers take
 * a success flag and a set of branch error strings, then choose the HTTP-style code and the
 * payload status before serializing the payload into a CallbackResponse. exceptionResponse turns a
 * thrown exception into a CallbackResponse, and exceptionError turns one into a short status
 * string logged with its rmid.
 */
package com.oracle.microtx.xa.rm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.xa.XAException;

import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.common.InstrUtil;
import oracle.tmm.jta.common.TransactionNotFoundException;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.pojo.TcsCommitResponsePayload;
import oracle.tmm.jta.pojo.TcsForgetResponsePayload;
import oracle.tmm.jta.pojo.TcsPrepareResponsePayload;
import oracle.tmm.jta.pojo.TcsRecoveryResponse;
import oracle.tmm.jta.pojo.TcsRollBackResponsePayload;
import oracle.tmm.util.ObjectMapperUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface XaCallBack {

	/**
	 * Fields in an interface are implicitly static and final, so every default method logs through
	 * this one class-level logger.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(XaCallBack.class);

	public CallbackResponse prepare(String requestId, String microTxInstr, String gtrid, String payload);

	public CallbackResponse commit(String requestId, String microTxInstr, String gtrid, boolean onePhase, boolean isFinalRetry,
			String payload);

	public CallbackResponse rollback(String requestId, String microTxInstr, String gtrid, boolean isFinalRetry,
			String payload);

	public CallbackResponse recover(String requestId, String tmmId, String rmidParameter, String gtrid, String bqual);

	public CallbackResponse forget(String requestId, String gtrid, String payload);

	/**
	 * LLR and LRC branches are rejected with NonXAException before either hook runs. Other
	 * branches are prepared through the resource object itself. With no finally block, an
	 * exception from xaop propagates and the after hook is skipped.
	 */
	default String processXAPrepare(TrmXAResource xares, String gtrid, String rmid, String bqual, String requestId,
			Map<String, String> instrProp) throws Exception {
		if (xares.isLLRBranch() || xares.isLRCBranch()) {
			throw new NonXAException("Prepare is not allowed for LLR/LRC branch");
		}
		InstrUtil.execInstrBefore(instrProp, XAOperation.PREPARE);
		String xaStatus = xares.xaop(rmid, gtrid, bqual, XAOperation.PREPARE, requestId, false, null);
		InstrUtil.execInstrAfter(instrProp, XAOperation.PREPARE);
		return xaStatus;
	}

	/**
	 * Unlike prepare, this goes through the static TrmXAResourceManager.xaop keyed by rmid, does
	 * no branch-type check, and always passes false in the onePhase position. A failure in xaop
	 * skips the after hook.
	 */
	default String processXArollback(String gtrid, String rmid, String bqual, Map<String, String> instrProp,
			String requestId) throws Exception {
		InstrUtil.execInstrBefore(instrProp, XAOperation.ROLLBACK);
		String xaStatus = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.ROLLBACK, requestId, false, null);
		InstrUtil.execInstrAfter(instrProp, XAOperation.ROLLBACK);
		return xaStatus;
	}

	/**
	 * Same hook wrapping as rollback, but the caller's onePhase flag is forwarded to xaop instead
	 * of the fixed false.
	 */
	default String processXaCommit(String rmid, String gtrid, String bqual, String requestId, Boolean onePhase,
			Map<String, String> instrProp) throws Exception {
		InstrUtil.execInstrBefore(instrProp, XAOperation.COMMIT);
		String xaResponse = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.COMMIT, requestId, onePhase, null);
		InstrUtil.execInstrAfter(instrProp, XAOperation.COMMIT);
		return xaResponse;
	}

	/**
	 * On success, the status comes from a fresh XACallbackStatus and the code is 200. Otherwise
	 * the code depends on how many distinct errors the set holds: two or more give XA_HEURMIX with
	 * 207, one gives that error as status with XAConstants.httpErrorCode of it, and none gives a
	 * fixed message with 401. For example, errors {A, B} give 207 whatever A and B are. Because
	 * the flag is a boxed Boolean, it must not be null or unboxing throws.
	 */
	default CallbackResponse afterXaCommit(Boolean isSuccessAllParticipant,
			TcsCommitResponsePayload reponsepayload,Set<String>branchError) throws JsonProcessingException {
		if (isSuccessAllParticipant) {
			XACallbackStatus callbackStatus = new XACallbackStatus();
			reponsepayload.status = callbackStatus.getStatus();
			return new CallbackResponse(ObjectMapperUtil.objectToString(reponsepayload,false), 200);
		} else {
		if(branchError.size()>1) {
		 reponsepayload.status ="XA_HEURMIX";
			return new CallbackResponse(ObjectMapperUtil.objectToString(reponsepayload,false), 207);
		}else if(branchError.size()==1){//for only single error no matter why it happened.
			 // A Set has no index, so it is copied to an array to read its single element.
			 String error[] =branchError.toArray(new String[branchError.size()]);
			reponsepayload.status=error[0];
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(reponsepayload,false),XAConstants.httpErrorCode(error[0]));
		}else {
			reponsepayload.status=" Failed in processing error in the branches ";
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(reponsepayload,false),401);
		}
		}

	}
	/**
	 * This method always throws; the flag only selects which message the NonXAException carries.
	 */
	default void nonXaPrepareCheck(String rmid, Boolean isLLRBranch) throws Exception {
		if (isLLRBranch) {
			throw new NonXAException("For Rmid : " + rmid + " , prepare state is a not valid LLR/LRC ");
		} else {
			throw new NonXAException("The given Rmid : " + rmid + " , is not valid ");
		}
	}

	/**
	 * Same decision table as afterXaCommit: success gives 200, several distinct errors give
	 * XA_HEURMIX/207, one error gives its own status and mapped code, and none gives 401.
	 */
	default CallbackResponse afterXAPrepare(Boolean isXaStatusSuccess,
			TcsPrepareResponsePayload reponsepayload, Set<String> branchError) throws JsonProcessingException {
		XACallbackStatus callbackStatus = new XACallbackStatus();
		if (isXaStatusSuccess) {
			reponsepayload.status = callbackStatus.getStatus();
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(reponsepayload,false), 200);
		} else {
			if (branchError.size() > 1) {
				reponsepayload.status ="XA_HEURMIX";
				return new CallbackResponse(ObjectMapperUtil.objectToString(reponsepayload,false), 207);
			} else if (branchError.size() == 1) {// for only single error no matter why it happened.
				String error[] = branchError.toArray(new String[branchError.size()]);
				reponsepayload.status = error[0];
				return new CallbackResponse(ObjectMapperUtil.objectToString(reponsepayload,false),
						XAConstants.httpErrorCode(error[0]));
			} else {
				reponsepayload.status = "Failed in processing error in the branches";
				return new CallbackResponse(ObjectMapperUtil.objectToString(reponsepayload,false), 401);
			}
		}
	}

	/**
	 * Rollback uses the same table: 200 on success, 207 with XA_HEURMIX for two or more errors,
	 * the mapped code for one error, and 401 for an empty set.
	 */
	default CallbackResponse afterXARollback(Boolean isSuccessAllParticipant,
			TcsRollBackResponsePayload branchResp,Set<String>branchError) throws JsonProcessingException {
		if (isSuccessAllParticipant) {
			XACallbackStatus callbackStatus = new XACallbackStatus();
			branchResp.status = callbackStatus.getStatus();
			return new CallbackResponse(ObjectMapperUtil.objectToString(branchResp,false), 200);
		} else {
		if(branchError.size()>1) {
			branchResp.status ="XA_HEURMIX";
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(branchResp,false) , 207);
		}else if(branchError.size()==1){//for only single error no matter why it happened.
			 String error[] =branchError.toArray(new String[branchError.size()]);
			 branchResp.status=error[0];
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(branchResp,false),
			XAConstants.httpErrorCode(error[0]));
		}else {
			branchResp.status="Failed in processing error in the branches";
			return new CallbackResponse(
					ObjectMapperUtil.objectToString(branchResp,false),
			401);
		}
		}

	}

	/**
	 * The payload is serialized once and never modified, so only the status code varies. An empty
	 * set gives 200 and several errors give 207. With one error, XAER_NOTA gives 404, a member of
	 * RECOVER_HTTP_412_ERRORS gives 412, and anything else gives 207. Serialization failures, or a
	 * null set, are caught and turned into a response by exceptionResponse instead of being
	 * thrown.
	 */
	default CallbackResponse afterXARecover(TcsRecoveryResponse tcsRecoverResponse, Set<String> branchError) {
		try {
			String stringResponse = ObjectMapperUtil.objectToString(tcsRecoverResponse,false);
			if (!branchError.isEmpty()) {
				if (branchError.size() > 1) {
					return new CallbackResponse(stringResponse, 207);
				} else if (branchError.size() == 1) {
					String[] errors = branchError.toArray(new String[branchError.size()]);
					String status = errors[0];
					if (status.equals(XAConstants.XAErrorCode.XAER_NOTA.getMessage())) {
						return new CallbackResponse(stringResponse, 404);
					} else if (XAConstants.RECOVER_HTTP_412_ERRORS.contains(status)) {
						return new CallbackResponse(stringResponse, 412);
					} else {
						return new CallbackResponse(stringResponse, 207);
					}
				}

			}
				// Reached only when branchError is empty.
				return new CallbackResponse(stringResponse, 200);
		} catch (Exception e)

		{
			return exceptionResponse(e);
		}

}

	/**
	 * Forget uses the same table: 200 on success, XA_HEURMIX with 207 for several errors, the
	 * mapped code for one, and 401 when the set is empty.
	 */
	default CallbackResponse afterXAForget(Boolean isSuccessAllParticipant, TcsForgetResponsePayload branchResp,
			Set<String> branchError) throws JsonProcessingException {
		if (isSuccessAllParticipant) {
			XACallbackStatus callbackStatus = new XACallbackStatus();
			branchResp.status = callbackStatus.getStatus();
			return new CallbackResponse(ObjectMapperUtil.objectToString(branchResp,false), 200);
		} else {
			if (branchError.size() > 1) {
				branchResp.status = "XA_HEURMIX";
				return new CallbackResponse(ObjectMapperUtil.objectToString(branchResp,false), 207);
			} else if (branchError.size() == 1) {// for only single error no matter why it happened.
				String[] error = branchError.toArray(new String[branchError.size()]);
				branchResp.status = error[0];
				return new CallbackResponse(ObjectMapperUtil.objectToString(branchResp,false),
						XAConstants.httpErrorCode(error[0]));
			} else {
				branchResp.status = "Failed in processing error in the branches";
				return new CallbackResponse(ObjectMapperUtil.objectToString(branchResp,false), 401);
			}
		}
	}

	/**
	 * Dispatch compares simple class names rather than using instanceof, so subclasses with other
	 * names fall through to the later cause check or the generic 500. JsonMappingException is a
	 * subclass of JsonProcessingException, but it is listed on its own because its name differs.
	 */
	default CallbackResponse exceptionResponse(Exception e) {

		String exceptionClassname = e.getClass().getSimpleName();
		if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName())
				|| exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
			// A payload that cannot be parsed or written is reported as 406.
			return new CallbackResponse("NOT_ACCEPTABLE", 406);
		} else if (exceptionClassname.equals(XAException.class.getSimpleName())) {
			XAException xae = (XAException) e;
			String XAErrString = TrmXAResourceManager.getXAErrCodeString(xae.errorCode);
			LOGGER.error(
					"XA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " XAErr: " + xae.errorCode + " XAErrString: " + XAErrString);
			// The body is the readable XA error-code string from TrmXAResourceManager, sent with
			// 412.
			XACallbackStatus callbackStatus = new XACallbackStatus();
			callbackStatus.setStatus(XAErrString);
			return new CallbackResponse(callbackStatus.getStatus(), 412);
		} else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
			LOGGER.error(
					"TransactionNotFoundException: " + Optional.ofNullable(e.getMessage()).orElse(""));
			return new CallbackResponse("NOT_FOUND", 404);
		} else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
			SQLException sqlException = (SQLException) e;
			LOGGER.error(
					"SQLException: " + ExceptionUtils.getExceptionMetadata(e) + " Err: " + sqlException.getErrorCode() + "  SQLState: " + sqlException.getSQLState());
			return new CallbackResponse("INTERNAL_SERVER_ERROR", 500);
		} else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
			NonXAException nonxae = (NonXAException) e;
			String XAErrString = TrmXAResourceManager.getXAErrCodeString(nonxae.errorCode);
			LOGGER.error(
					"NonXA Exception: " + ExceptionUtils.getExceptionMetadata(e) + " NonXAErr: " + nonxae.errorCode + " NonXAErrString: " + XAErrString);
			// The code string goes only into the log; the response body is the fixed
			// PRECONDITION_FAILED text.
			XACallbackStatus callbackStatus = new XACallbackStatus();
			callbackStatus.setStatus(XAErrString);
			return new CallbackResponse("PRECONDITION_FAILED", 412);
		} else if (null != e.getCause() && e.getCause() instanceof SQLException) {
			LOGGER.error("Sql Exception: " + ExceptionUtils.getExceptionMetadata(e));
			if(e.getCause().getMessage().contains("ORA-24756"))
			{
				LOGGER.error("ORA-24756. Throwing not found error: " + ExceptionUtils.getExceptionMetadata(e));
				return new CallbackResponse("NOT_FOUND", 404);
			}
			return new CallbackResponse("INTERNAL_SERVER_ERROR", 500);
		} else {
			LOGGER.error("Exception: " + ExceptionUtils.getExceptionMetadata(e));
			return new CallbackResponse("INTERNAL_SERVER_ERROR", 500);
		}
	}

	/**
	 * Uses the same class-name dispatch as exceptionResponse but returns a short status string
	 * instead of a response. Every message carries the rmid, and the full exception is logged at
	 * trace level first.
	 */
	default String exceptionError(Exception e, String rmid) {
		LOGGER.trace("Exception ", e);
		String exceptionClassname = e.getClass().getSimpleName();
		if (exceptionClassname.equals(JsonProcessingException.class.getSimpleName())
				|| exceptionClassname.equals(JsonMappingException.class.getSimpleName())) {
			// JSON failures map to PAYLOAD_PROCESSING_FAIL rather than an HTTP word.
			return "PAYLOAD_PROCESSING_FAIL";
		} else if (exceptionClassname.equals(XAException.class.getSimpleName())) {
			XAException xae = (XAException) e;
			String XAErrString = TrmXAResourceManager.getXAErrCodeString(xae.errorCode);
			LOGGER.error("RMID : " + rmid + " XA Exception: " + e.getMessage() + " XAErr: " + xae.errorCode
					+ " XAErrString: " + XAErrString);
			// The returned string is the readable name of the XA error code, not the exception
			// message.
			return XAErrString;
		} else if (exceptionClassname.equals(TransactionNotFoundException.class.getSimpleName())) {
			LOGGER.error("RMID : " + rmid + " TransactionNotFoundException: "
					+ Optional.ofNullable(e.getMessage()).orElse(""));
			return "TransactionNotFoundException";
		} else if (exceptionClassname.equals(SQLException.class.getSimpleName())) {
			SQLException sqlException = (SQLException) e;
			LOGGER.error("RMID : " + rmid + " SQLException: " + e.getMessage() + " Err: "
					+ sqlException.getErrorCode() + "  SQLState: " + sqlException.getSQLState());
			return "INTERNAL_SERVER_ERROR";
		} else if (exceptionClassname.equals(NonXAException.class.getSimpleName())) {
			NonXAException nonxae = (NonXAException) e;
			String XAErrString = TrmXAResourceManager.getXAErrCodeString(nonxae.errorCode);
			LOGGER.error("RMID : " + rmid + " NonXA Exception: " + e.getMessage() + " NonXAErr: " + nonxae.errorCode
					+ " NonXAErrString: " + XAErrString);
			return "NonXA_Exception";
		} else if (e instanceof XAException) {
			int errCode = ((XAException) e).errorCode;
			String error = XAConstants.XAErrorCode.getErrorMessage(errCode);
			LOGGER.error("RMID : " + rmid + " XaException message :" + e.getMessage() + " error " + error);
			return error;
		} else if (null != e.getCause() && e.getCause() instanceof SQLException) {
			LOGGER.error("RMID : " + rmid + " Sql Exception: " + e.getMessage());
			return "INTERNAL_SERVER_ERROR";
		} else {
			LOGGER.error("RMID : " + rmid + " Exception: " + e.getMessage());
			return "INTERNAL_SERVER_ERROR";
		}
	}

	/**
	 * Splits a comma-separated xid list into status entries with only xid set; null or empty input
	 * gives an empty list. Pieces are not trimmed: "a, b" yields "a" and " b", "a,,b" yields an
	 * empty xid in the middle, and String.split drops trailing empty pieces, so "a,b," yields two
	 * entries.
	 */
	default List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> recoverListOfTransactions(String inputString) {
		List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> resultList = new ArrayList<>();
		if (inputString != null && !inputString.isEmpty()) {
			String[] xids = inputString.split(",");
			for (String xid : xids) {
				TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBanch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
				transactionStatusBanch.xid = xid;
				resultList.add(transactionStatusBanch);
			}
			return resultList;
		} else {
			return resultList;
		}
	}

}
