/*
 * Runs XA callback operations against resource managers registered in this process, one branch at
 * a time. Prepare, commit, rollback and forget parse the JSON body into branches and handle each
 * branch in its own try, so one failing branch does not stop the rest. They record a status per
 * branch and pass a success flag plus the set of distinct error strings to an after-operation
 * helper that forms the CallbackResponse; an unparsable body gives a 500. In commit, rollback and
 * recover, an rmid equal to the non-XA resource manager's id goes to the non-XA resource or data
 * source connection, and other rmids go to TrmXAResourceManager.xaop.
 */
package com.oracle.microtx.springboot.callbacks;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXADsConnection;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResource;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.CallbackResponse;
import com.oracle.microtx.xa.rm.XACallbackStatus;
import com.oracle.microtx.xa.rm.XaCallBack;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;

import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.common.InstrUtil;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.pojo.TcsCommitRequestPayload;
import oracle.tmm.jta.pojo.TcsCommitResponsePayload;
import oracle.tmm.jta.pojo.TcsForgetRequestPayload;
import oracle.tmm.jta.pojo.TcsForgetResponsePayload;
import oracle.tmm.jta.pojo.TcsPrepareRequestPayload;
import oracle.tmm.jta.pojo.TcsPrepareResponsePayload;
import oracle.tmm.jta.pojo.TcsRecoveryResponse;
import oracle.tmm.jta.pojo.TcsRollBackRequestPayload;
import oracle.tmm.jta.pojo.TcsRollBackResponsePayload;
import oracle.tmm.util.ObjectMapperUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XaCallBackService implements XaCallBack {

    /**
     * Used only by recover, to tell whether an rmid not registered in this process is still known
     * to the store.
     */
    @Autowired
    private MicroTxXaTxnStoreService microTxXaTxnStoreService;

    /**
     * Optional bean, so it may be absent; each use below is reached only when microTxNonXAResource
     * reports that no non-XA resource is present.
     */
    @Autowired(required = false)
    private MicroTxNonXADsConnection microTxNonXADsConnection;

    /**
     * Consulted first for every non-XA branch; its isNonXaResourcePresent answer decides whether
     * it or the data source connection handles commit, rollback and recover.
     */
    @Autowired
    private MicroTxNonXAResource microTxNonXAResource;

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    @Override
    public CallbackResponse prepare(String requestId, String microTxInstr, String gtrid, String payload) {
        LOGGER.trace("received prepare callback request for gtrid {} with payload {} ", gtrid, payload);
        TcsPrepareResponsePayload responsePayload = new TcsPrepareResponsePayload();
        List<TcsPrepareResponsePayload.BranchStatus> branchStatuses = new ArrayList<>();
        Boolean allParticipantsSuccessful = true;
        Set<String> branchError = new HashSet<>();
        // Instrumentation properties from the optional microtx-instr header; they drive the before
        // and after hooks around each XA call.
        Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
        try {
            // A parsing failure escapes the per-branch loop and is caught by the outer handler,
            // which answers 500 with the gtrid and exception details instead of per-branch
            // statuses.
            TcsPrepareRequestPayload preparePayload = ObjectMapperUtil.stringToObject(payload, TcsPrepareRequestPayload.class, false);
            for (TcsPrepareRequestPayload.Branch requestPayloadBranch : preparePayload.branches) {
                String rmid = requestPayloadBranch.resourceManagerId;
                String bqual = requestPayloadBranch.bqual;
                TcsPrepareResponsePayload.BranchStatus responsePayloadBranch = new TcsPrepareResponsePayload.BranchStatus();
                responsePayloadBranch.setBqual(bqual);
                try {
                    // With WebLogic transaction support enabled the branch is skipped without
                    // calling any resource; the finally block still adds its entry, which then
                    // carries only bqual.
                    if (MicroTxConfig.getXaWeblogicTransactionSupport()) {
                        continue;
                    }
                    // Looks up the XA resource registered here for the branch's rmid; prepare
                    // calls xaop on that instance, while commit and rollback use the static xaop.
                    TrmXAResource trmXAResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
                    if (trmXAResource == null) {
                        // A missing entry fails the branch either way, but the message tells
                        // whether the rmid belongs to the non-XA resource manager, whose LLR/LRC
                        // branch cannot be prepared, or is simply unknown.
                        if (MicroTxNonXAResourceManager.getResourceManagerId() != null && MicroTxNonXAResourceManager.getResourceManagerId().equals(rmid)) {
                            throw new NonXAException("For Rmid : " + rmid + " , prepare state is a not valid LLR/LRC ");
                        } else
                            throw new NonXAException("The given Rmid : " + rmid + " , is not valid ");
                    }
                    // A registered resource flagged as LLR or LRC is rejected as well, so xaop
                    // PREPARE runs only for resources with neither flag.
                    if (trmXAResource.isLLRBranch() || trmXAResource.isLRCBranch())
                        throw new NonXAException("Prepare is not allowed for LLR/LRC branch");
                    // The before hook runs just ahead of the XA call and the after hook only when
                    // xaop returns; if xaop throws, the after hook is skipped and the catch
                    // records the error.
                    InstrUtil.execInstrBefore(instrProp, XAOperation.PREPARE);
                    // onePhase is always false for prepare and no tmmid is passed; the returned
                    // string becomes the branch status as is.
                    String status = trmXAResource.xaop(rmid, gtrid, bqual, XAOperation.PREPARE, requestId, false, null);
                    responsePayloadBranch.setStatus(status);
                    InstrUtil.execInstrAfter(instrProp, XAOperation.PREPARE);
                } catch (Exception e) {
                    // A branch failure marks the whole prepare unsuccessful but the loop goes on;
                    // error texts go into a set, so identical messages from several branches
                    // appear once.
                    allParticipantsSuccessful = false;
                    String statusError = exceptionError(e, rmid);
                    responsePayloadBranch.setStatus(statusError);
                    branchError.add(statusError);
                } finally {
                    branchStatuses.add(responsePayloadBranch);
                }
            }
            responsePayload.branchStatus = branchStatuses;
            // The helper receives the flag, the filled payload and the collected errors and
            // produces the final response.
            return afterXAPrepare(allParticipantsSuccessful, responsePayload, branchError);
        } catch (Exception e) {
            String failMessage = String.format("Prepare operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
            LOGGER.error(failMessage);
            return new CallbackResponse(failMessage, 500);
        }
    }

    @Override
    public CallbackResponse commit(String requestId, String microTxInstr, String gtrid, boolean onePhase, boolean isFinalRetry, String payload) {
        LOGGER.trace("received commit callback request for gtrid {} with payload {} ", gtrid, payload);
        TcsCommitResponsePayload tcsCommitResponsePayload = new TcsCommitResponsePayload();
        List<TcsCommitResponsePayload.BranchStatus> responseBranchPayloads = new ArrayList<>();
        Boolean allParticipantsSuccessful = true;
        Set<String> branchError = new HashSet<String>();
        Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
        try {
            TcsCommitRequestPayload tcsRequestPayload = ObjectMapperUtil.stringToObject(payload, TcsCommitRequestPayload.class, false);
            for (TcsCommitRequestPayload.Branch tcsCommitBranchRequestPayload : tcsRequestPayload.branches) {
                String rmid = tcsCommitBranchRequestPayload.resourceManagerId;
                String bqual = tcsCommitBranchRequestPayload.bqual;
                // Stays "default" when WebLogic transaction support is enabled, since then no
                // resource is called and the branch reports this placeholder.
                String status = "default";
                // Xid from the request's gtrid and the branch's bqual with format id 0; only the
                // non-XA commit calls use it.
                TrmXid xid = new TrmXid(gtrid, 0, bqual);
                TcsCommitResponsePayload.BranchStatus responseBranch = new TcsCommitResponsePayload.BranchStatus();
                responseBranch.setBqual(bqual);
                try {
                    if (!MicroTxConfig.getXaWeblogicTransactionSupport()) {
                        // A branch whose rmid equals the non-XA resource manager's id takes the
                        // non-XA path; rmid is dereferenced here, so a null rmid fails this branch
                        // through the catch.
                        if (rmid.equals(MicroTxNonXAResourceManager.getResourceManagerId())) {
                            if (MicroTxNonXAResourceManager.isLLRBranch()) {
                                // The LLR path passes the commit record as UTF-8 bytes, or an
                                // empty array when the branch has none; e.g. a record "abc"
                                // becomes 3 bytes.
                                byte[] commitRecord = (tcsCommitBranchRequestPayload.commitRecord != null) ? tcsCommitBranchRequestPayload.commitRecord.getBytes(StandardCharsets.UTF_8) : new byte[0];
                                // An application-supplied non-XA resource takes precedence; the
                                // data source connection is used only when none is present.
                                if (microTxNonXAResource.isNonXaResourcePresent()) {
                                    microTxNonXAResource.commit(xid, commitRecord, isFinalRetry);
                                } else {
                                    microTxNonXADsConnection.commit(xid, commitRecord, isFinalRetry);
                                }
                            } else if (MicroTxNonXAResourceManager.isLRCBranch()) {
                                // The LRC path commits without a commit record and passes null in
                                // its place.
                                if (microTxNonXAResource.isNonXaResourcePresent()) {
                                    microTxNonXAResource.commit(xid, null, isFinalRetry);
                                } else {
                                    microTxNonXADsConnection.commit(xid, null, isFinalRetry);
                                }
                            }
                            // The non-XA branch reports the status of a freshly built
                            // XACallbackStatus, even when the manager is neither LLR nor LRC and
                            // no commit call was made.
                            XACallbackStatus callbackStatus = new XACallbackStatus();
                            status = callbackStatus.getStatus();
                        } else {
                            // An rmid that is not registered locally fails this branch with a
                            // NonXAException, as in prepare and rollback, and never reaches xaop.
                            if (!TrmXAResourceManager.availableRmidToTrmXaResourceMap.containsKey(rmid)) {
                                throw new NonXAException("The Rmid is not valid");
                            }
                            InstrUtil.execInstrBefore(instrProp, XAOperation.COMMIT);
                            // Commit passes the caller's onePhase flag through to the static xaop
                            // keyed by rmid.
                            status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.COMMIT, requestId, onePhase, null);
                            InstrUtil.execInstrAfter(instrProp, XAOperation.COMMIT);
                        }
                    }
                    // Reached only when nothing above threw, so a failed branch keeps the error
                    // status set in the catch.
                    responseBranch.setStatus(status);
                } catch (Exception e) {
                    // As in prepare, a failing branch clears the overall flag and stores its error
                    // text, and the loop continues with the next branch.
                    allParticipantsSuccessful = false;
                    String errorStatus = exceptionError(e, rmid);
                    responseBranch.setStatus(errorStatus);
                    branchError.add(errorStatus);
                } finally {
                    responseBranchPayloads.add(responseBranch);
                }
            }
            tcsCommitResponsePayload.branchStatus = responseBranchPayloads;
            return afterXaCommit(allParticipantsSuccessful, tcsCommitResponsePayload, branchError);
        } catch (Exception e) {
            String failMessage = String.format("Commit operation failed for transaction [%s] with exception%s", gtrid, ExceptionUtils.getExceptionMetadata(e));
            LOGGER.error(failMessage);
            return new CallbackResponse(failMessage, 500);
        }
    }

    @Override
    public CallbackResponse rollback(String requestId, String microTxInstr, String gtrid, boolean isFinalRetry, String payload) {
        LOGGER.trace("received rollback callback request for gtrid {} with payload {} ", gtrid, payload);
        TcsRollBackResponsePayload tcsRollBackResponsePayload = new TcsRollBackResponsePayload();
        List<TcsRollBackResponsePayload.BranchStatus> tcsRollBackReponseBranchs = new ArrayList<>();
        Boolean allParticipantsSuccessful = true;
        Set<String> branchError = new HashSet<>();
        Map<String, String> instrProp = InstrUtil.getInstrProp(microTxInstr);
        try {
            TcsRollBackRequestPayload tcsRollBackRequestPayloads = ObjectMapperUtil.stringToObject(payload, TcsRollBackRequestPayload.class, false);
            for (TcsRollBackRequestPayload.Branch tcsRollBackRequestBranch : tcsRollBackRequestPayloads.branches) {
                String rmid = tcsRollBackRequestBranch.resourceManagerId;
                String bqual = tcsRollBackRequestBranch.bqual;
                // In WebLogic mode the continue skips setStatus below, so that branch's entry
                // carries only bqual.
                String status = "default";
                TcsRollBackResponsePayload.BranchStatus branchResponse = new TcsRollBackResponsePayload.BranchStatus();
                branchResponse.setBqual(bqual);
                try {
                    if (MicroTxConfig.getXaWeblogicTransactionSupport()) {
                        continue;
                    }
                    // Non-XA rollback needs no LLR/LRC check and no commit record; it rolls back
                    // the xid built from gtrid, format id 0 and bqual, passing finalRetry on.
                    if (rmid.equals(MicroTxNonXAResourceManager.getResourceManagerId())) {
                        if (microTxNonXAResource.isNonXaResourcePresent()) {
                            microTxNonXAResource.rollback(new TrmXid(gtrid, 0, bqual), isFinalRetry);
                        } else {
                            microTxNonXADsConnection.rollback(new TrmXid(gtrid, 0, bqual), isFinalRetry);
                        }
                        // The non-XA branch reports the status of a freshly built
                        // XACallbackStatus.
                        XACallbackStatus callbackStatus = new XACallbackStatus();
                        status = callbackStatus.getStatus();
                    } else {
                        // Unregistered rmids fail before the instrumentation hooks run, so the
                        // hooks never fire for them.
                        if (!TrmXAResourceManager.availableRmidToTrmXaResourceMap.containsKey(rmid)) {
                            throw new NonXAException("The Rmid :" + rmid + " is not valid");
                        }
                        InstrUtil.execInstrBefore(instrProp, XAOperation.ROLLBACK);
                        // onePhase has no meaning for rollback and is passed as false.
                        status = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.ROLLBACK, requestId, false, null);
                        InstrUtil.execInstrAfter(instrProp, XAOperation.ROLLBACK);

                    }
                    branchResponse.setStatus(status);
                } catch (Exception e) {
                    // Same per-branch failure handling as commit: the flag is cleared, the error
                    // stored, and the next branch is tried.
                    allParticipantsSuccessful = false;
                    String errorStatus = exceptionError(e, rmid);
                    branchResponse.setStatus(errorStatus);
                    branchError.add(errorStatus);
                } finally {
                    tcsRollBackReponseBranchs.add(branchResponse);
                }
            }
            tcsRollBackResponsePayload.branchStatus = tcsRollBackReponseBranchs;
            return afterXARollback(allParticipantsSuccessful, tcsRollBackResponsePayload, branchError);
        } catch (Exception e) {
            String failMessage = String.format("Rollback operation failed for transaction [%s] with exception%s", gtrid, ExceptionUtils.getExceptionMetadata(e));
            LOGGER.error(failMessage);
            return new CallbackResponse(failMessage, 500);
        }
    }

    @Override
    public CallbackResponse recover(String requestId, String tmmId, String rmidParameter, String gtrid, String bqual) {
        // Holds the raw xaop answer that recoverListOfTransactions parses.
        String resp = "";
        // One shared status object supplies the ok status for every rmid that recovers
        // successfully.
        XACallbackStatus okcallBackStatus = new XACallbackStatus();
        Set<String> branchError = new HashSet<>();
        // Without an rmids query parameter nothing is recovered, and the call ends in a 500 with a
        // fixed message.
        if (rmidParameter != null) {
            // Split on commas without trimming, e.g. "rm1,rm2" gives two entries; an entry with
            // spaces is looked up exactly as written.
            String[] rmids = rmidParameter.split(",");
            TcsRecoveryResponse tcsRecoverResponse = new TcsRecoveryResponse();
            List<TcsRecoveryResponse.RecoveredTransaction> recoveredTransactionList = new ArrayList<TcsRecoveryResponse.RecoveredTransaction>();
            for (String rmid : rmids) {
                // Each rmid starts from an empty answer, so no entry reports another one's transactions.
                resp = "";
                TcsRecoveryResponse.RecoveredTransaction recoveredTransaction = new TcsRecoveryResponse.RecoveredTransaction();
                recoveredTransaction.resourceManagerId = rmid;
                TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatus = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
                try {
                    if (MicroTxConfig.getXaWeblogicTransactionSupport()) {}
                    // The non-XA resource manager's rmid is checked first; an LRC branch cannot be
                    // recovered and gets an error status.
                    if (rmid.equals(MicroTxNonXAResourceManager.getResourceManagerId())) {
                        if (MicroTxNonXAResourceManager.isLRCBranch()) {
                            throw new NonXAException("Xa Recovery is not allowed for LRC branch");
                        }
                        // An LLR branch returns its stored commit records directly; for a manager
                        // that is neither LLR nor LRC this code sets no status on the entry.
                        if (MicroTxNonXAResourceManager.isLLRBranch()) {
                            // gtrid and bqual come from optional query parameters and may be null
                            // here; then there is no xid. As in commit, an application's non-XA
                            // resource answers when present.
                            TrmXid recoverXid = (gtrid != null && bqual != null) ? new TrmXid(gtrid, 0, bqual) : null;
                            String[] commitRecords = microTxNonXAResource.isNonXaResourcePresent() ? microTxNonXAResource.recover(recoverXid) : microTxNonXADsConnection.recover(recoverXid);
                            // Each returned commit record becomes its own transaction entry with a
                            // null xid, e.g. two records give two entries.
                            if (commitRecords != null && commitRecords.length > 0) {
                                List<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus> result = new ArrayList<TcsRecoveryResponse.RecoveredTransaction.TransactionStatus>();
                                for (String commitRecord : commitRecords) {
                                    TcsRecoveryResponse.RecoveredTransaction.TransactionStatus transactionStatusBanch = new TcsRecoveryResponse.RecoveredTransaction.TransactionStatus();
                                    transactionStatusBanch.commitRecord = commitRecord;
                                    transactionStatusBanch.xid = null;
                                    result.add(transactionStatusBanch);
                                }
                                recoveredTransaction.transactions = result;
                            } else {
                                // With no records, the empty resp string is handed to
                                // recoverListOfTransactions instead.
                                recoveredTransaction.transactions = recoverListOfTransactions(resp);
                            }
                            recoveredTransaction.status = okcallBackStatus.getStatus();
                        }
                    } else if (TrmXAResourceManager.availableRmidToTrmXaResourceMap.containsKey(rmid)) {
                        // For an XA resource registered here, xaop runs RECOVER with the optional
                        // gtrid and bqual and the tmmid from the path, and its string answer is
                        // parsed into the transaction list.
                        resp = TrmXAResourceManager.xaop(rmid, gtrid, bqual, XAOperation.RECOVER, requestId, false, tmmId);
                        recoveredTransaction.transactions = recoverListOfTransactions(resp);
                        recoveredTransaction.status = okcallBackStatus.getStatus();
                    } else if (!microTxXaTxnStoreService.getAllRmids().contains(rmid)) {
                        // unknown resource manager id
                        recoveredTransaction.transactions.add(transactionStatus);
                        // Such an rmid reports XAER_NOTA and counts as a branch error; an rmid the
                        // store knows but that is not registered here matches no branch and gets
                        // no status.
                        recoveredTransaction.status = XAConstants.XAErrorCode.XAER_NOTA.getMessage();
                        branchError.add(recoveredTransaction.status);
                    }
                } catch (Exception e) {
                    // A failure for one rmid sets only that entry's error status; later rmids are
                    // still recovered and this entry is still added below.
                    recoveredTransaction.status = exceptionError(e, rmid);
                    branchError.add(recoveredTransaction.status);
                    LOGGER.error(exceptionError(e, rmid));
                }
                recoveredTransactionList.add(recoveredTransaction);
            }
            tcsRecoverResponse.recoveredTransactions = recoveredTransactionList;
            // Unlike the other operations there is no success flag; afterXARecover gets only the
            // response and the error set.
            return afterXARecover(tcsRecoverResponse, branchError);
        }
        return new CallbackResponse("Internal Server Error", 500);
    }

    @Override
    public CallbackResponse forget(String requestId, String gtrid, String payload) {
        Boolean allParticipantsSuccessful = true;
        Set<String> branchError = new HashSet<>();
        TcsForgetResponsePayload tcsForgetResponsePayload = new TcsForgetResponsePayload();
        try {
            TcsForgetRequestPayload tcsForgetRequestPayload = ObjectMapperUtil.stringToObject(payload, TcsForgetRequestPayload.class, false);
            for (TcsForgetRequestPayload.Branch tcsForgetRequestBranch : tcsForgetRequestPayload.branches) {
                String rmid = tcsForgetRequestBranch.resourceManagerId;
                String bqual = tcsForgetRequestBranch.bqual;
                TcsForgetResponsePayload.BranchStatus branchResponse = new TcsForgetResponsePayload.BranchStatus();
                branchResponse.setBqual(bqual);
                try {
                    // Forget calls no resource manager; each listed branch is answered with the
                    // status "default" and its bqual.
                    branchResponse.setStatus("default");
                } catch (Exception e) {
                    allParticipantsSuccessful = false;
                    String errorStatus = exceptionError(e, rmid);
                    branchResponse.setStatus(errorStatus);
                    branchError.add(errorStatus);
                } finally {
                    // Entries are appended to the response payload's own branchStatus list rather
                    // than to a local list assigned afterwards.
                    tcsForgetResponsePayload.branchStatus.add(branchResponse);
                }
            }
            // afterXAForget gets the flag, payload and error set, as the other branch-based
            // operations do.
            return afterXAForget(allParticipantsSuccessful, tcsForgetResponsePayload, branchError);
        } catch (Exception e) {
            // A body that fails to parse ends here, giving a 500 with the gtrid and the exception
            // details.
            String failMessage = String.format("Forget operation failed for transaction [%s] with exception %s", gtrid, ExceptionUtils.getExceptionMetadata(e));
            LOGGER.error(failMessage);
            return new CallbackResponse(failMessage, 500);
        }
    }
}
