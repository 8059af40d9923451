/*
 * Serves a test web application that acts as both participant and initiator of XA transactions
 * over HTTP. On startup it registers one PostgreSQL XA data source under two resource manager ids,
 * and the second registration also carries a data source name. The participant endpoints do three
 * things: insert a tagged row through a connection fetched from the Spring context by bean name,
 * report the current xid, or echo request headers. The initiator endpoints run a comma-separated
 * script of UserTransaction steps, end a transaction rebuilt from its URLs, or nest @Transactional
 * scopes through XaTestScopes. Initiator calls reach the participant through the XA RestTemplate
 * or a Feign client, aimed at the request's participant parameter or back at this application
 * itself.
 */
package com.oracle.microtx.e2e.xa;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.e2e.CoordinatorTestBase;
import com.oracle.microtx.springboot.interceptor.MicroTxXaFeignInterceptorConfig;
import com.oracle.microtx.store.MicroTxContextUtil;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;
import com.oracle.microtx.xa.synchronization.TrmRegisterSynchronization;

import feign.Feign;
import feign.RequestInterceptor;
import feign.RequestLine;
import feign.ResponseInterceptor;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.DataSourceInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * What a user application of the XA library holds: PostgreSQL registered under two rmids, a participant
 * that writes through the connections the library hands out, and an initiator that drives a
 * UserTransaction, @Transactional scopes, RestTemplate and Feign calls. Every path is under /xa-test.
 */
@RestController
@RequestMapping("/xa-test")
public class XaTestApplication {

    /**
     * XaTestBase sets RM1 as the default rmid before each test; RM2 is registered separately, with
     * DS2 as its data source name.
     */
    public static final String RM1 = "xa-test-rm1";
    public static final String RM2 = "xa-test-rm2";
    public static final String DS2 = "xa-test-ds2";

    /**
     * Besides injection, the context hands out connection beans by name in insert and is the
     * parent of the Feign context.
     */
    @Autowired ApplicationContext context;
    @Autowired MicroTxUserTransactionService ut;
    @Autowired MicroTxXaTxnStoreService store;
    @Autowired MicroTxContextUtil contextUtil;
    @Autowired TrmRegisterSynchronization synchronization;
    @Autowired XaTestScopes scopes;
    /**
     * Every initiator HTTP call except feign-echo goes through this template, so it passes through
     * the interceptors the library puts on it.
     */
    @Autowired @Qualifier("MicroTxXaRestTemplate") RestTemplate rest;
    /**
     * Built on the first feign-echo and then reused for the life of this bean; feignContext() is
     * synchronized so that concurrent requests build it once.
     */
    private AnnotationConfigApplicationContext feignContext;

    /**
     * Feign target whose single request line hits the headers endpoint on base(), so the answer
     * shows the headers the Feign interceptor sent.
     */
    interface Echo {
        @RequestLine("GET /xa-test/headers")
        String headers();
    }

    /** The Feign client's own context, holding the interceptor config it names, as a Feign client gets it. */
    synchronized AnnotationConfigApplicationContext feignContext() {
        if (feignContext == null) {
            feignContext = new AnnotationConfigApplicationContext();
            // With this parent, beans from the interceptor config can resolve beans from the
            // application context; register must come before refresh, and refresh before any
            // getBean.
            feignContext.setParent(context);
            feignContext.register(MicroTxXaFeignInterceptorConfig.class);
            feignContext.refresh();
        }
        return feignContext;
    }

    /** Registers both rmids again whenever a context starts; registering is a map put, so it repeats safely. */
    @PostConstruct
    void registerDataSources() {
        // The first rmid is registered with its id alone.
        MicroTxConfig.initXaDataSource(CoordinatorTestBase.postgresXaDataSource(), RM1);
        // The second registration goes through DataSourceInfo so that it can carry the name DS2
        // alongside RM2.
        DataSourceInfo second = new DataSourceInfo(RM2);
        second.setDataSourceName(DS2);
        MicroTxConfig.initXaDataSource(CoordinatorTestBase.postgresXaDataSource(), second);
    }

    // ------------------------------------------------------------ participant

    /** Inserts a row through microTxSqlConnection (or microTxXAConnection when xa); ds names the data source. */
    @PostMapping("/rows")
    public String insert(@RequestParam String tag, @RequestParam(required = false) String ds,
            @RequestParam(defaultValue = "false") boolean xa) throws Exception {
        // With xa the bean is an XAConnection, and a plain Connection is taken from it on the next
        // lines; otherwise the bean is already a Connection.
        String bean = xa ? "microTxXAConnection" : "microTxSqlConnection";
        // A null ds fetches the bean with no arguments; otherwise ds is passed as the bean's
        // explicit constructor argument. Through call(), ds arrives as "default" when no data
        // source was named.
        Object handed = ds == null ? context.getBean(bean) : context.getBean(bean, ds);
        Connection connection = xa ? ((XAConnection) handed).getConnection() : (Connection) handed;
        // Only the statement is closed; the connection is neither committed nor closed here, so
        // whether the row stays is decided by how the surrounding transaction ends.
        try (PreparedStatement insert = connection.prepareStatement("insert into xa_test_rows(tag) values (?)")) {
            insert.setString(1, tag);
            insert.executeUpdate();
        }
        return "inserted";
    }

