/*
 * Sends the confirm, cancel and status calls of a TCC transaction to the coordinator over HTTP
 * through a RestTemplate, and keeps participants and the time limit in the TransactionDetails held
 * by MicroTxTccThreadLocalStorageService. Each method reads those details afresh, so they must be
 * stored before any call, and the stored transaction URL is the address used. Confirm and cancel
 * merge the stored participants into the request, send it as JSON with PUT or DELETE, and parse
 * the reply. HTTP errors are mapped by status: 404 means unknown transaction, 409 a mixed
 * heuristic outcome, anything else a TccException.
 */
package com.oracle.microtx.tcc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.tcc.pojo.TransactionDetails;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.tmm.tcc.TccCoordintorClient;
import oracle.tmm.tcc.exception.TccClientException;
import oracle.tmm.tcc.exception.TccException;
import oracle.tmm.tcc.exception.TccHeuristicException;
import oracle.tmm.tcc.exception.TccUnknownTransactionException;
import oracle.tmm.tcc.vo.CancelRequest;
import oracle.tmm.tcc.vo.CancelResponse;
import oracle.tmm.tcc.vo.ConfirmRequest;
import oracle.tmm.tcc.vo.ConfirmResponse;
import oracle.tmm.tcc.vo.TccParticipant;
import oracle.tmm.tcc.vo.TccTransactionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Service class is responsible for actual communication with the MicroTx Tcc coordinator during a TCC Operation.
 */
@Service
@RequestScope
public class MicroTxTccCoordinatorClientService implements TccCoordintorClient {

    /**
     * The qualifier picks the template registered under that name, not any other RestTemplate in
     * the context.
     */
    @Autowired
    @Qualifier(value = "MicroTxTccRestTemplate")
    RestTemplate restTemplate;

