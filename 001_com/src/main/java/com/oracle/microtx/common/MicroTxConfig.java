/*
 * Keeps process-wide settings in public static fields, read and written through static accessors,
 * and registers data sources and entity manager factories with TrmXAResourceManager. Each init
 * helper fills a DataSourceInfo with a resource manager id, often a database type, and the current
 * xaRacActive value before handing it over. Overloads without an rmid read resourceManagerId at
 * call time, so it and xaRacActive must be set before those calls. The fields are public, so code
 * can also change them without the setters.
 */
package com.oracle.microtx.common;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

public class MicroTxConfig {
    public static final String DEFAULT_RMID_STRING = "default";
    public static final String MDC_TXN_KEY = "microtx-txnId";
    public static final String HEADER_LINK_TEXT = "Link";
    /**
     * HeaderPropagation's authorization swap happens only when the outgoing request already
     * carries this header.
     */
    public static final String HEADER_ORACLE_TMM_TXN_ID_TEXT = "oracle-tmm-txn-id";

    private MicroTxConfig(){}
    /**
     * Serves as the id used by the overloads that take no rmid. It stays null until set.
     */
    public static String resourceManagerId;
    public static String coordinatorUrl;
    public static String participantCallBackUrl;
    public static long llrDeleteCommitRecordTimeInterval;
    //default false
    public static boolean xaPromotableActive=false;
    public static int transactionTimeout;

    /**
     * The field is a boxed Boolean that is null until set. Using the getter's result directly in a
     * condition before it is set throws NullPointerException on unboxing.
     */
    public static Boolean propagateTraceHeaders;

    /**
     * Defaults to the same constant that getXaDataSourceType returns for anything not recognized
     * as PostgreSQL.
     */
    public static TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    /**
     * Each init helper passes the value this field holds at that moment into the DataSourceInfo.
     * Reassigning the field later does not change what was already passed.
     */
    public static Boolean xaRacActive  = false;

    public static Boolean xaWeblogicTransactionSupport = false;

    public static int httpClientConnectionPoolSize;

    /**
     * These three are boxed and null until their setters run, so callers that unbox them need them
     * set first.
     */
    public static Boolean xaXaSupport;
    public static Boolean xaLLRSupport;
    public static Boolean xaLRCSupport;

    public static String wlsNamespace;

    public static String getResourceManagerId() {
        return resourceManagerId;
    }

    public static void setResourceManagerId(String resourceManagerId) {
        MicroTxConfig.resourceManagerId = resourceManagerId;
    }

    public static String getCoordinatorUrl() {
        return coordinatorUrl;
    }

    public static void setCoordinatorUrl(String coordinatorUrl) {
        MicroTxConfig.coordinatorUrl = coordinatorUrl;
    }

    public static String getParticipantCallBackUrl() {
        return participantCallBackUrl;
    }
    public static void setParticipantCallBackUrl(String participantCallBackUrl) {
        MicroTxConfig.participantCallBackUrl = participantCallBackUrl;
    }

    public static int getHttpClientConnectionPoolSize() {
        return httpClientConnectionPoolSize;
    }

    public static void setHttpClientConnectionPoolSize(int httpClientConnectionPoolSize) {
        MicroTxConfig.httpClientConnectionPoolSize = httpClientConnectionPoolSize;
    }

    public static String getWlsNamespace() {
        return wlsNamespace;
    }

    public static void setWlsNamespace(String wlsNamespace) {
        MicroTxConfig.wlsNamespace = wlsNamespace;
    }

    public static long getLlrDeleteCommitRecordTimeInterval() {
        return llrDeleteCommitRecordTimeInterval;
    }

    public static void setLlrDeleteCommitRecordTimeInterval(long llrCommitRecordTimeInterval) {
        MicroTxConfig.llrDeleteCommitRecordTimeInterval = llrCommitRecordTimeInterval;
    }

    public static boolean isXaPromotableActive() {
        return xaPromotableActive;
    }

    public static void setXaPromotableActive(boolean xaPromotableActive) {
        MicroTxConfig.xaPromotableActive = xaPromotableActive;
    }

    /**
     * Reads the field written by setTransactionTimeout; the getter and setter names differ.
     */
    public static int getXaTransactionTimeout() {
        return transactionTimeout;
    }

    public static void setTransactionTimeout(int transactionTimeout) {
        MicroTxConfig.transactionTimeout = transactionTimeout;
    }


    public static Boolean isPropagateTraceHeadersActive() {
        return propagateTraceHeaders;
    }

    public static void setPropagateTraceHeaders(Boolean propagateTraceHeaders) {
        MicroTxConfig.propagateTraceHeaders = propagateTraceHeaders;
    }

    public static TrmXAResourceType getTrmXAResourceType() {
        return trmXAResourceType;
    }

    public static void setTrmXAResourceType(TrmXAResourceType trmXAResourceType) {
        MicroTxConfig.trmXAResourceType = trmXAResourceType;
    }