    /** Enlists the default rmid, then answers its xid and the outcome of registering a synchronization. */
    @PostMapping("/sync")
    public String sync() {
        // The returned connection is discarded; the bean is fetched only for the enlistment, which
        // has to happen before the xid is read.
        context.getBean("microTxSqlConnection");
        String xid;
        try {
            // If the xid can't be had, the exception message takes its place, so the caller still
            // gets a line.
            xid = contextUtil.getXaTransactionXid().toString();
        } catch (RuntimeException e) {
            xid = e.getMessage();
        }
        try {
            // A failed registration is likewise reported as its message after the xid rather than
            // thrown.
            synchronization.register("/xa-test/after-completion");
            return xid + "; registered";
        } catch (Exception e) {
            return xid + "; " + e.getMessage();
        }
    }

    /**
     * toSingleValueMap keeps only the first value of a repeated header.
     */
    @GetMapping("/headers")
    public Map<String, String> headers(@RequestHeader HttpHeaders headers) {
        return headers.toSingleValueMap();
    }

    // ------------------------------------------------------------ initiator

    /**
     * Runs the comma-separated steps on the request's UserTransaction and answers one line per step:
     * begin, begin-enlist, prop, call[:ds], call-xa, own[:ds], suspend, resume, rollback-only, status,
     * commit, rollback, urls, sync, rest-echo, feign-echo.
     */
    @PostMapping("/ut")
    public List<String> userTransaction(@RequestParam String steps, @RequestParam String tag) {
        // Steps run in order on this request's thread. An exception from one step is recorded and
        // the loop goes on, so a trailing ",rollback" still runs after a refused step.
        List<String> out = new ArrayList<>();
        for (String step : steps.split(",")) {
            // The limit of 2 splits only at the first colon: "call:xa-test-ds2" gives step "call"
            // and ds "xa-test-ds2", while "status" gives one element, so ds is null.
            String[] s = step.split(":", 2);
            try {
                out.add(step + "=" + run(s[0], s.length > 1 ? s[1] : null, tag));
            } catch (Exception e) {
                // A failed step answers "step=SimpleName: message", the form the tests compare
                // against.
                out.add(step + "=" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * The answer is appended after "=" by string concatenation, so a null result prints as "null".
     */
    private Object run(String step, String ds, String tag) throws Exception {
        switch (step) {
            case "begin": ut.begin(); return ut.getTransactionID();
            case "begin-enlist": ut.begin(true); return ut.getTransactionID();
            case "prop": ut.setProperty("xa-test-prop", tag); return "set";
            case "call": return call(tag, ds, false);
            case "call-xa": return call(tag, ds, true);
            case "own": return insert(tag, ds, false);
            // Answers what the store holds for the thread right after suspend.
            case "suspend": ut.suspend(); return store.getUserTransaction();
            // Answers the resumed transaction's gtrid, or null when the store holds none.
            case "resume": ut.resume(); return store.getUserTransaction() == null ? null : store.getUserTransaction().gtrid;
            case "rollback-only": ut.setRollbackOnly(); return "marked";
            case "status": return ut.getStatus();
            case "commit": ut.commit(); return "committed";
            case "rollback": ut.rollback(); return "rolled back";
            case "urls": return ut.getTxnInternalUrl() + " " + ut.getTxnExternalUrl();
            // Posts to the participant's sync endpoint through the XA template, so that request
            // runs inside the current transaction.
            case "sync": return rest.postForObject(base() + "/xa-test/sync", null, String.class);
            case "rest-echo": return rest.getForObject(base() + "/xa-test/headers", String.class);
            // A new Feign client is built on each call, taking its request and response
            // interceptors from the Feign context.
            case "feign-echo": return Feign.builder().requestInterceptor(feignContext().getBean(RequestInterceptor.class))
                    .responseInterceptor(feignContext().getBean(ResponseInterceptor.class)).target(Echo.class, base()).headers();
            default: throw new IllegalArgumentException(step);
        }
    }

    /**
     * A null ds is sent as "default", so the participant always receives a ds parameter. The tag,
     * ds and xa values fill the URI variables in that order.
     */
    private String call(String tag, String ds, boolean xa) {
        return rest.postForObject(base() + "/xa-test/rows?tag={tag}&ds={ds}&xa={xa}", null, String.class,
                tag, ds == null ? "default" : ds, xa).toString();
    }

    /** Commits or rolls back, with a transaction built around URLs another request began. */
    @PostMapping("/built")
    public String built(@RequestParam String internal, @RequestParam String external, @RequestParam String op) throws Exception {
        // Only the two URLs are supplied, so this request ends a transaction that another request
        // began and never calls begin itself.
        MicroTxUserTransaction built = new MicroTxUserTransactionService.Builder(internal, external).build();
        if (op.equals("commit")) {
            built.commit();
        } else {
            built.rollback();
        }
        // Answers "<gtrid> <op>", which the tests match against the gtrid the begin step returned.
        return built.getTransactionID() + " " + op;
    }

    /** Runs one @Transactional case: each scope level calls the participant with the tag and its depth. */
    @PostMapping("/tx")
    public List<String> transactional(@RequestParam String scopes, @RequestParam String tag) {
        List<String> out = new ArrayList<>();
        // A one-element array lets the lambda increment the depth. The first scope level inserts
        // tag+"0", the next tag+"1", and so on.
        int[] depth = {0};
        try {
            // Each level logs "in <gtrid>" before calling the participant, and back logs "back
            // <gtrid>" once an inner level has returned. The outermost result, or the exception
            // line, comes after these.
            out.add(String.valueOf(this.scopes.run(scopes, () -> {
                out.add("in " + gtrid());
                return call(tag + depth[0]++, null, false);
            }, () -> out.add("back " + gtrid()))));
        } catch (Exception e) {
            out.add(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Logged after every scope has ended, to show whether a transaction is still associated.
        out.add("after " + gtrid());
        return out;
    }

    String gtrid() {
        // "none" stands for no user transaction in the store.
        return store.getUserTransaction() == null ? "none" : store.getUserTransaction().gtrid;
    }

    /** Where the participant runs: the request's `participant` parameter (another application), else this one. */
    private String base() {
        // The participant parameter is read from the current request's query, so base() only works
        // while a request is being served.
        String participant = ServletUriComponentsBuilder.fromCurrentRequest().build().getQueryParams().getFirst("participant");
        return participant != null ? participant : ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
    }

    /**
     * @Transactional scopes on microTxTransactionManager; "A/B" runs scope B inside A, "A!" fails A after its body,
     * "A?" catches the failure of its inner scope.
     */
    @Service
    public static class XaTestScopes {
        @Autowired @Lazy XaTestScopes self;

        /**
         * Example "REQUIRED?/MANDATORY!": slash is 9 and first is "REQUIRED?", so catches is true
         * and fail is false, and "MANDATORY!" runs recursively inside the REQUIRED scope.
         */
        public Object run(String scopes, Callable<Object> body, Runnable back) throws Exception {
            int slash = scopes.indexOf('/');
            String first = slash < 0 ? scopes : scopes.substring(0, slash);
            boolean fail = first.endsWith("!");
            boolean catches = first.endsWith("?");
            // Within one level the order is body first, then the inner levels, then back, then the
            // optional failure. A "!" level therefore throws only after its inner scopes have
            // finished.
            Callable<Object> scoped = () -> {
                Object result = body.call();
                if (slash >= 0) {
                    try {
                        result = self.run(scopes.substring(slash + 1), body, back);
                    } catch (Exception e) {
                        // Without "?", the inner failure leaves this level too, so this scope's
                        // transactional method sees the exception.
                        if (!catches) {
                            throw e;
                        }
                        result = "caught";
                    }
                    // back runs only when there is an inner level, after that level returned or
                    // its failure was caught.
                    back.run();
                }
                if (fail) {
                    throw new IllegalStateException("body failed");
                }
                return result;
            };
            // Only the last character is stripped, so each level carries at most one marker.
            switch (fail || catches ? first.substring(0, first.length() - 1) : first) {
                case "REQUIRED": return self.required(scoped);
                case "REQUIRES_NEW": return self.requiresNew(scoped);
                case "MANDATORY": return self.mandatory(scoped);
                case "NEVER": return self.never(scoped);
                case "NESTED": return self.nested(scoped);
                case "SUPPORTS": return self.supports(scoped);
                case "NOT_SUPPORTED": return self.notSupported(scoped);
                // An unknown scope name fails here, before any transactional method is entered.
                default: throw new IllegalArgumentException(first);
            }
        }

        /**
         * Each scope method only runs its body; the annotation alone selects the propagation on
         * microTxTransactionManager.
         */
        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.REQUIRED)
        public Object required(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.REQUIRES_NEW)
        public Object requiresNew(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.MANDATORY)
        public Object mandatory(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.NEVER)
        public Object never(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.NESTED)
        public Object nested(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.SUPPORTS)
        public Object supports(Callable<Object> body) throws Exception { return body.call(); }

        @Transactional(transactionManager = "microTxTransactionManager", propagation = Propagation.NOT_SUPPORTED)
        public Object notSupported(Callable<Object> body) throws Exception { return body.call(); }
    }
}
