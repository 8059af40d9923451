/*
 * Holds the header helpers shared by the server interceptor and the client filters. logRequest
 * captures all incoming servlet headers into thread-local storage, and the propagate methods later
 * read that map back to copy trace and authorization headers onto outgoing RestTemplate, WebClient
 * or Feign requests. getParticipantLinks parses a callee's Link header values into participant
 * URIs and time limits.
 */
package com.oracle.microtx.tcc.filters;

import com.oracle.microtx.common.AbstractMicroTxInterceptor;
import com.oracle.microtx.common.HeaderPropagation;
import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.tcc.pojo.TccParticipantLinks;
import com.oracle.microtx.tcc.storage.MicroTxTccThreadLocalStorageService;

import feign.RequestTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientRequest;

@Service
public class MicroTxTccInterceptorService extends AbstractMicroTxInterceptor {

    @Autowired
    MicroTxTccThreadLocalStorageService   microTxThreadlocalService;

    @Autowired
    HeaderPropagation headerPropagation;

    private final static Logger           LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Maps each header name to all its values, so a header sent twice, such as two Accept lines,
     * becomes one key with a two-element list.
     */
    public Map<String, List<String>> getRequestHeaders(HttpServletRequest request) {
        return Collections
                .list(request.getHeaderNames()).stream()
                .collect(Collectors.toMap(Function.identity(),
                        h -> Collections.list(request.getHeaders(h))));
    }

    /**
     * This method stores all the incoming request headers in thread local storage
     * 
     * @param request
     */
    public void logRequest(HttpServletRequest request) {
        Map<String, List<String>> headersMap = getRequestHeaders(request);
        microTxThreadlocalService.setRequestHeaders(headersMap);
    }

    /**
     * This method is used to extract the Tcc participant link header from the response
     * 
     */
    public List<TccParticipantLinks> getParticipantLinks(List<String> linkheaders) {
        // A null list is an error, while an empty list simply yields no links; the RestTemplate
        // and Feign callers turn a missing header into an empty list first.
        if (linkheaders == null) {
            throw new MicroTxException("No LinkHeader Present");
        }

        List<TccParticipantLinks> tccParticipantLinks = new ArrayList<>();
        for (String linkString : linkheaders) {
            // One header value may hold several comma-separated links; each is examined alone, and
            // those without the tcc-participant relation are ignored.
            String[] links = linkString.split(",");

            for (String participantLinks : links) {
                if (participantLinks.contains("https://otmm.oracle.com/tcc-participant")) {
                    // Splitting on ';' separates the bracketed URI from its parameters, such as
                    // rel and timeLimit.
                    String[] linkParts = participantLinks.split(";");

                    TccParticipantLinks participant = new TccParticipantLinks();
                    try {
                        // The first part is the URI in angle brackets, which are stripped with
                        // any spaces around them. Example: the parts " <p>" and timeLimit="30"
                        // give URI p and time limit 30.
                        String uriPart = linkParts[0].trim();
                        URI uri = new URI(uriPart.substring(1, uriPart.length() - 1));
                        // Defaults to 0 when no timeLimit parameter is present; if the parameter
                        // appears more than once, the last value wins.
                        Long timeLimit = 0L;
                        for (int i = 1; i < linkParts.length; i++) {
                            if (linkParts[i].contains("timeLimit=")) {
                                // The value follows "timeLimit=", quoted or not.
                                String numericValue = linkParts[i].substring(linkParts[i].indexOf("timeLimit=") + "timeLimit=".length())
                                        .replace("\"", "").trim();
                                timeLimit = Long.parseLong(numericValue);
                            }
                        }
                        participant.setParticipantUri(uri);
                        participant.setTimelimit(timeLimit);
                        tccParticipantLinks.add(participant);
                    } catch (Exception e) {
                        // A malformed entry, such as an invalid URI or a non-numeric time limit,
                        // is logged and skipped, while the remaining entries are still collected.
                        LOGGER.error("Unable to parse the link Headers");
                    }
                }
            }
        }

        // Example: a value holding two participant links, <a> with timeLimit="30" and <b> with no
        // timeLimit, returns a with limit 30 and then b with limit 0.
        return tccParticipantLinks;
    }
    
    /**
     * Each propagate overload copies from the headers saved by logRequest and does nothing when
     * its request argument is null.
     */
    public void propagateTraceHeaders(HttpRequest request) {
        if(request != null) {
            headerPropagation.propagateTraceHeaders(request, microTxThreadlocalService.getRequestHeaders());
        }
    }

    public void propagateAuthzHeaders(HttpRequest request) {
        if(request != null) {
            headerPropagation.propagateAuthzHeaders(request, microTxThreadlocalService.getRequestHeaders());
        }
    }

    /**
     * For WebClient the headers go onto the builder, so only the builder is checked for null; the
     * original request is passed along as well.
     */
    public void propagateTraceHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
        if (requestBuilder != null) {
            headerPropagation.propagateTraceHeaders(request, requestBuilder, microTxThreadlocalService.getRequestHeaders());
        }
    }

    public void propagateAuthzHeaders(ClientRequest request, ClientRequest.Builder requestBuilder) {
        if (requestBuilder != null) {
            headerPropagation.propagateAuthzHeaders(request, requestBuilder, microTxThreadlocalService.getRequestHeaders());
        }
    }

    public void propagateTraceHeaders(RequestTemplate request) {
        if (request != null) {
            headerPropagation.propagateTraceHeaders(request, microTxThreadlocalService.getRequestHeaders());
        }
    }

    public void propagateAuthzHeaders(RequestTemplate request) {
        if (request != null) {
            headerPropagation.propagateAuthzHeaders(request, microTxThreadlocalService.getRequestHeaders());
        }
    }
}