    @Autowired
    MicroTxTccThreadLocalStorageService threadLocalStorageService;

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Unknown properties are ignored, so coordinator replies with fields the response classes lack
     * still parse instead of raising JsonProcessingException; every method here shares this
     * mapper.
     */
    public ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);


    private static final String dummyEmptyBody = "{ }";

    @Override
    public ConfirmResponse confirm(ConfirmRequest request)
            throws TccException, TccUnknownTransactionException, TccHeuristicException {
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        String txnId = transactionDetails.getTxnId();
        List<TccParticipant> tccParticipants = transactionDetails.getTccParticipants();
        String txnUrl = transactionDetails.getTxnUrl();

        LOGGER.info("confirm transaction: {}", txnId);

        // Merges the stored participants into the caller's request before sending, so the body
        // covers both sets.
        request.addParticipants(tccParticipants);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<ConfirmRequest> requestHttpEntity = new HttpEntity<ConfirmRequest>(request, headers);

        try {
            // PUT to the transaction URL confirms; the body is read as a raw string so the lenient
            // objectMapper above can parse it.
            ResponseEntity<String> response
                    = restTemplate.exchange(txnUrl, HttpMethod.PUT, requestHttpEntity, String.class);

            LOGGER.info("Successfully Confirmed the transaction:{}", txnId);

            // A success body that fails to parse is caught by the outer JsonProcessingException
            // handler and surfaces as TccClientException, not as a confirm failure.
            return objectMapper.readValue(response.getBody(), ConfirmResponse.class);


        } catch (HttpStatusCodeException e) {
            // 404 becomes TccUnknownTransactionException; 409 becomes TccHeuristicException
            // carrying the per-participant results from the error body; any other code becomes
            // TccException with the raw body as its message.
            HttpStatusCode status = e.getStatusCode();
            if (status.value() == HttpStatus.NOT_FOUND.value()) {
                throw new TccUnknownTransactionException("Transaction not found", null);
            } else if (status.value() == HttpStatus.CONFLICT.value()) {
                try {
                    // The inner catch covers only this parse; the TccHeuristicException thrown
                    // next is not a JsonProcessingException and propagates unchanged.
                    ConfirmResponse confirmResponse = objectMapper.readValue(e.getResponseBodyAsString(), ConfirmResponse.class);
                    throw new TccHeuristicException(confirmResponse.getParticipants(), "Conflict. Participants are in mixed state", null);
                } catch (JsonProcessingException ex) {
                    // If the 409 body cannot be parsed, the heuristic outcome is still reported,
                    // with an empty participant list.
                    throw new TccHeuristicException(new ArrayList<>(), "Conflict. Participants are in mixed state", null);
                }

            } else {
                throw new TccException(e.getResponseBodyAsString(), null);
            }
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }

    @Override
    public CancelResponse cancel(CancelRequest request)
            throws TccException, TccUnknownTransactionException, TccHeuristicException {

        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        String txnId = transactionDetails.getTxnId();
        List<TccParticipant> tccParticipants = transactionDetails.getTccParticipants();
        String txnUrl = transactionDetails.getTxnUrl();

        LOGGER.info(" cancel transaction:{}", txnId);

        request.addParticipants(tccParticipants);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<CancelRequest> requestHttpEntity = new HttpEntity<CancelRequest>(request, headers);

        try {
            // DELETE to the same transaction URL cancels; the request body carries the
            // participants just as in confirm.
            ResponseEntity<String> response
                    = restTemplate.exchange(txnUrl, HttpMethod.DELETE, requestHttpEntity, String.class);

            LOGGER.info("Successfully Canceled the transaction:{}", txnId);

            return objectMapper.readValue(response.getBody(), CancelResponse.class);

        } catch (HttpStatusCodeException e) {
            // Unlike confirm, one inner catch covers every status branch, so an unparseable 409
            // body ends as TccClientException rather than a heuristic exception with no
            // participants.
            try {
                HttpStatusCode status = e.getStatusCode();
                if (status.value() == HttpStatus.NOT_FOUND.value()) {
                    throw new TccUnknownTransactionException("Transaction not found", null);
                } else if (status.value() == HttpStatus.CONFLICT.value()) {


                    CancelResponse cancelResponse = objectMapper.readValue(e.getResponseBodyAsString(), CancelResponse.class);
                    throw new TccHeuristicException(cancelResponse.getParticipants(), "Conflict. Participants are in mixed state", null);


                } else {
                    // The error body must itself be a JSON string literal, such as the quoted text
                    // "timeout"; a JSON object or plain text fails to parse and is reported as
                    // TccClientException.
                    String respString = objectMapper.readValue(e.getResponseBodyAsString(), String.class);
                    throw new TccException(respString, null);

                }
            } catch (JsonProcessingException ex) {
                throw new TccClientException("Error while creating request", ex);
            }
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }


    @Override
    public TccTransactionState getTransactionState()
            throws TccException, TccUnknownTransactionException {

        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        String txnId = transactionDetails.getTxnId();
        String txnUrl = transactionDetails.getTxnUrl();

        LOGGER.info("get  transaction:{} status", txnId);

        final HttpHeaders headers = new HttpHeaders();
        // Only an Accept header is set, since this GET carries no body.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Void> requestHttpEntity = new HttpEntity<Void>(headers);

        try {
            // There is no 409 branch for status reads; every error other than 404 follows the
            // string-body path also used by cancel.
            ResponseEntity<String> response
                    = restTemplate.exchange(txnUrl, HttpMethod.GET, requestHttpEntity, String.class);


            return objectMapper.readValue(response.getBody(), TccTransactionState.class);

        } catch (HttpStatusCodeException e) {
            try {
                HttpStatusCode status = e.getStatusCode();
                if (status.value() == HttpStatus.NOT_FOUND.value()) {
                    throw new TccUnknownTransactionException("Transaction not found", null);
                } else {
                    String respString = objectMapper.readValue(e.getResponseBodyAsString(), String.class);
                    throw new TccException(respString, null);

                }
            } catch (JsonProcessingException ex) {
                throw new TccClientException("Error while creating request", ex);
            }
        } catch (JsonProcessingException e) {
            throw new TccClientException("Error while creating request", e);
        }
    }

    @Override
    public void addTccParticipant(TccParticipant tccParticipant) {
        // Read-modify-write: the details are changed and then stored back, so later calls that
        // read them from storage see the new participant.
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        transactionDetails.addTccParticipant(tccParticipant);
        threadLocalStorageService.setTCCTransactionDetails(transactionDetails);
    }

    @Override
    public List<TccParticipant> getTccParticipants() {
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        return transactionDetails.getTccParticipants();
    }

    @Override
    public void setTimeLimit(long timeLimit) {
        // Same read-modify-write pattern as addTccParticipant, so getTimeLimit and later
        // participants see the new limit.
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        transactionDetails.setTimeLimit(timeLimit);
        threadLocalStorageService.setTCCTransactionDetails(transactionDetails);

    }

    @Override
    public long getTimeLimit() {
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        return transactionDetails.getTimeLimit();
    }

    @Override
    public String getTransactionUrl() {
        // Uses getTransactionUrl, a separate getter from the getTxnUrl that the HTTP calls above
        // send requests to.
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        return transactionDetails.getTransactionUrl();
    }

    @Override
    public String getTransactionId() {
        TransactionDetails transactionDetails = threadLocalStorageService.getTCCTransactionDetails();
        return transactionDetails.getTransactionId();
    }


}
