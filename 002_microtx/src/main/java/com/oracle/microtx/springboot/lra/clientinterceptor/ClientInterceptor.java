/*
 * Adds LRA context to outgoing RestTemplate-style requests before they run. It fills in the
 * Long-Running-Action id, then the saga id, then the stored propagated headers. The id and headers
 * come from MicroTxLRAContext and the saga id from MDCThreadLocal. Each header is added only if
 * the request does not already carry it, so explicitly set headers win.
 */
package com.oracle.microtx.springboot.lra.clientinterceptor;

import com.oracle.microtx.lra.context.MDCThreadLocal;
import com.oracle.microtx.lra.participant.PropagatedHeaders;
import com.oracle.microtx.springboot.lra.context.MicroTxLRAContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class ClientInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientInterceptor.class);


    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Only the first stored id is used, and only when the caller has not set the header
        // itself.
        if (!request.getHeaders().containsKey("Long-Running-Action")) {
            HashMap<String, List<String>> lraContextLocal = MicroTxLRAContext.get("Long-Running-Action");
            if (lraContextLocal != null) {
                Optional<String> lraId = lraContextLocal.get("Long-Running-Action").stream().findFirst();
                lraId.ifPresent(s -> request.getHeaders().add("Long-Running-Action", s));
            }
        }

        // A blank saga id is not sent.
        if (!MDCThreadLocal.getSagaId().isBlank() && !request.getHeaders().containsKey("Long-Running-Action-Sagaid")){
            request.getHeaders().add("Long-Running-Action-Sagaid", MDCThreadLocal.getSagaId());
        }

        HashMap<String, List<String>> propagateHeaders = MicroTxLRAContext.get(PropagatedHeaders.class.getName());
        if (propagateHeaders != null) {
            // Propagated headers run last, so any Long-Running-Action or saga id header already
            // added by the steps above is not replaced by a stored value.
            propagateHeaders.forEach((key, value) -> {
                if (!request.getHeaders().containsKey(key)) {
                    request.getHeaders().put(key, value);
                }
            });
        }

        ClientHttpResponse response = execution.execute(request, body);
        LOGGER.trace("filter execution response status :{}",response.getStatusCode());
        return response;
    }
}
