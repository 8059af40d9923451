/*
 * Builds the HTTP clients that carry a TCC transaction to downstream services: a RestTemplate that
 * uses MicroTxTccClientFilter, and a WebClient builder that uses the reactive filter defined here.
 * The reactive filter adds trace, authorization and Link headers to a copy of each outgoing
 * request. On the response, it registers the reported participants on the thread's
 * TransactionDetails.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.SpringBootTransactionUtils;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;
import com.oracle.microtx.tcc.pojo.TransactionDetails;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import oracle.tmm.tcc.vo.TccParticipant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class ClientInterceptorConfig {

    /**
     * The filter is request scoped, so Spring injects a scoped proxy here and each call resolves
     * to the instance of the current request.
     */
    @Autowired
    MicroTxTccClientFilter microTxTccClientInterceptor;

    @Autowired
    MicroTxTccThreadLocalStorageService         threadLocalStorageService;

    @Autowired
    MicroTxTccInterceptorService    microTxTccInterceptorService;

    @Autowired
    SpringBootTransactionUtils      transactionUtils;

    final static Logger             LOGGER = LoggerFactory
            .getLogger(MethodHandles.lookup().lookupClass());

    /**
     * A new RestTemplate starts with an empty interceptor list, so the isEmpty branch replaces it
     * with a fresh ArrayList before the client filter is appended; setInterceptors then installs
     * the list.
     */
    @Bean("MicroTxTccRestTemplate")
    public RestTemplate restTemplate() {
        RestTemplate rest = new RestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = rest
                .getInterceptors();
        if (CollectionUtils.isEmpty(interceptors)) {
            interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        }
        interceptors.add(microTxTccClientInterceptor);
        rest.setInterceptors(interceptors);
        return rest;
    }

    @Bean("MicroTxTccWebClientBuilder")
    public WebClient.Builder webClient() {
        return WebClient.builder().filter(filterFunction);
    }

    /**
     * The lambda reads the autowired fields only when a request passes through it, by which time
     * injection has finished even though this field is initialized during construction.
     */
    ExchangeFilterFunction filterFunction = (clientRequest, next) -> {

        transactionUtils.setTxIdToThreadLocal(clientRequest);
        // ClientRequest is immutable, so headers are added to a copy built from the original, and
        // the copy is what gets sent.
        ClientRequest.Builder newReqBuilder = ClientRequest.from(clientRequest);

        // Propagate Tracing (or other) Headers if enabled
        if (MicroTxConfig.isPropagateTraceHeadersActive()) {

            microTxTccInterceptorService.propagateTraceHeaders(clientRequest,
                    newReqBuilder);
        }

        // Propagate Authz Headers
        microTxTccInterceptorService.propagateAuthzHeaders(clientRequest,
                newReqBuilder);

        // Captured once before the exchange; the response callback uses this reference rather than
        // the thread-local, which need not be set on the thread that delivers the response.
        TransactionDetails transactionDetails = threadLocalStorageService
                .getTCCTransactionDetails();

        if (transactionDetails != null) {

            LOGGER.debug("TccRequestClientFilter with tcc transaction URL: {}",
                    transactionDetails.getTransactionUrl());

            StringBuilder linkHeaderValue = new StringBuilder();
            // The Link value names the transaction URL with relation type tcc-transaction, the
            // relation the receiving service's server interceptor parses from the header.
            MicroTxTccInterceptorService.buildLinkHeader(linkHeaderValue, null,
                    transactionDetails.getTransactionUrl(),
                    "https://otmm.oracle.com/tcc-transaction");
            newReqBuilder.header("Link", linkHeaderValue.toString());
        }

        return next.exchange(newReqBuilder.build()).doOnNext(clientResponse -> {
            if (transactionDetails != null) {
                LOGGER.debug(
                        "TccResponseClientFilter with tcc transaction URL: {}",
                        transactionDetails.getTransactionUrl());
                List<String> linkHeaderCtxList = clientResponse.headers()
                        .header("Link");
                if (linkHeaderCtxList != null) {
                    LOGGER.debug(
                            "TccResponseClientFilter with tcc transaction URL: {}",
                            linkHeaderCtxList);
                }

                // Each parsed participant link becomes a TccParticipant with its URI and time
                // limit; entries that fail to parse are already dropped by getParticipantLinks.
                List<TccParticipantLinks> participantLinks = microTxTccInterceptorService
                        .getParticipantLinks(linkHeaderCtxList);

                for (TccParticipantLinks link : participantLinks) {

                    transactionDetails.addTccParticipant(
                            new TccParticipant(link.getParticipantUri().toString(),
                                    link.getTimelimit().longValue()));
                }
            }
        });
    };

}
