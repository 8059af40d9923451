/*
 * Holds the header names shared by the request interceptors and helpers that format those headers.
 * getSanitizedHeaders strips every authorization-style header from a header map so it can be
 * logged. buildLinkHeader and buildTccParticipantsAsLinkHeader build a comma-separated Link header
 * value from a transaction's participants and its transaction URL. Subclasses supply
 * getRequestHeaders for reading the inbound request.
 */
package com.oracle.microtx.common;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.tmm.tcc.TccCoordintorClient;

public abstract class AbstractMicroTxInterceptor {
    public static final String AUTHORIZATION_HEADER = "authorization";
    public static final String ORACLE_TMM_AUTHZ_TOKEN = "oracle-tmm-authz-token";
    public static final String ORACLE_TMM_CUSTOM_AUTHZ_TOKEN = "oracle-tmm-custom-authz-token";
    public static final String HEADER_TRANSACTION_TOKEN = "oracle-tmm-tx-token";
    public static final String HEADER_TRANSACTION_START_TIME = "oracle-tmm-req-start-time";
    /**
     * HeaderPropagation copies these names when they are present in the inbound map. The map
     * lookup is case-sensitive, so the map's keys must be in this same lower case.
     */
    public static final String[] TRACE_HEADERS = new String[]{"x-request-id", "x-ot-span-context", "x-datadog-trace-id", "x-datadog-parent-id", "x-datadog-sampling-priority", "traceparent", "tracestate", "x-cloud-trace-context", "grpc-trace-bin", "x-b3-traceid", "x-b3-spanid", "x-b3-parentspanid", "x-b3-sampled", "x-b3-flags", "end-user"};
    /**
     * Order matters to HeaderPropagation: authorization is handled before oracle-tmm-authz-token.
     * A token written for authorization therefore makes the later plain copy of
     * oracle-tmm-authz-token skip.
     */
    public static final String[] AUTHZ_HEADERS = new String[]{"oracle-tmm-tx-token", "authorization", "refresh-token", "oracle-tmm-authz-token"};

    public AbstractMicroTxInterceptor() {
    }

    /**
     * Maps each header name of the inbound request to all of its values.
     */
    public abstract Map<String, List<String>> getRequestHeaders(HttpServletRequest request);

    /**
     * Keys are lower-cased before the removal, so "Authorization" is stripped too. Two keys that
     * differ only in case make toMap throw IllegalStateException, and a null value throws. For
     * example, {Authorization=a, X-Request-Id=1} gives "{x-request-id=1}".
     */
    public static <K, V> String getSanitizedHeaders(Map<K, V> headers){
        if(headers==null || headers.isEmpty()){
            return "";
        }
        Map<String, String> sanitizedHeaders =
                headers.entrySet()
                        .stream()
                        .collect(Collectors.toMap(e->e.getKey().toString().toLowerCase(), e->e.getValue().toString()));
        Arrays.stream(AbstractMicroTxInterceptor.AUTHZ_HEADERS)
                .forEach(authzHeader -> sanitizedHeaders.remove(authzHeader));
        sanitizedHeaders.remove(AbstractMicroTxInterceptor.ORACLE_TMM_CUSTOM_AUTHZ_TOKEN);
        return sanitizedHeaders.toString();
    }

    /**
     * Null linkVal or rel leaves the builder unchanged, and a null prefix uses linkVal as is. For
     * example, prefix "/api", linkVal "/tx/1" and rel "r" append "</api/tx/1>; rel=r", preceded by
     * a comma when the builder already has text.
     */
    public static StringBuilder buildLinkHeader(StringBuilder linkHeaderBuilder, String uriPrefix, String linkVal, String rel) {
        if (linkVal==null || rel==null)
            return linkHeaderBuilder;
        String linkUri = uriPrefix==null?linkVal:String.format("%s%s",uriPrefix,linkVal);
        String linkUriVal = "<"+linkUri+">; rel="+rel;
        return linkHeaderBuilder.length()!=0?linkHeaderBuilder.append(',').append(linkUriVal):linkHeaderBuilder.append(linkUriVal);
    }

    /**
     * The transaction link goes last. It gets a comma only when at least one participant was
     * appended; with no participants it stands alone.
     */
    public  String buildTccParticipantsAsLinkHeader(TccCoordintorClient tccTransaction) {
        StringBuilder linkHeaderValue = new StringBuilder();
        tccTransaction.getTccParticipants().forEach(participant ->
            {
                MicroTxLinkHeaderVal link = new MicroTxLinkHeaderVal.Builder()
                        .baseUri(participant.getUri())
                        .rel("https://otmm.oracle.com/tcc-participant")
                        .param("timeLimit", String.valueOf(participant.getTimeLimit()))
                        .build();
                linkHeaderValue.append(",").append(link.toString());
            }
        );
        buildLinkHeader(linkHeaderValue,null, tccTransaction.getTransactionUrl(), "https://otmm.oracle.com/tcc-transaction");
        // Each participant entry starts with a comma, so the first character is dropped when it is one.
        return linkHeaderValue.length()>1 && linkHeaderValue.charAt(0)==','?linkHeaderValue.substring(1):linkHeaderValue.toString();
    }
}
