/*
 * Sends XA transaction lifecycle requests to a remote transaction coordinator over HTTP through
 * one injected RestTemplate, and turns the coordinator's JSON replies and HTTP errors into results
 * or exceptions. A transaction starts with begin or beginWithEnlist, which POST to the
 * coordinator's xa-transaction endpoint. The other methods act on an existing transaction through
 * a transaction URL the caller passes in, using POST, PUT, DELETE or GET. Every request carries
 * the global transaction id in the oracle-tmm-txn-id header. Commit and rollback always end by
 * clearing the injected transaction store, whether or not the call succeeded, and begin records
 * the id in a thread-local through the transaction utilities.
 */
package com.oracle.microtx.xa.coordinator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;
import jakarta.transaction.SystemException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.tmm.common.BadRequestException;
import oracle.tmm.common.TooManyRequestsException;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.EnlistInfo;
import oracle.tmm.jta.TrmTCSResponse;
import oracle.tmm.jta.exceptions.TrmPromoteException;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class MicroTxCoordinatorClient implements CoordinatorClient {

  /**
   * Holds per-transaction state that commit and rollback clear in their finally blocks, so it is
   * reset after every commit or rollback attempt, failed ones included.
   */
  @Autowired MicroTxXaTxnStoreService microTxXaTxnStoreService;

  @Autowired SpringBootTransactionUtils transactionUtils;

  /**
   * Every coordinator call goes through this named template. The catch blocks below handle error
   * statuses only when the template raises them as HttpStatusCodeException, and registerSync also
   * checks the returned status itself.
   */
  @Autowired
  @Qualifier("MicroTxXaRestTemplate")
  RestTemplate restTemplate;

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Body sent with commit's PUT and registerSync's POST, which carry no data but are declared as
   * JSON.
   */
  private static final String EMPTY_JSON = "{ }";

  /**
   * Starts a transaction without enlisting a resource. It POSTs the id, the timeout in
   * milliseconds and the instance properties to the coordinator's xa-transaction endpoint, then
   * packs the parsed reply, the HTTP status and the oracle-tmm-tx-token header values into a
   * CoordinatorEnlistResponse.
   */
  @Override
  public CoordinatorEnlistResponse begin(String gtrid, int timeout, Map<String, Object> insProperties)
      throws SystemException {
    LOGGER.debug("XA begin called with timeout(ms):{}", timeout);

    ObjectMapper objectMapper = new ObjectMapper();
    EnlistInfo data = new EnlistInfo();
    data.setTimeout(timeout);
    data.setGtrid(gtrid);
    data.setInsProperties(insProperties);

    String txnUrl = MicroTxConfig.getCoordinatorUrl() + "/xa-transaction";

    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);

    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<EnlistInfo> enlistEntity = new HttpEntity<>(data, headers);

    try {
      ResponseEntity<String> response =
          restTemplate.exchange(txnUrl, HttpMethod.POST, enlistEntity, String.class);
      HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());
      // The id is stored in the thread-local as soon as the POST returns without an error status
      // and before the body is parsed, so a parse failure still leaves it set on this thread.
      transactionUtils.setTxIdToThreadLocal(gtrid);
      TcsEnlistedResponsePayload xaTransactionResponse = null;

      try {
        // A malformed body becomes an unchecked MicroTxException rather than a SystemException, so
        // a caller that catches only SystemException will not handle it.
        xaTransactionResponse = objectMapper.readValue(response.getBody(), TcsEnlistedResponsePayload.class);
      } catch (JsonProcessingException e) {
        throw new MicroTxException(e.getMessage(), e);
      }
      LOGGER.info("begin response status code from TCS: {}", status);
      LOGGER.debug("begin response from TCS: {}", xaTransactionResponse);
      CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();
      enlistResponse.setTcsEnlistedResponsePayload(xaTransactionResponse);
      enlistResponse.setHttpStatusCode(response.getStatusCode().value());
      // HttpHeaders.get returns null when the reply has no such header, so the token list stored
      // in the response may be null.
      List<String> txnTokenHeaders = response.getHeaders().get("oracle-tmm-tx-token");
      enlistResponse.setTransactionTokenHeader(txnTokenHeaders);
      return enlistResponse;

    } catch (HttpStatusCodeException e) {
      String responseAsString = e.getResponseBodyAsString();
      LOGGER.error(
          "XA txn begin failed with response status code from TCS: {}", e.getStatusCode() + "\"");
      LOGGER.error("XA txn begin failed with response from TCS: {}", responseAsString);
      // A 429 and a 400 each map to their own exception so that callers can tell throttling from
      // bad input. Every other error status becomes a SystemException carrying the body followed
      // by the status.
      if (e.getStatusCode().equals(HttpStatus.TOO_MANY_REQUESTS)) {
        throw new TooManyRequestsException(responseAsString);
      } else if (e.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
        throw new BadRequestException(responseAsString);
      } else {
        throw new SystemException(responseAsString + " " + e.getStatusCode());
      }
    }
  }

  /**
   * Does the same POST as begin but also enlists one resource manager in the same request. The
   * enlist payload built for rmid and instanceName supplies the resource-manager list, and the
   * participant callback URL tells the coordinator where to reach this participant. requestId is
   * only logged, and unlike begin this method does not set the thread-local id.
   */
  @Override
  public CoordinatorEnlistResponse beginWithEnlist(String gtrid, int timeout, Map<String, Object> insProperties, String rmid,
      String requestId, String instanceName) throws IOException {
    LOGGER.debug("XA begin(timeout(ms):{}) with enlist called with rmid: {}, requestId: {}", timeout, rmid,
        requestId);

    ObjectMapper objectMapper = new ObjectMapper();
    EnlistInfo enlistTransactionEntity = new EnlistInfo();
    enlistTransactionEntity.setTimeout(timeout);
    enlistTransactionEntity.setGtrid(gtrid);
    enlistTransactionEntity.setInsProperties(insProperties);
    enlistTransactionEntity.setCallbackUrl(MicroTxConfig.participantCallBackUrl);
    CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();

    String transactionUrl = MicroTxConfig.coordinatorUrl + "/xa-transaction";
    TcsEnlistRequestPayload coordinatorEnlistPayload = CoordinatorPayloadBuilder
        .buildEnlistPayload(MicroTxConfig.participantCallBackUrl,
            rmid, instanceName);

    enlistTransactionEntity.setResourceManagers(coordinatorEnlistPayload.resourceManagers);

    try {
      HttpHeaders headers = new HttpHeaders();
      headers.set("oracle-tmm-txn-id", gtrid);

      headers.setContentType(MediaType.APPLICATION_JSON);
      HttpEntity<EnlistInfo> enlistEntity = new HttpEntity<>(enlistTransactionEntity, headers);

      try {
        ResponseEntity<String> response =  restTemplate.exchange(transactionUrl, HttpMethod.POST, enlistEntity, String.class);
        HttpStatus respStatus = HttpStatus.resolve(response.getStatusCode().value());
        String responseAsString = response.getBody();

        // A parse failure here throws JsonProcessingException, which is handled by the outer catch
        // below.
        TcsEnlistedResponsePayload tcsEnlistedResponsePayload = objectMapper.readValue(responseAsString, TcsEnlistedResponsePayload.class);
        LOGGER.debug("Begin with enlist response: {}", tcsEnlistedResponsePayload.toString());
        enlistResponse.setTcsEnlistedResponsePayload(tcsEnlistedResponsePayload);
        enlistResponse.setHttpStatusCode(respStatus.value());
        List<String> txnTokenHeaders = response.getHeaders().get("oracle-tmm-tx-token");
        enlistResponse.setTransactionTokenHeader(txnTokenHeaders);
        return enlistResponse;
      } catch (HttpStatusCodeException e) {
        String responseAsString = e.getResponseBodyAsString();
        LOGGER.error("XA txn begin failed with response from TCS: {}  status: {}", responseAsString, e.getStatusCode());
        // Exceptions thrown from this inner catch leave it and reach the outer catch of Exception.
        // That catch logs them and rethrows them wrapped in an IOException with "Enlist Failed"
        // prepended to the message.
        if (e.getStatusCode().equals(HttpStatus.TOO_MANY_REQUESTS)) {
          throw new TooManyRequestsException(responseAsString);
        } else if (e.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
          throw new BadRequestException(responseAsString);
        } else {
          throw new TrmPromoteException(responseAsString + " " + e.getStatusCode());
        }
      }

    } catch (JsonProcessingException e) {
      // A JSON failure caused by a ConnectException gets a message naming the configured
      // coordinator URL. Any other JSON failure keeps its own message.
      if(e.getCause() instanceof ConnectException){
        throw new IOException("Not able to reach the MicroTx Coordinator instance with the provided url " + MicroTxConfig.coordinatorUrl, e);
      } else {
        throw new IOException(e.getMessage(), e);
      }
    } catch (Exception e) {
      LOGGER.error("Enlist failed", e);
      throw new IOException("Enlist Failed " + e.getMessage(),e);
    }
  }

  /**
   * Enlists one resource manager in an existing transaction by POSTing the enlist payload straight
   * to the given transaction URL. Unlike the begin methods, it does not copy the token header into
   * the response.
   */
  @Override
  public CoordinatorEnlistResponse enlist(String rmid, String requestId, String transactionUrl, String rmInstanceName) throws IOException {
    LOGGER.debug("XA enlist called with rmid: {}, requestId: {}", rmid, requestId);
    ObjectMapper objectMapper = new ObjectMapper();
    // The id is the URL's last path segment, so ".../xa-transaction/abc" gives "abc". A URL with
    // no slash gives the whole string, because lastIndexOf returns -1 and -1 + 1 is 0.
    String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf('/') + 1);
    TcsEnlistRequestPayload enlistTransactionEntity = CoordinatorPayloadBuilder.buildEnlistPayload(MicroTxConfig.getParticipantCallBackUrl(), rmid, rmInstanceName);
    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);

    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<TcsEnlistRequestPayload> enlistEntity = new HttpEntity<>(enlistTransactionEntity, headers);
    try {
      ResponseEntity<String> response = restTemplate.exchange(transactionUrl, HttpMethod.POST, enlistEntity, String.class);
      // JsonProcessingException is an IOException, so a malformed body propagates unwrapped under
      // the declared throws clause.
      TcsEnlistedResponsePayload tcsEnlistedResponsePayload = objectMapper.readValue(response.getBody(), TcsEnlistedResponsePayload.class);
      LOGGER.debug("XA Enlist response: {} : {}", response.getStatusCode().value(), tcsEnlistedResponsePayload.toString());
      CoordinatorEnlistResponse enlistResponse = new CoordinatorEnlistResponse();
      enlistResponse.setTcsEnlistedResponsePayload(tcsEnlistedResponsePayload);
      enlistResponse.setHttpStatusCode(response.getStatusCode().value());
      return enlistResponse;
    } catch (HttpStatusCodeException e) {
      // Every error status becomes an IOException carrying the URL, the body and the numeric code.
      // There is no separate handling for 429 or 400 here.
      throw new IOException("Enlist Failed " + transactionUrl + " Error: " + e.getResponseBodyAsString() + " " + e.getStatusCode().value());
    }
  }

  /**
   * Commits by PUTting an empty JSON object to the transaction URL. The reply body is only logged,
   * and a status that raises no exception counts as success.
   */
  @Override
  public void commit(String gtrid, String transactionUrl)
      throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
          SecurityException, IllegalStateException, SystemException {
    LOGGER.debug("XA commit called with transactionUrl: {}", transactionUrl);

    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);
    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<?> commitEntity = new HttpEntity<>(EMPTY_JSON, headers);

    try {
      ResponseEntity<String> response =
          restTemplate.exchange(transactionUrl, HttpMethod.PUT, commitEntity, String.class);
      LOGGER.info("XA Commit response status code : {}", response.getStatusCode().value());
      LOGGER.debug("XA Commit response: {}", response.getBody());

    } catch (HttpStatusCodeException e) {
      LOGGER.error(
          "XA Commit failed with response status code : {}", e.getStatusCode().value());
      LOGGER.error("XA Commit failed with response: {}", e.getResponseBodyAsString());
      // TrmTCSResponse turns the error body into an exception, which is then wrapped, with its
      // message and as the cause, in an unchecked MicroTxException. The declared RollbackException
      // and heuristic exceptions are therefore not thrown directly from this method.
      Exception ex = TrmTCSResponse.getException(e.getResponseBodyAsString());
      throw new MicroTxException(ex.getMessage(), ex);
    } finally{
      // Runs on success and failure alike, so the store is cleared after every commit attempt.
      microTxXaTxnStoreService.clear();
    }
  }

  /**
   * Rolls back with a bodiless DELETE to the transaction URL and ignores the reply apart from
   * logging it.
   */
  @Override
  public void rollback(String gtrid, String transactionUrl)
      throws IllegalStateException, SecurityException, SystemException {
    LOGGER.debug("XA rollback called with transactionUrl: {}", transactionUrl);

    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);
    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<Void> rollbackEntity = new HttpEntity<>(headers);

    try {
      ResponseEntity<String> response =
          restTemplate.exchange(transactionUrl, HttpMethod.DELETE, rollbackEntity, String.class);
      HttpStatus status = HttpStatus.resolve(response.getStatusCode().value());
      LOGGER.info("XA rollback response status code: {}", status);
      LOGGER.debug("XA rollback response: {}", response.getBody());

    } catch (HttpStatusCodeException e) {
      LOGGER.error(
          "XA rollback failed with response status code: {}", e.getStatusCode().value());
      LOGGER.error("XA rollback failed with response: {}", e.getResponseBodyAsString());
      throw new SystemException(e.getResponseBodyAsString());
    } catch (Exception e) {
      throw new SystemException(e.getMessage());
    }
    finally{
      microTxXaTxnStoreService.clear();
    }
  }

  /**
   * Reads the transaction's state with a GET and translates the reply's "status" text into a
   * jakarta.transaction.Status constant. For example, {"status":"Prepared"} returns
   * STATUS_PREPARED.
   */
  @Override
  public int getStatus(String gtrid, String transactionUrl) throws SystemException {
    LOGGER.debug("XA getStatus called with transactionUrl: {}", transactionUrl);
    ObjectMapper objectMapper = new ObjectMapper();
    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);

    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    HttpEntity<Void> getStatusEntity = new HttpEntity<>(headers);

    try {
      ResponseEntity<String> response =
          restTemplate.exchange(transactionUrl, HttpMethod.GET, getStatusEntity, String.class);
      HttpStatus httpStatus = HttpStatus.resolve(response.getStatusCode().value());
      LOGGER.info("XA getStatus response status code: {}", httpStatus);
      LOGGER.info("XA getStatus response: {}", response.getBody());

      String status = null;

      JsonNode node = objectMapper.readTree(response.getBody());
      // If the reply has no status field, get returns null and asText throws a
      // NullPointerException. That exception and any parse error end in the generic catch below as
      // a SystemException with no message.
      status = node.get("status").asText();

      // maps the coordinator status onto the jakarta.transaction.Status values
      switch (status) {
        case "Created":
          return Status.STATUS_ACTIVE;
        case "MarkedRollback":
          return Status.STATUS_MARKED_ROLLBACK;
        case "Prepared":
          return Status.STATUS_PREPARED;
        case "Committed":
          return Status.STATUS_COMMITTED;
        case "Rolledback":
          return Status.STATUS_ROLLEDBACK;
        // Both a heuristic outcome and any unrecognised status map to STATUS_UNKNOWN;
        // STATUS_NO_TRANSACTION is never returned.
        case "HeuristicallyCompleted":
          return Status.STATUS_UNKNOWN;
        case "Preparing":
          return Status.STATUS_PREPARING;
        case "Committing":
          return Status.STATUS_COMMITTING;
        case "Rollingback":
          return Status.STATUS_ROLLING_BACK;
        default:
          return Status.STATUS_UNKNOWN;
      }
    } catch (HttpStatusCodeException e) {
      LOGGER.error(
          "XA getStatus failed with response status code: {}", e.getStatusCode().value());
      LOGGER.error("XA getStatus failed with response: {}", e.getResponseBodyAsString());
      throw new SystemException(e.getResponseBodyAsString());
    } catch (Exception e) {
      throw new SystemException();
    }
  }

  /**
   * Enlists a non-XA resource manager, optionally flagged for LLR and LRC support, in the
   * transaction at transactionUrl. Instead of throwing on an error status, it returns the
   * coordinator's reply as a ResponseEntity with the same body, headers and status, so callers
   * must check the status code themselves.
   */
  public ResponseEntity<String> enlistNonXA(String transactionUrl, String gtrid, String rmid, boolean isLLRBranch, boolean isLRCBranch) {
    TcsEnlistRequestPayload enlistTransactionEntity = new TcsEnlistRequestPayload();
    enlistTransactionEntity.setCallbackUrl(MicroTxConfig.getParticipantCallBackUrl());
    enlistTransactionEntity.resourceManagers = new ArrayList<>();
    TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
    participantsEntity.setResourceManagerId(rmid);
    // Each flag is set only when its argument is true. A false argument leaves the payload's
    // default value untouched.
    if (isLLRBranch) {
      participantsEntity.setLlrSupport(true);
    }
    if (isLRCBranch) {
      participantsEntity.setLrcSupport(true);
    }
    enlistTransactionEntity.resourceManagers.add(participantsEntity);
    HttpHeaders headers = new HttpHeaders();
    headers.set("oracle-tmm-txn-id", gtrid);
    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<?> enlistEntity = new HttpEntity<>(enlistTransactionEntity, headers);

    try {
      return restTemplate.exchange(transactionUrl, HttpMethod.POST, enlistEntity, String.class);
    } catch (HttpStatusCodeException e) {
      LOGGER.error("Non XA enlistment failed , enlist response {} , status code {}", e.getResponseBodyAsString(), e.getStatusCode().value());
      return new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode());
    }
  }


  /**
   * Registers a synchronization callback for transaction gtrid. It POSTs an empty JSON body to the
   * coordinator's xa-transaction/<gtrid>/registersync path, with a Link header that points at the
   * participant callback URL.
   */
  @Override
  public void registerSync(String gtrid, String callbackUri) throws Exception{

    try{
      String transactionUrl = new StringBuilder(MicroTxConfig.getCoordinatorUrl()).append("/").append("xa-transaction")
          .append("/").append(gtrid).append("/").append("registersync").toString();

      // The callback target is the participant callback base with callbackUri appended directly,
      // with no separator added. callbackUri must therefore bring its own leading slash if the
      // joined address needs one.
      String callbackLink = String.format("<%s>; rel=\"%s\"", MicroTxConfig.getParticipantCallBackUrl() + callbackUri, "https://otmm.oracle.com/xa-transaction/registersync");
      // header
      HttpHeaders headers = new HttpHeaders();
      headers.set("oracle-tmm-txn-id", gtrid);
      headers.set("Link", callbackLink);
      headers.setContentType(MediaType.APPLICATION_JSON);
      HttpEntity<?> registerEntity = new HttpEntity<>(EMPTY_JSON, headers);
      ResponseEntity<String> response =
          restTemplate.exchange(transactionUrl, HttpMethod.POST, registerEntity, String.class);
      LOGGER.info("registerSync response: {}", response.getBody());
      // Only exactly 200 counts as success. Any other status, including a 201 or 204, throws an
      // IOException, which the catch of Exception below logs and rethrows unchanged.
      if(response.getStatusCode().value() != HttpStatus.OK.value()) {
          throw new IOException("registerSync failed : " + response.getStatusCode().value() + " : " + response.getBody());
      }
      LOGGER.info("registerSync status: {}", response.getStatusCode().value());
    }catch (HttpStatusCodeException e){
      LOGGER.error("registerSync failed , TCS response: {}", e.getResponseBodyAsString());
      // This IOException is thrown from a catch block, so the sibling catch of Exception below
      // does not catch or log it a second time.
      throw new IOException("registerSync failed : " + e.getStatusCode().value() + " : " +e.getResponseBodyAsString());
    }catch (Exception e){
      LOGGER.error("exception while executing registerSync: {}", e.getMessage());
      LOGGER.trace("registerSync failed", e);
      throw e;
    }
  }
}
