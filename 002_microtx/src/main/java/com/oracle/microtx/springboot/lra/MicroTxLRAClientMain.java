/*
 * Spring Boot entry point that binds the spring.microtx.lra settings, exposes them through plain
 * accessor methods and registers the outbound RestTemplate bean. The constructor copies the
 * coordinator URL into a static field and asks MicroTxCoordinatorClient to classify the
 * coordinator. The static isMicroTxCoordinator reruns that classification from the saved URL while
 * the type is still NOT_VALIDATED.
 */
package com.oracle.microtx.springboot.lra;

import com.oracle.microtx.lra.coordinator.AbstractCoordinatorClient;
import com.oracle.microtx.springboot.lra.clientinterceptor.ClientInterceptor;
import com.oracle.microtx.springboot.lra.coordinator.MicroTxCoordinatorClient;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.web.client.NoOpResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableConfigurationProperties(MicroTxLRAConfigProperties.class)
@EnableRetry
public class MicroTxLRAClientMain {

    private final MicroTxLRAConfigProperties microTxLRAConfigProperties;
    private static final Logger logger = LoggerFactory.getLogger(MicroTxLRAConfigProperties.class);
    /**
     * Set only when Spring constructs this class. Before that it is null, and isMicroTxCoordinator
     * would classify using null.
     */
    private static String COORDINATOR_URL;

    public MicroTxLRAClientMain(MicroTxLRAConfigProperties microTxLRAConfigProperties) {
        this.microTxLRAConfigProperties = microTxLRAConfigProperties;
        // The URL is stored before classification so that a later isMicroTxCoordinator call can
        // try again with the same URL if this attempt leaves the type NOT_VALIDATED.
        COORDINATOR_URL = microTxLRAConfigProperties.getCoordinatorUrl();
        MicroTxCoordinatorClient.populateCoordinatorType(microTxLRAConfigProperties.getCoordinatorUrl());
    }

    public String coordinatorUrl() {
        return microTxLRAConfigProperties.getCoordinatorUrl();
    }

    public boolean propagationActive() {
        return microTxLRAConfigProperties.isPropagationActive();
    }

    public String participantUrl() {
        return microTxLRAConfigProperties.getParticipantUrl();
    }

    public Set<String>  headersPropagationPrefix() {
        return microTxLRAConfigProperties.getHeadersPropagationPrefix();
    }

    public boolean lockFreeReservationActive() {
        return microTxLRAConfigProperties.isLockFreeReservationActive();
    }

    public static boolean isMicroTxCoordinator() {
        // Each call made while the type is still NOT_VALIDATED triggers another classification
        // attempt. Once any other type is set, the call only compares values.
        if (MicroTxCoordinatorClient.getCoordinatorType().equals(AbstractCoordinatorClient.CoordinatorType.NOT_VALIDATED)) {
            MicroTxCoordinatorClient.populateCoordinatorType(COORDINATOR_URL);
        }
        // Any type other than MICROTX_COORDINATOR gives false, including one that is still
        // unvalidated after the retry.
        return MicroTxCoordinatorClient.getCoordinatorType().equals(AbstractCoordinatorClient.CoordinatorType.MICROTX_COORDINATOR);
    }

    /**
     * The client for the coordinator and for the participant's own outgoing calls, which carry the
     * LRA context and the propagated headers. It hands every answer back, error statuses included,
     * as MicroTxCoordinatorClient tells them apart (503 and 429 are retried).
     */
    @Bean("MicroTxLRAOutboundClient")
    public RestTemplate microTxLRAOutboundClient() {
        // A new template is built for this bean, so the error handler and interceptor apply only
        // to the bean named MicroTxLRAOutboundClient and not to other RestTemplates in the
        // context.
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(new NoOpResponseErrorHandler());
        restTemplate.getInterceptors().add(new ClientInterceptor());
        return restTemplate;
    }

    public static void main(String[] args) {
        SpringApplication.run(MicroTxLRAClientMain.class, args);
    }
}
