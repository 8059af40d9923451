/*
 * Enlists a resource manager, identified by its rmid, in the current global transaction and starts
 * its XA branch. enlist finds an XAConnection in one of several ways and, for JMS, opens an XA
 * topic session on the same data source. It then asks the coordinator to enlist the resource and
 * passes the response to afterEnlist. afterEnlist builds the xid from the gtrid and the first
 * returned bqual, registers the XA context in the shared transaction store, sets the branch
 * timeout and picks the start flag from the coordinator's HTTP status. The store holds the
 * enlisted xid and context per rmid for the later commit or rollback.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.exception.MicroTxException;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicConnectionFactory;
import jakarta.jms.XATopicSession;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.transaction.SystemException;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.jakarta.jms.AQjmsFactory;
import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.CoordinatorPayloadBuilder;
import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.exceptions.ExceptionUtils;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MicroTxResourceManagerClient implements ResourceManagerClient {
    @Autowired MicroTxXaTxnStoreService microTxXaTxnStoreService;
    @Autowired MicroTxCoordinatorClient microTxCoordinatorClient;
    @Autowired MicroTxClientMain microTxClientMain;
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Returns the xid of the started branch. Every exception raised in the steps below is logged
     * and rethrown as TrmEnlistmentException, so callers handle a single exception type. An
     * XAException message also carries its XA error code.
     */
    @Override
    public TrmXid enlist(final String rmid, boolean isJms) {
        TrmXid xid = null;
        try {
            XAConnection xaConnection = null;
            EntityManager entityManager = null;
            XATopicConnection xaTopicConnection = null;
            XATopicSession xaTopicSession = null;
            // The request id is read from the store before any connection is opened and is passed
            // to both the coordinator enlist and the XA context.
            String requestId = microTxXaTxnStoreService.getRequestId();
            TrmXAResource trmXAResource = TrmXAResourceManager.getXaTrmResource(rmid);
            XADataSource xaDataSource = null;
            // With an entity manager factory, the connection comes from the first source that
            // applies, in this order: a Hibernate datasource property, a connection already bound
            // to this thread for the rmid, or the resource's own XA data source. If none applies,
            // xaConnection stays null and enlistment goes on with it.
            if(trmXAResource.getEntityManagerFactory()!=null) {
                EntityManagerFactory emf = trmXAResource.getEntityManagerFactory();
                entityManager = emf.createEntityManager();
                if(entityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource")!=null) {
                    xaDataSource = (XADataSource) entityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
                    xaConnection = xaDataSource.getXAConnection();
                    // Binds the new connection to this thread under the rmid, so later lookups on
                    // the thread for this rmid return this same connection.
                    ThreadLocalXAConnection.set(rmid, xaConnection);
                    LOGGER.info("Connection Enlistment xaConnection: {}", xaConnection);
                } else {
                    // This path opens no data source, so xaDataSource stays null here unless the
                    // resource's own XA data source is used below.
                    xaConnection = ThreadLocalXAConnection.get(rmid);
                    if(xaConnection!=null) {
                        LOGGER.info("Connection Enlistment xaConnection set by eclipselink connector: {}", xaConnection);
                    } else {
                        if(trmXAResource.getXaDS()!=null) {
                            xaDataSource = trmXAResource.getXaDS();
                            xaConnection = xaDataSource.getXAConnection();
                            ThreadLocalXAConnection.set(rmid, xaConnection);
                            LOGGER.info("xaConnection: " + xaConnection);
                        }
                    }
                }
            } else {
                // Without an entity manager factory the registry's data source for the rmid
                // supplies a fresh connection, and that connection is not bound to the thread.
                xaDataSource = TrmXAResourceManager.getXaDS(rmid);
                xaConnection = xaDataSource.getXAConnection();
            }
            if(isJms) {
                // The JMS connection factory is built from the same xaDataSource chosen above, so
                // the topic session works against the same data source as the SQL connection.
                XATopicConnectionFactory tcf = AQjmsFactory.getXATopicConnectionFactory(xaDataSource);
                xaTopicConnection = tcf.createXATopicConnection();
                xaTopicConnection.start();
                xaTopicSession = xaTopicConnection.createXATopicSession();
            }
            // The internal URI is used when the host cache reports it reachable, and the external
            // URI otherwise. The same URL is sent to the coordinator and parsed for the gtrid.
            String transactionUrl = TmsHostCache.checkTmsHostReachable(microTxXaTxnStoreService.getInternalURI()) ? microTxXaTxnStoreService.getInternalURI() : microTxXaTxnStoreService.getExternalURI();
            CoordinatorEnlistResponse enlistResponse = microTxCoordinatorClient.enlist(rmid, requestId, transactionUrl, CoordinatorPayloadBuilder.getRmInstanceName(rmid, xaConnection));
            // The gtrid is the last path segment, for example ".../transactions/abc" gives "abc".
            // A URL with no slash gives the whole string, because lastIndexOf returns -1.
            String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf('/')+1);
            xid = afterEnlist(rmid, gtrid, enlistResponse, xaConnection, requestId, entityManager, xaTopicConnection, xaTopicSession);
            // afterEnlist has already stored this xid for the rmid, so this call writes the same
            // value again.
            microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
            LOGGER.debug("{} : Enlisted", rmid);
        } catch (XAException e) {
            String errMsg = "XaConnection Error with XAException: message " + Optional.ofNullable(e.getMessage()).orElse("") + " " + Optional.ofNullable(e.getCause()).map(Throwable::getMessage).orElse("")   + " , Error " +  XAConstants.XAErrorCode.getErrorMessage(e.errorCode) + ", Error Code " + e.errorCode;
            LOGGER.error(errMsg);
            throw new TrmEnlistmentException(errMsg);
        } catch (Exception e ) {
            String errMsg = "Connection enlistment failed with Exception: "+ ExceptionUtils.getExceptionMetadata(e);
            LOGGER.error(errMsg);
            throw new TrmEnlistmentException(errMsg);
        }
        return xid;
    }
    /**
     * Turns the coordinator's enlist response into an xid and a started XA branch. The xid is
     * stored before the context is added, and the branch is started before the entity manager's
     * transaction begins.
     */
    @Override
    public TrmXid afterEnlist(final String rmid, String gtrid, CoordinatorEnlistResponse enlistResponse, XAConnection xaConnection, String requestId, EntityManager entityManager, XATopicConnection xaTopicConnection, XATopicSession xaTopicSession) throws XAException, SystemException, Exception {
        List<TcsEnlistedResponsePayload.Branch> branchList = enlistResponse.getTcsEnlistedResponsePayload().branches;
        // An empty branch list is refused. When the list holds several branches, only the first
        // bqual is used.
        if( branchList.size() == 0) {
            throw new MicroTxException("The tcs enlist Response , branches parameter is having no Values");
        }
        String bqual = branchList.get(0).bqual;
        // The format id is always 0, and the gtrid comes from the caller, not from the response.
        TrmXid xid = new TrmXid(gtrid, 0, bqual);
        microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
        TrmXaContext ctx = TrmXAResourceManager.addXaContext(rmid, xid, xaConnection, requestId, entityManager, xaTopicConnection, xaTopicSession);
        microTxXaTxnStoreService.setTrmXaContext(rmid, ctx);
        int timeout = enlistResponse.getTcsEnlistedResponsePayload().getTimeout();
        // The coordinator gives the timeout in milliseconds, and the conversion truncates: 90500
        // ms becomes 90 s, and anything under 1000 ms becomes 0. The log shows whether the
        // resource accepted it and the value it now reports.
        LOGGER.info(ctx.xaRes.setTransactionTimeout((int) TimeUnit.MILLISECONDS.toSeconds(timeout)) == false?"failed to set timeout value {}s":"timeout value {}s set successfully", ctx.xaRes.getTransactionTimeout());
        // No branch is started when the store's local (promotable) transaction is owned by this
        // same rmid. Otherwise exactly one start flag is chosen from the status code and the
        // resource type.
        if(!(microTxXaTxnStoreService.isLocalTransactionPresent() && microTxXaTxnStoreService.getLocalTransactionRmid().equals(rmid))) {
            // 201 Created means a new branch, so it is started with TMNOFLAGS.
            if (enlistResponse.getHttpStatusCode() == HttpStatus.CREATED.value()) {
                ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
                LOGGER.trace("rmid {} , XaResource start(TMNOFLAGS) with xid {}", rmid, xid);
            } else if (TrmXAResourceManager.getXaTrmResource(rmid).trmXAResourceType == TrmXAResourceType.PostgreSQL) {
                // PostgreSQL has no TMRESUME: a known branch is joined on its shared connection.
                ctx.xaRes.start(xid, XAResource.TMJOIN);
                LOGGER.trace("rmid {} , XaResource start(TMJOIN) with xid {}", rmid, xid);
            } else if (enlistResponse.getHttpStatusCode() == HttpStatus.OK.value()) {
                // TMRESUME continues an existing branch.
                ctx.xaRes.start(xid, XAResource.TMRESUME);
                LOGGER.trace("rmid {} , XaResource start(TMRESUME) with xid {}", rmid, xid);
            } else {
                // Any status other than 201 or 200 on a resource that is not PostgreSQL starts a
                // new branch, as 201 does.
                ctx.xaRes.start(xid, XAResource.TMNOFLAGS);
                LOGGER.trace("rmid {} , XaResource start(TMNOFLAGS) with xid {}", rmid, xid);
            }
        }
        // The entity manager's own transaction begins only after the XA start, so its work runs
        // inside the branch.
        if (ctx.entityManager != null) {
            ctx.entityManager.getTransaction().begin();
            LOGGER.trace("rmid {} , entity manager begin with xid {}", rmid, xid);
        }
        LOGGER.info("XID: {}", xid);
        return xid;
    }
}
