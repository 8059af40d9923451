package com.oracle.microtx.springboot;

import com.oracle.microtx.common.MicroTxConfig;

import oracle.tmm.jta.common.TrmXAResourceType;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Copies the bound spring.microtx properties into the static MicroTxConfig once, when Spring
 * constructs this bean.
 */
@Configuration
@EnableConfigurationProperties(MicroTxConfigProperties.class)
public class MicroTxClientMain {

    /**
     * Shared and mutable across the whole process; starts as Oracle.
     */
    public static TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    private final MicroTxConfigProperties microTxConfigProperties;

    public MicroTxClientMain(MicroTxConfigProperties microTxConfigProperties) {
        this.microTxConfigProperties = microTxConfigProperties;
        populateDefaultConfig();
    }

    public static void main(String[] args) {
        SpringApplication.run(MicroTxClientMain.class, args);
    }

    /**
     * Final because the constructor calls it, so a subclass override cannot run before its own
     * fields are set. Absent properties arrive as null, 0 or false and are copied unchanged.
     */
    public final void populateDefaultConfig() {
        MicroTxConfig.setResourceManagerId(microTxConfigProperties.getCoordinatorUrl());
        MicroTxConfig.setCoordinatorUrl(microTxConfigProperties.getCoordinatorUrl());
        MicroTxConfig.setParticipantCallBackUrl(microTxConfigProperties.getParticipantUrl());
        MicroTxConfig.setXaPromotableActive(microTxConfigProperties.isXaPromotableActive());
        MicroTxConfig.setPropagateTraceHeaders(microTxConfigProperties.isPropagationActive());
        MicroTxConfig.setHttpClientConnectionPoolSize(microTxConfigProperties.getHttpClientConnectionPoolSize());
        MicroTxConfig.setTransactionTimeout(microTxConfigProperties.getXaTransactionTimeout());
        MicroTxConfig.setResourceManagerId(microTxConfigProperties.getXaResourceManagerId());
        MicroTxConfig.setXaXaSupport(microTxConfigProperties.isXaXaSupport());
        MicroTxConfig.setXaLLRSupport(microTxConfigProperties.isXaLlrSupport());
        MicroTxConfig.setXaLRCSupport(microTxConfigProperties.isXaLrcSupport());
        MicroTxConfig.setXaRacActive(microTxConfigProperties.isXaRacActive());
        MicroTxConfig.setXaWeblogicTransactionSupport(microTxConfigProperties.isXaWeblogicTransactionSupport());
        MicroTxConfig.setWlsNamespace(microTxConfigProperties.getXaWeblogicNamespace());
        MicroTxConfig.setLlrDeleteCommitRecordTimeInterval(microTxConfigProperties.getXaLlrDeleteCommitRecordInterval());
    }

    /**
     * Reads the static config, so it returns the int copied at construction, widened to long.
     */
    public long xaLlrDeleteCommitRecordInterval() {
        return MicroTxConfig.getLlrDeleteCommitRecordTimeInterval();
    }
}
