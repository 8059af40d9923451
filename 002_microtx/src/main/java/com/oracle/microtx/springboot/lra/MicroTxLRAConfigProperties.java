/*
 * Holds the settings Spring Boot binds from properties under spring.microtx.lra, e.g.
 * coordinator-url maps to coordinatorUrl through relaxed binding. Unset fields keep Java defaults:
 * null for the strings and the prefix set, false for both flags and 0 for both retry values. The
 * DEFAULT_RETRY_* constants are separate from these fields, which still start at 0.
 */
package com.oracle.microtx.springboot.lra;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.microtx.lra")
public class MicroTxLRAConfigProperties {

    private static final Logger logger = LoggerFactory.getLogger(MicroTxLRAConfigProperties.class);
    public static final int DEFAULT_RETRY_MAX_ATTEMPTS = 10;
    public static final int DEFAULT_RETRY_MAX_DELAY = 1000;

    private String coordinatorUrl;
    /**
     * This is false unless configured.
     */
    private boolean propagationActive;
    private String participantUrl;
    /**
     * This is null when not configured, so code that iterates it needs a null check.
     */
    private Set<String> headersPropagationPrefix;
    /**
     * This is 0 when unset, because DEFAULT_RETRY_MAX_ATTEMPTS is not copied in here.
     */
    private int retryMaxAttempts;
    /**
     * This is 0 when unset, because DEFAULT_RETRY_MAX_DELAY is not copied in here.
     */
    private int retryMaxDelay;
    /**
     * This is false unless configured, so lock-free reservation is off by default.
     */
    private boolean lockFreeReservationActive;

    public String getCoordinatorUrl() {
        return coordinatorUrl;
    }

    public void setCoordinatorUrl(String coordinatorUrl) {
        // The URL is logged at info level each time Spring binds it.
        logger.info("Lra Coordinator Url : " + coordinatorUrl);
        this.coordinatorUrl = coordinatorUrl;
    }

    public boolean isPropagationActive() {
        return propagationActive;
    }

    public void setPropagationActive(boolean propagationActive) {
        this.propagationActive = propagationActive;
    }

    public String getParticipantUrl() {
        return participantUrl;
    }

    public void setParticipantUrl(String participantUrl) {
        logger.info("Lra Participant Url : " + participantUrl);
        this.participantUrl = participantUrl;
    }

    public Set<String> getHeadersPropagationPrefix() {
        return headersPropagationPrefix;
    }

    public void setHeadersPropagationPrefix(Set<String> headersPropagationPrefix) {
        this.headersPropagationPrefix = headersPropagationPrefix;
    }

    public int getRetryMaxAttempts() {
        return retryMaxAttempts;
    }

    public void setRetryMaxAttempts(int retryMaxAttempts) {
        this.retryMaxAttempts = retryMaxAttempts;
    }

    public int getRetryMaxDelay() {
        return retryMaxDelay;
    }

    public void setRetryMaxDelay(int retryMaxDelay) {
        this.retryMaxDelay = retryMaxDelay;
    }

    public boolean isLockFreeReservationActive() {
        return lockFreeReservationActive;
    }

    public void setLockFreeReservationActive(boolean lockFreeReservationActive) {
        this.lockFreeReservationActive = lockFreeReservationActive;
    }
}
