/*
 * Checks what outbound calls carry and what happens to the caller's XA branch around them. The
 * first test runs begin, a RestTemplate echo, a Feign echo and rollback through /xa-test/ut, then
 * compares the headers each echo saw with the trace and WebLogic switches. The second test puts a
 * mocked enlisted branch into the transaction store and calls the RestTemplate interceptor and the
 * Feign request and response interceptors directly. It uses Mockito's InOrder to check that each
 * call suspends the branch before going out and resumes it after, also when the call fails.
 */
package com.oracle.microtx.e2e.xa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.interceptor.MicroTxXaClientInterceptor;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import feign.InvocationContext;
import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.Response;
import feign.ResponseInterceptor;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.InOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Issue job 4: what the MicroTxXaRestTemplate and the Feign interceptors send, and the branches around a call. */
class XaPropagationTest extends XaTestBase {

    /**
     * feignContext() on the application holds the Feign request and response interceptors used
     * below.
     */
    @Autowired MicroTxXaClientInterceptor restInterceptor;
    @Autowired XaTestApplication app;
    /**
     * The second test fills the store with a mock branch and clears it at the end.
     */
    @Autowired MicroTxXaTxnStoreService store;

    /** The initiator's request carries authorization and a trace header; both echoes show what reached the callee. */
    @ParameterizedTest
    @CsvSource({"true, false", "false, false", "false, true"})
    void callsCarryTheTransactionAuthorizationAndTraceHeaders(boolean trace, boolean weblogic) throws Exception {
        // The CSV rows cover trace on, both switches off, and WebLogic support on.
        MicroTxConfig.setPropagateTraceHeaders(trace);
        MicroTxConfig.setXaWeblogicTransactionSupport(weblogic);
        HttpHeaders inbound = new HttpHeaders();
        inbound.set("authorization", "Bearer xa-test");
        inbound.set("x-b3-traceid", "xa-trace");
        // Each step answers one "name=value" string, and out[0] is "begin=<gtrid>".
        String[] out = http.postForObject("/xa-test/ut?steps=begin,rest-echo,feign-echo,rollback&tag=t",
                new HttpEntity<>(inbound), String[].class);
        String gtrid = out[0].substring("begin=".length());
        String url = coordinatorUrl() + "/xa-transaction/" + gtrid;
        for (String echo : new String[] {out[1], out[2]}) {
            // Case-insensitive, so header names match whatever case the echo returned.
            Map<String, String> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Everything after the first "=" is a JSON object of the headers the callee received.
            seen.putAll(new ObjectMapper().readValue(echo.substring(echo.indexOf('=') + 1), new TypeReference<Map<String, String>>() {}));
            assertThat(seen).containsEntry("authorization", "Bearer xa-test");
            assertThat(seen.get("x-b3-traceid")).isEqualTo(trace ? "xa-trace" : null);
            // Without WebLogic support, the internal and external Link relations both point at the
            // transaction URL. With it, neither the Link nor the txn id header is sent.
            assertThat(seen.get("Link")).isEqualTo(weblogic ? null : "<" + url + ">; rel=https://otmm.oracle.com/xa-transaction/internal,<"
                    + url + ">; rel=https://otmm.oracle.com/xa-transaction/external");
            assertThat(seen.get("oracle-tmm-txn-id")).isEqualTo(weblogic ? null : gtrid);
        }
    }

    /** A caller's enlisted branch is suspended while a RestTemplate or Feign call is out, and resumed after, also after a failed call. */
    @Test
    void theCallersBranchIsSuspendedAroundTheCall() throws Exception {
        XAResource xaResource = mock(XAResource.class);
        XAConnection xaConnection = mock(XAConnection.class);
        when(xaConnection.getXAResource()).thenReturn(xaResource);
        when(xaConnection.getConnection()).thenReturn(mock(Connection.class));
        TrmXid xid = new TrmXid("xa-test-g", 0, "xa-test-b");
        InvocationContext feignCall = mock(InvocationContext.class);
        when(feignCall.response()).thenReturn(Response.builder().status(200).request(Request.create(Request.HttpMethod.GET,
                "http://localhost/x", Map.of(), null, StandardCharsets.UTF_8, null)).build());
        // The interceptors need a bound request, so a mock servlet request is bound here and reset
        // in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            store.setInternalURI(coordinatorUrl() + "/xa-transaction/xa-test-g");
            // Gives the interceptors an enlisted branch whose XAResource is the mock, so suspends
            // and resumes can be verified.
            store.setTrmXaContext("xa-test-mock", new TrmXaContext(xaConnection, xid, null, null));
            // InOrder on the resource proves that end(TMSUSPEND) comes before start(TMRESUME) for
            // each call.
            InOrder order = inOrder(xaResource);
            restInterceptor.intercept(new MockClientHttpRequest(HttpMethod.GET, URI.create("http://localhost/x")), new byte[0],
                    (request, body) -> {
                        try {
                            // Checked inside the execution, so the branch must already be
                            // suspended when the request goes out. XAException is wrapped because
                            // the lambda may throw only IOException.
                            order.verify(xaResource).end(xid, XAResource.TMSUSPEND);
                        } catch (XAException e) {
                            throw new IOException(e);
                        }
                        assertThat(request.getHeaders().getFirst("oracle-tmm-txn-id")).isEqualTo("xa-test-g");
                        return new MockClientHttpResponse(new byte[0], HttpStatus.OK);
                    });
            // Resumed once the intercepted call has returned.
            order.verify(xaResource).start(xid, XAResource.TMRESUME);
            // a call that fails on the way out resumes the branch all the same
            assertThatThrownBy(() -> restInterceptor.intercept(new MockClientHttpRequest(HttpMethod.GET, URI.create("http://localhost/x")),
                    new byte[0], (request, body) -> {
                        throw new IOException("refused");
                    })).isInstanceOf(IOException.class);
            // The failing call was also suspended first, and it was resumed after the IOException.
            order.verify(xaResource).end(xid, XAResource.TMSUSPEND);
            order.verify(xaResource).start(xid, XAResource.TMRESUME);
            RequestTemplate template = new RequestTemplate();
            // For Feign, the request interceptor suspends the branch and adds the txn id. The
            // response interceptor resumes it.
            app.feignContext().getBean(RequestInterceptor.class).apply(template);
            order.verify(xaResource).end(xid, XAResource.TMSUSPEND);
            assertThat(template.headers().get("oracle-tmm-txn-id")).containsExactly("xa-test-g");
            app.feignContext().getBean(ResponseInterceptor.class).intercept(feignCall, null);
            order.verify(xaResource).start(xid, XAResource.TMRESUME);
            // Nothing else touched the resource, such as a second suspend.
            order.verifyNoMoreInteractions();
        } finally {
            // Cleared in finally, so the mock branch and request cannot carry into other tests.
            store.clear();
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
