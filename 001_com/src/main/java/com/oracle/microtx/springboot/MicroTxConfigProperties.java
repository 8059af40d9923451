/*
 * Holds the spring.microtx.* settings that Spring Boot binds through these setter methods, using
 * relaxed names such as coordinator-url for setCoordinatorUrl. Each setter logs its value at info
 * level as it is bound. MicroTxClientMain then copies the bound values into MicroTxConfig. A
 * property left out of the configuration keeps its Java default: null for strings, false for
 * booleans and 0 for ints.
 */
package com.oracle.microtx.springboot;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.microtx")
public class MicroTxConfigProperties {

    /**
     * MethodHandles.lookup().lookupClass() returns this class, so the logger carries this class's
     * name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private String coordinatorUrl;
    private String participantUrl;
    private boolean propagationActive;
    /**
     * At 0, which is the default, MicroTxClientMain builds its RestTemplate without a pooled
     * HttpClient.
     */
    private int httpClientConnectionPoolSize;
    /**
     * The field name differs from its accessors, but binding goes through getXaTransactionTimeout
     * and setXaTransactionTimeout, so the key is xa-transaction-timeout.
     */
    private int xaTransctionTimeout;

    /**
     * When copied, this replaces the coordinator URL that MicroTxClientMain first stores as the
     * resource manager id.
     */
    private String xaResourceManagerId;
    private boolean xaXaSupport;
    private boolean xaLlrSupport;
    private boolean xaLrcSupport;
    /**
     * Stored as int here, while MicroTxClientMain reads the copied value back as a long.
     */
    private int xaLlrDeleteCommitRecordInterval;
    private boolean xaPromotableActive;
    private boolean xaRacActive;
    private boolean xaWeblogicTransactionSupport;
    private String xaWeblogicNamespace;

    public String getCoordinatorUrl() {
        return this.coordinatorUrl;
    }

    public void setCoordinatorUrl(String coordinatorUrl) {
        // Logs the URL at info level during binding, so it appears in startup logs.
        LOGGER.info("Coordinator Url : {}", coordinatorUrl);
        this.coordinatorUrl = coordinatorUrl;
    }

    public boolean isPropagationActive() {
        return this.propagationActive;
    }

    public void setPropagationActive(boolean propagationActive) {
        LOGGER.info("Propagation Active : {}", propagationActive);
        this.propagationActive = propagationActive;
    }

    public String getParticipantUrl() {
        return this.participantUrl;
    }

    public void setParticipantUrl(String participantUrl) {
        LOGGER.info("Participant Url : {}", participantUrl);
        this.participantUrl = participantUrl;
    }

    public int getHttpClientConnectionPoolSize() {
        return this.httpClientConnectionPoolSize;
    }

    public void setHttpClientConnectionPoolSize(int httpClientConnectionPoolSize) {
        LOGGER.info("Http Client Connection pool size : {}", httpClientConnectionPoolSize);
        this.httpClientConnectionPoolSize = httpClientConnectionPoolSize;
    }

    public int getXaTransactionTimeout() {
        return xaTransctionTimeout;
    }

    /**
     * The key comes from the setter's name, not from the parameter name.
     */
    public void setXaTransactionTimeout(int xaTxnTimeout) {
        LOGGER.info("Xa txn timeout : {}", xaTxnTimeout);
        this.xaTransctionTimeout = xaTxnTimeout;
    }

    public String getXaResourceManagerId() {
        return xaResourceManagerId;
    }

    public void setXaResourceManagerId(String xaResourceManagerId) {
        LOGGER.info("XA resource manager Id : {}", xaResourceManagerId);
        this.xaResourceManagerId = xaResourceManagerId;
    }

    public boolean isXaXaSupport() {
        return xaXaSupport;
    }

    public void setXaXaSupport(boolean xaXaSupport) {
        LOGGER.info("Xa txn XA support : {}", xaXaSupport);
        this.xaXaSupport = xaXaSupport;
    }

    public boolean isXaLlrSupport() {
        return xaLlrSupport;
    }

    public void setXaLlrSupport(boolean xaLlrSupport) {
        LOGGER.info("Xa txn LLR support : {}", xaLlrSupport);
        this.xaLlrSupport = xaLlrSupport;
    }

    public boolean isXaLrcSupport() {
        return xaLrcSupport;
    }

    public void setXaLrcSupport(boolean xaLrcSupport) {
        LOGGER.info("Xa txn LRC support : {}", xaLrcSupport);
        this.xaLrcSupport = xaLrcSupport;
    }

    public int getXaLlrDeleteCommitRecordInterval() {
        return xaLlrDeleteCommitRecordInterval;
    }

    public void setXaLlrDeleteCommitRecordInterval(int xaLlrDeleteCommitRecordInterval) {
        LOGGER.info("Xa txn LLR delete commit record interval : {}", xaLlrDeleteCommitRecordInterval);
        this.xaLlrDeleteCommitRecordInterval = xaLlrDeleteCommitRecordInterval;
    }

    public boolean isXaPromotableActive() {
        return xaPromotableActive;
    }

    public void setXaPromotableActive(boolean xaPromotableActive) {
        LOGGER.info("Xa txn promotable enabled : {}", xaPromotableActive);
        this.xaPromotableActive = xaPromotableActive;
    }

    public boolean isXaRacActive() {
        return xaRacActive;
    }

    public void setXaRacActive(boolean xaRacActive) {
        LOGGER.info("Xa txn RAC enabled : {}", xaRacActive);
        this.xaRacActive = xaRacActive;
    }

    public boolean isXaWeblogicTransactionSupport() {
        return xaWeblogicTransactionSupport;
    }

    public void setXaWeblogicTransactionSupport(boolean xaWeblogicTransactionSupport) {
        LOGGER.info("Xa txn wls txn support : {}", xaWeblogicTransactionSupport);
        this.xaWeblogicTransactionSupport = xaWeblogicTransactionSupport;
    }

    public String getXaWeblogicNamespace() {
        return xaWeblogicNamespace;
    }

    public void setXaWeblogicNamespace(String xaWeblogicNamespace) {
        LOGGER.info("Xa txn weblogic namespace : {}", xaWeblogicNamespace);
        this.xaWeblogicNamespace = xaWeblogicNamespace;
    }
}
