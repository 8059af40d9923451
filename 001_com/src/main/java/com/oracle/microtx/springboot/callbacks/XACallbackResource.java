/*
 * Exposes XA callbacks as REST endpoints under /microtx: PUT prepare, commit and rollback on a
 * gtrid, GET recover on a tmmid, and DELETE on a gtrid for forget. Each handler passes the path
 * variable, headers, query flags and raw body unchanged to the injected XaCallBack. It then turns
 * the returned CallbackResponse into an HTTP response, with its string as the body and its code as
 * the status. No state is kept between requests.
 */
package com.oracle.microtx.springboot.callbacks;

import com.oracle.microtx.xa.rm.CallbackResponse;
import com.oracle.microtx.xa.rm.XaCallBack;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Xa Callback resource class for HTTP XA callbacks
 */
@RestController
@RequestMapping("/microtx")
public class XACallbackResource {

    /**
     * Single shared handler for every endpoint below; each method here only delegates to it, so
     * the per-branch work and the choice of status code happen behind this interface.
     */
    @Autowired
    private XaCallBack xaCallBack;

    /**
     * XA prepare callback resource
     *
     * @param text payload
     */
    @RequestMapping(value = "/{gtrid}/prepare", method = RequestMethod.PUT)
    public ResponseEntity<?> prepare(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable("gtrid") String gtrid,
            @RequestBody String text) {
        // Both headers are optional, so requestId and microTxInstr may reach the callback as null;
        // the body is forwarded unparsed as the branch payload.
        CallbackResponse callbackResponse = xaCallBack.prepare(requestId,microTxInstr, gtrid, text);
        // HttpStatus.valueOf throws IllegalArgumentException for a code that is not a known HTTP
        // status, so the callback has to return standard codes such as 200 or 500.
        return new ResponseEntity<>(callbackResponse.getResponseString(), HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * XA Commit Callback resource
     *
     * @param onePhase one phase if true, two phase if false. Default is two phase
     * @param text     payload
     */
    @RequestMapping(value = "/{gtrid}/commit", method = RequestMethod.PUT)
    public ResponseEntity<?> commit(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable("gtrid") String gtrid,
            @RequestParam(value = "onePhase", required = false) boolean onePhase,
            @RequestParam(value = "finalRetry", required = false) boolean finalRetry,
            @RequestBody String text) {

        // Spring turns an absent optional primitive boolean parameter into false, so a request
        // without onePhase is committed as two-phase and one without finalRetry is not treated as
        // the final retry.
        CallbackResponse callbackResponse = xaCallBack.commit(requestId, microTxInstr,  gtrid, onePhase, finalRetry, text);
        return new ResponseEntity<>(callbackResponse.getResponseString(), HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * XA rollback request callback resource
     *
     * @param text payload
     */
    @RequestMapping(value = "/{gtrid}/rollback", method = RequestMethod.PUT)
    public ResponseEntity<?> rollback(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @RequestHeader(value = "microtx-instr", required = false) String microTxInstr,
            @PathVariable("gtrid") String gtrid,
            @RequestParam(value = "finalRetry", required = false) boolean finalRetry,
            @RequestBody String text) {
        // Rollback has no onePhase flag; only finalRetry is forwarded, with the same false default
        // when absent.
        CallbackResponse callbackResponse = xaCallBack.rollback(requestId, microTxInstr, gtrid, finalRetry, text);
        return new ResponseEntity<>(callbackResponse.getResponseString(), HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }


    /**
     * XA recover callback resource
     *
     * @param rmidParameter the comma separated rmids sent as a string
     */
    @RequestMapping(value = "/{tmmid}/recover", method = RequestMethod.GET)
    public ResponseEntity<?> recover(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @PathVariable("tmmid") String tmmId,
            @RequestParam(value = "rmids", required = false) String rmidParameter,
            @RequestParam(value = "gtrid", required = false) String gtrid,
            @RequestParam(value = "bqual", required = false) String bqual) {
        // Recover takes no body; rmids, gtrid and bqual all come from optional query parameters
        // and may each be null, e.g. ?rmids=rm1,rm2 asks for recovery on two resource managers.
        CallbackResponse callbackResponse = xaCallBack.recover(requestId, tmmId, rmidParameter, gtrid, bqual);
        return new ResponseEntity<>(callbackResponse.getResponseString(), HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }

    /**
     * XA forget callback for forgetting participants for a transaction
     *
     * @param text payload
     */
    @RequestMapping(value = "/{gtrid}", method = RequestMethod.DELETE)
    public ResponseEntity<?> forget(
            @RequestHeader(value = "x-request-id", required = false) String requestId,
            @PathVariable("gtrid") String gtrid,
            @RequestBody String text) {
        // Forget forwards only the request id, gtrid and body, with no instrumentation header or
        // retry flag.
        CallbackResponse callbackResponse = xaCallBack.forget(requestId, gtrid, text);
        return new ResponseEntity<>(callbackResponse.getResponseString(), HttpStatus.valueOf(callbackResponse.getResponseCode()));
    }
}