    public static Boolean isXaRacActive() {
        return xaRacActive;
    }

    public static void setXaRacActive(Boolean xaRacActive) {
        MicroTxConfig.xaRacActive = xaRacActive;
    }

    public static Boolean getXaWeblogicTransactionSupport() {
        return xaWeblogicTransactionSupport;
    }

    public static void setXaWeblogicTransactionSupport(Boolean xaWeblogicTransactionSupport) {
        MicroTxConfig.xaWeblogicTransactionSupport = xaWeblogicTransactionSupport;
    }

    public static Boolean isXaXaSupport() {
        return xaXaSupport;
    }

    public static void setXaXaSupport(Boolean xaXaSupport) {
        MicroTxConfig.xaXaSupport = xaXaSupport;
    }

    public static Boolean isXaLLRSupport() {
        return xaLLRSupport;
    }

    public static void setXaLLRSupport(Boolean xaLLRSupport) {
        MicroTxConfig.xaLLRSupport = xaLLRSupport;
    }

    public static Boolean isXaLRCSupport() {
        return xaLRCSupport;
    }

    public static void setXaLRCSupport(Boolean xaLRCSupport) {
        MicroTxConfig.xaLRCSupport = xaLRCSupport;
    }

    public static XADataSource getXaDataSource(String rmid) {
        return TrmXAResourceManager.getXaDS(rmid);
    }

    /**
     * Looks up with the current resourceManagerId, so this returns whatever is registered under
     * null if the id was never set.
     */
    public static XADataSource getXaDataSource() {
        return TrmXAResourceManager.getXaDS(resourceManagerId);
    }

    /**
     * A class name containing "PGXADataSource" matches, which includes any class with that text in
     * its name. A PoolXADataSourceImpl also matches when its connection factory class name equals
     * the PostgreSQL XA class, ignoring case. Anything else gets the other constant. A null data
     * source, or a pool with a null factory class name, throws NullPointerException.
     */
    public static TrmXAResourceType getXaDataSourceType(final XADataSource xaDataSource ){
        if (xaDataSource.getClass().getName().contains("PGXADataSource") ||
                (xaDataSource instanceof PoolXADataSourceImpl &&
                        ((PoolXADataSourceImpl) xaDataSource).getConnectionFactoryClassName().equalsIgnoreCase("org.postgresql.xa.PGXADataSource"))) {
            return TrmXAResourceType.PostgreSQL;
        } else {
            return TrmXAResourceType.Oracle;
        }
    }

    /**
     * Builds a fresh DataSourceInfo for the given rmid, detecting the database type from the data
     * source itself.
     */
    public static void initXaDataSource(XADataSource xaDataSource, String rmid){
        final DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDatabaseType(MicroTxConfig.getXaDataSourceType(xaDataSource));
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(xaDataSource,dataSourceInfo);
    }

    public static void initXaDataSource(XADataSource xaDataSource){
        final DataSourceInfo dataSourceInfo = new DataSourceInfo(resourceManagerId);
        dataSourceInfo.setDatabaseType(MicroTxConfig.getXaDataSourceType(xaDataSource));
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(xaDataSource,dataSourceInfo);
    }
    
    
    /**
     * Changes the caller's DataSourceInfo in place, overwriting any database type and RAC flag it
     * already had before registering.
     */
    public static void initXaDataSource(XADataSource xaDataSource, DataSourceInfo dataSourceInfo) {
        dataSourceInfo.setDatabaseType(MicroTxConfig.getXaDataSourceType(xaDataSource));
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(xaDataSource,dataSourceInfo);
    }
    

    /**
     * No database type is set here, unlike the overload that takes a TrmXAResourceType.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String dataSourceName, String rmid) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(entityManagerFactory,dataSourceInfo);
    }
    
    /**
     * Passes the info unchanged; unlike the other overloads, it sets no RAC flag and no database
     * type.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, DataSourceInfo dataSourceInfo) {
        TrmXAResourceManager.init(entityManagerFactory,dataSourceInfo);
    }

    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory,String dataSourceName, String rmid, TrmXAResourceType resourceType) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        dataSourceInfo.setDatabaseType(resourceType);
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(entityManagerFactory,dataSourceInfo);
    }

    /**
     * Uses an empty data source name and the resourceManagerId current at call time.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        initEntityManagerFactory(entityManagerFactory,"",resourceManagerId);
    }
    /**
     * Sets no data source name, unlike the overloads that go through the three-argument form.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory,TrmXAResourceType resourceType) {
        final DataSourceInfo dataSourceInfo = new DataSourceInfo(resourceManagerId);
        dataSourceInfo.setDatabaseType(resourceType);
        dataSourceInfo.setRAC(MicroTxConfig.xaRacActive);
        TrmXAResourceManager.init(entityManagerFactory,dataSourceInfo);
    }
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory,String rmid) {
        initEntityManagerFactory(entityManagerFactory,"",rmid);
    }
}
