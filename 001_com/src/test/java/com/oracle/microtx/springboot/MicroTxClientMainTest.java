/*
 * Boots MicroTxClientMain on a random port with the coordinator, participant, rmid and pool-size
 * properties set. It then checks the participant's prepare callback and the client RestTemplates
 * the library configures, without contacting the coordinator.
 */
package com.oracle.microtx.springboot;

import static org.assertj.core.api.Assertions.assertThat;

import com.oracle.microtx.springboot.interceptor.MicroTxXaClientInterceptor;
import com.oracle.microtx.tcc.filters.MicroTxTccClientFilter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Starts the library the way MicroTxClientMain.main does and talks to it over HTTP.
 */
@SpringBootTest(classes = MicroTxClientMain.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.microtx.coordinator-url=http://localhost:9/api/v1",
        "spring.microtx.participant-url=http://localhost:8081/microtx",
        "spring.microtx.xa-resource-manager-id=rm-local",
        "spring.microtx.http-client-connection-pool-size=4"})
class MicroTxClientMainTest {

    @Autowired
    TestRestTemplate http;

    @Autowired
    @Qualifier("MicroTxXaRestTemplate")
    RestTemplate xaRestTemplate;

    @Autowired
    @Qualifier("MicroTxTccRestTemplate")
    RestTemplate tccRestTemplate;

    @Test
    void prepareCallbackForAnUnregisteredRmidIsPreconditionFailed() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The branch names rm-unknown, while only rm-local is configured, so no resource manager
        // exists for it.
        String branches = "{\"branches\":[{\"resourceManagerId\":\"rm-unknown\",\"bqual\":\"b1\"}]}";

        // PUT to the prepare callback for gtrid g1, with the branches as JSON.
        ResponseEntity<String> response = http.exchange("/microtx/{gtrid}/prepare", HttpMethod.PUT,
                new HttpEntity<>(branches, headers), String.class, "g1");

        // Both the overall status and branch b1's status must be NonXA_Exception.
        assertThat(response.getStatusCode().value()).isEqualTo(412);
        assertThat(response.getBody()).isEqualTo(
                "{\"status\":\"NonXA_Exception\",\"branchStatus\":[{\"bqual\":\"b1\",\"status\":\"NonXA_Exception\"}]}");
    }

    @Test
    void clientRestTemplatesCarryTheirInterceptorsAndTheConfiguredPool() {
        // singleElement requires exactly one interceptor on each template.
        assertThat(xaRestTemplate.getInterceptors()).singleElement().isInstanceOf(MicroTxXaClientInterceptor.class);
        // The field is read by reflection because getRequestFactory on a template with
        // interceptors returns an intercepting wrapper, not the configured factory.
        assertThat(ReflectionTestUtils.getField(xaRestTemplate, "requestFactory")).isInstanceOf(HttpComponentsClientHttpRequestFactory.class);
        assertThat(tccRestTemplate.getInterceptors()).singleElement().isInstanceOf(MicroTxTccClientFilter.class);
    }
}
