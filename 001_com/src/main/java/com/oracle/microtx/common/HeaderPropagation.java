/*
 * Copies headers from an inbound request's header map onto outgoing calls, with overloads for
 * Spring's HttpRequest, Feign's RequestTemplate and WebClient's ClientRequest builder. Three
 * groups are handled: trace headers, authorization headers and the transaction token header. Only
 * listed names present in the map are copied. A single-element list is written as its value, and
 * any other list is written as its toString, so ["a","b"] becomes "[a, b]" and an empty list
 * becomes "[]". A null request, builder or map turns each call into a no-op.
 */
package com.oracle.microtx.common;

import feign.RequestTemplate;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientRequest;

@Service
public class HeaderPropagation {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    /**
     * Every present trace header is added whether or not the outgoing request already has it.
     * HttpHeaders.add appends, so an existing value stays and the copied one is added beside it.
     */
    public void propagateTraceHeaders(HttpRequest request, Map<String, List<String>> transactionRequestHeaders){
        if (request != null && transactionRequestHeaders != null) {
            for (String header : AbstractMicroTxInterceptor.TRACE_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    request.getHeaders().add(header, values.size() == 1 ? values.get(0) : values.toString());
                    LOGGER.debug("Header Propagated: {} : {}", header, (values.size() == 1 ? values.get(0) : values.toString()));
                }
            }
        }
    }

    /**
     * Follows the same rules as the HttpRequest overload, writing through RequestTemplate.header.
     */
    public void propagateTraceHeaders(RequestTemplate request, Map<String, List<String>> transactionRequestHeaders){
        if (request != null && transactionRequestHeaders != null) {
            for (String header : AbstractMicroTxInterceptor.TRACE_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    request.header(header, (values.size() == 1 ? values.get(0) : values.toString()));
                    LOGGER.debug("Header Propagated: {} : {}", header, (values.size() == 1 ? values.get(0) : values.toString()));
                }
            }
        }
    }

    /**
     * Only authorization has special handling; every other listed header is copied only if the
     * outgoing request lacks it. The oracle-tmm-txn-id header must already be on the outgoing
     * request for the token swap to happen. Example: inbound {authorization=[A],
     * oracle-tmm-authz-token=[T]} and an outgoing request carrying oracle-tmm-txn-id yields
     * authorization T and oracle-tmm-custom-authz-token A. The oracle-tmm-authz-token iteration
     * then copies T as well.
     */
    public void propagateAuthzHeaders(HttpRequest request, Map<String, List<String>> transactionRequestHeaders){
        if(request!=null && transactionRequestHeaders!=null)
            for(String header: AbstractMicroTxInterceptor.AUTHZ_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    // Swap case: the inbound authz token becomes the outgoing authorization, and
                    // the inbound authorization is kept under the custom header. Only the first
                    // token value is used.
                    if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && transactionRequestHeaders.containsKey(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN) && request.getHeaders().containsKey(MicroTxConfig.HEADER_ORACLE_TMM_TXN_ID_TEXT)) {
                        request.getHeaders().add(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER, transactionRequestHeaders.get(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN).get(0));
                        request.getHeaders().add(AbstractMicroTxInterceptor.ORACLE_TMM_CUSTOM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Authz Header Propagated: " + header);
                    } else if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && request.getHeaders().containsKey(header)) {
                        request.getHeaders().add(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Added custom Authz Header Propagated: {}", AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN);
                    } else if (!request.getHeaders().containsKey(header)) {
                        request.getHeaders().add(header, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Authz Header Propagated: {}", header);
                    }
                }
            }

    }
    /**
     * Follows the same three-branch rules as the HttpRequest overload, reading presence from
     * RequestTemplate.headers().
     */
    public void propagateAuthzHeaders(RequestTemplate request, Map<String, List<String>> transactionRequestHeaders){
        if(request!=null && transactionRequestHeaders!=null)
            for(String header: AbstractMicroTxInterceptor.AUTHZ_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && transactionRequestHeaders.containsKey(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN) && request.headers().containsKey(MicroTxConfig.HEADER_ORACLE_TMM_TXN_ID_TEXT)) {
                        request.header(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER, transactionRequestHeaders.get(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN).get(0));
                        request.header(AbstractMicroTxInterceptor.ORACLE_TMM_CUSTOM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Authz Header Propagated: " + header);
                    } else if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && request.headers().containsKey(header)) {
                        request.header(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Added custom Authz Header Propagated: {}", AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN);
                    } else if (!request.headers().containsKey(header)) {
                        request.header(header, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Authz Header Propagated: {}", header);
                    }
                }
            }

    }

    /**
     * The request argument is not read here. Only the builder must be non-null, and all writes go
     * to it.
     */
    public void propagateTraceHeaders(ClientRequest request, ClientRequest.Builder requestBuilder, Map<String, List<String>> transactionRequestHeaders){
        if(requestBuilder!=null && transactionRequestHeaders!=null)
            for(String header: AbstractMicroTxInterceptor.TRACE_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    requestBuilder.header(header, (values.size() == 1 ? values.get(0) : values.toString()));
                    LOGGER.debug("Header Propagated: " + header + ": " + (values.size() == 1 ? values.get(0) : values.toString()));
                }
            }
    }
    /**
     * Same rules as the HttpRequest variant, but presence checks read the original request while
     * writes go to the builder; the plain copy also checks the builder, so a header written earlier
     * in this loop is not written again. request must be non-null whenever a listed header is present.
     */
    public void propagateAuthzHeaders(ClientRequest request, ClientRequest.Builder requestBuilder, Map<String, List<String>> transactionRequestHeaders){
        if(requestBuilder!=null && transactionRequestHeaders!=null)
            for(String header: AbstractMicroTxInterceptor.AUTHZ_HEADERS) {
                if (transactionRequestHeaders.containsKey(header)) {
                    List<String> values = transactionRequestHeaders.get(header);
                    // The oracle-tmm-txn-id check reads the original request, so a txn id added
                    // only to the builder does not trigger the swap.
                    if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && transactionRequestHeaders.containsKey(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN) && request.headers().containsKey(MicroTxConfig.HEADER_ORACLE_TMM_TXN_ID_TEXT)) {
                        requestBuilder.header(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER, transactionRequestHeaders.get(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN).get(0));
                        requestBuilder.header(AbstractMicroTxInterceptor.ORACLE_TMM_CUSTOM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Authz Header Propagated: " + header);
                    } else if (header.equals(AbstractMicroTxInterceptor.AUTHORIZATION_HEADER) && request.headers().containsKey(header)) {
                        requestBuilder.header(AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN, (values.size() == 1 ? values.get(0) : values.toString()));
                        LOGGER.debug("Added custom Authz Header Propagated: {}", AbstractMicroTxInterceptor.ORACLE_TMM_AUTHZ_TOKEN);
                    } else if (!request.headers().containsKey(header)) {
                        requestBuilder.headers(headers -> {
                            if (!headers.containsKey(header)) {
                                headers.add(header, (values.size() == 1 ? values.get(0) : values.toString()));
                            }
                        });
                        LOGGER.debug("Authz Header Propagated: {}", header);
                    }
                }
            }

    }

    /**
     * The token is copied only when the original request lacks it; the builder's contents are not
     * checked. A non-null request is required whenever the map holds the token.
     */
    public void propagateMicroTxTransactionTokenHeader(ClientRequest request, ClientRequest.Builder requestBuilder, Map<String, List<String>> transactionRequestHeaders) {
        if (requestBuilder != null && transactionRequestHeaders != null) {
            String header = AbstractMicroTxInterceptor.HEADER_TRANSACTION_TOKEN;
            if (transactionRequestHeaders.containsKey(header)) {
                List<String> values = transactionRequestHeaders.get(header);
                if (!request.headers().containsKey(header)) {
                    requestBuilder.header(header, (values.size() == 1 ? values.get(0) : values.toString()));
                    LOGGER.debug("Transaction Promotion Use Case ," +
                            "Oracle Transaction token Header Propagated: {}", header);
                }
            }
        }
    }

    /**
     * The check reads the outgoing headers. A token already placed there, for example by
     * propagateAuthzHeaders (whose list includes this header), is not added twice.
     */
    public void propagateMicroTxTransactionTokenHeader(HttpRequest request, Map<String, List<String>> transactionRequestHeaders) {
        if (request != null && transactionRequestHeaders != null) {
            String header = AbstractMicroTxInterceptor.HEADER_TRANSACTION_TOKEN;
            if (transactionRequestHeaders.containsKey(header)) {
                List<String> values = transactionRequestHeaders.get(header);
                if (!request.getHeaders().containsKey(header)) {
                    request.getHeaders().add(header, (values.size() == 1 ? values.get(0) : values.toString()));
                    LOGGER.debug("Transaction Promotion Use Case ," +
                            "Oracle Transaction token Header Propagated: {}", header);
                }
            }
        }
    }

    /**
     * Follows the same rule as the HttpRequest overload, using RequestTemplate.headers() for the
     * presence check.
     */
    public void propagateMicroTxTransactionTokenHeader(RequestTemplate request, Map<String, List<String>> transactionRequestHeaders) {
        if (request != null && transactionRequestHeaders != null) {
            String header = AbstractMicroTxInterceptor.HEADER_TRANSACTION_TOKEN;
            if (transactionRequestHeaders.containsKey(header)) {
                List<String> values = transactionRequestHeaders.get(header);
                if (!request.headers().containsKey(header)) {
                    request.header(header, (values.size() == 1 ? values.get(0) : values.toString()));
                    LOGGER.debug("Transaction Promotion Use Case ," +
                            "Oracle Transaction token Header Propagated: {}", header);
                }
            }
        }
    }
}
