/*
 * Spring Boot entry point and configuration class for the MicroTx client. When Spring builds it,
 * it copies the bound spring.microtx properties into the static MicroTxConfig, so other code reads
 * settings from there rather than from the properties bean. It also defines the shared
 * RestTemplate whose connection pooling depends on the copied pool size.
 */
package com.oracle.microtx.springboot;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.interceptor.MicroTxXaClientInterceptor;

import oracle.tmm.jta.common.TrmXAResourceType;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Copies the bound spring.microtx properties into the static MicroTxConfig once, when Spring
 * constructs this bean. Run through main, it is a Spring Boot web application holding every bean
 * under com.oracle.microtx.
 */
@SpringBootApplication(scanBasePackages = "com.oracle.microtx")
@EnableConfigurationProperties(MicroTxConfigProperties.class)
public class MicroTxClientMain {

    /**
     * Public, mutable static resource type that starts as Oracle and keeps that value unless other
     * code assigns it.
     */
    public static TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    private final MicroTxConfigProperties microTxConfigProperties;

    public MicroTxClientMain(MicroTxConfigProperties microTxConfigProperties) {
        this.microTxConfigProperties = microTxConfigProperties;
        // The copy runs in the constructor, and Spring finishes the constructor before it calls
        // this class's @Bean methods, so microTxXaRestTemplate already sees the configured pool
        // size.
        populateDefaultConfig();
    }

    public static void main(String[] args) {
        SpringApplication.run(MicroTxClientMain.class, args);
    }

    /**
     * Declared final, so subclasses cannot replace a method that the constructor calls.
     */
    public final void populateDefaultConfig() {
        MicroTxConfig.setResourceManagerId(microTxConfigProperties.getCoordinatorUrl());
        MicroTxConfig.setCoordinatorUrl(microTxConfigProperties.getCoordinatorUrl());
        MicroTxConfig.setParticipantCallBackUrl(microTxConfigProperties.getParticipantUrl());
        MicroTxConfig.setXaPromotableActive(microTxConfigProperties.isXaPromotableActive());
        MicroTxConfig.setPropagateTraceHeaders(microTxConfigProperties.isPropagationActive());
        MicroTxConfig.setHttpClientConnectionPoolSize(microTxConfigProperties.getHttpClientConnectionPoolSize());
        MicroTxConfig.setTransactionTimeout(microTxConfigProperties.getXaTransactionTimeout());
        // Comes after the earlier resource manager id call, so it is the last value applied to
        // that setting.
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
     * The RestTemplate of the coordinator calls, whose interceptor adds the transaction headers.
     * A set spring.microtx.http-client-connection-pool-size makes it send through a pooled
     * HttpClient with that many connections in all and per route.
     */
    @Bean("MicroTxXaRestTemplate")
    public RestTemplate microTxXaRestTemplate(MicroTxXaClientInterceptor microTxXaClientInterceptor) {
        RestTemplate restTemplate = new RestTemplate();
        // An unset pool size binds as int 0, which keeps RestTemplate's default request factory
        // without pooling.
        int poolSize = MicroTxConfig.getHttpClientConnectionPoolSize();
        if (poolSize > 0) {
            // With a pool size of 20, the pool allows 20 connections in total and also 20 to one
            // route, so a single coordinator host can use the whole pool.
            restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpClients.custom()
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .setMaxConnTotal(poolSize).setMaxConnPerRoute(poolSize).build())
                    .build()));
        }
        restTemplate.getInterceptors().add(microTxXaClientInterceptor);
        return restTemplate;
    }

    /**
     * Reads the static value copied in populateDefaultConfig, not the properties bean directly.
     */
    public long xaLlrDeleteCommitRecordInterval() {
        return MicroTxConfig.getLlrDeleteCommitRecordTimeInterval();
    }
}
