/*
 * Enlists a single non-XA data source as a last-resource branch (LLR or LRC) of a transaction that
 * a remote coordinator runs. registerNonXaDataSource stores the data source and its branch flags
 * in inherited static fields, so one registration serves every instance, and passes the source on
 * to MicroTxNonXADsConnection. enlistNonXA picks a coordinator URL, asks the coordinator to enlist
 * the branch and parses its reply. afterEnlist then builds the branch XID, records it in the
 * transaction store and starts local work under it.
 */
package com.oracle.microtx.springboot.nonXA;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;

import jakarta.transaction.SystemException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import oracle.tmm.common.TmsHostCache;
import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAException;
import oracle.tmm.jta.nonxa.NonXaResourceManager;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class MicroTxNonXAResourceManager extends NonXaResourceManager {

    @Autowired
    MicroTxXaTxnStoreService microTxXaTxnStoreService;

    @Autowired
    MicroTxNonXADsConnection microTxNonXADsConnection;

    @Autowired
    MicroTxNonXAInstance microTxNonXAInstance;

    @Autowired
    MicroTxCoordinatorClient microTxCoordinatorClient;

    /**
     * Seeds the branch flags from MicroTxConfig; because the flags are static, a later
     * registerNonXaDataSource call overwrites these values for every instance.
     */
    @Autowired
    MicroTxNonXAResourceManager() {
        this.llrBranch = MicroTxConfig.isXaLLRSupport();
        this.lrcBranch = MicroTxConfig.isXaLRCSupport();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * For an LLR branch, loads the LLR commit record from the data source before handing it to
     * MicroTxNonXADsConnection; an LRC branch keeps none. An SQLException from that load propagates
     * to the caller.
     */
    public static void registerNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo) throws SQLException {
        // Each of these targets is static, so a second registration replaces the first one for all
        // instances.
        nonXADataSource = dataSource;
        resourceManagerId =dataSourceInfo.getResourceManagerId();
        llrBranch = dataSourceInfo.isLLRSupport();
        lrcBranch = dataSourceInfo.isLRCSupport();
        dababaseName = dataSourceInfo.getDataSourceName();
        if (llrBranch) {
            MicroTxNonXADsConnection.loadLlrCommitRecord(nonXADataSource);
        }
        MicroTxNonXADsConnection.setNonXADataSource(dataSource);
    }

    /**
     * Returns whatever registerNonXaDataSource last handed to MicroTxNonXADsConnection.
     */
    public DataSource getNonXADatasource() {
        return MicroTxNonXADsConnection.getNonXADataSource();
    }

    @Override
    public TrmXid enlistNonXA(String rmid, String internalTransactionUrl, String externalTransactionUrl, String requestId) throws Exception {
        // The internal URL is used only when TmsHostCache reports its host reachable; otherwise
        // the external URL is used.
        String transactionUrl = TmsHostCache.checkTmsHostReachable(internalTransactionUrl) ? internalTransactionUrl : externalTransactionUrl;
        ObjectMapper objectMapper = new ObjectMapper();
        // The global id is the last path segment, e.g. ".../transactions/abc" gives "abc"; a URL
        // with no slash is used whole, because lastIndexOf returns -1 and the substring starts at
        // 0.
        String gtrid = transactionUrl.substring(transactionUrl.lastIndexOf('/') + 1);
        try {
            ResponseEntity<String> response = microTxCoordinatorClient.enlistNonXA(transactionUrl, gtrid, rmid, this.isLLRBranch(), this.isLRCBranch());
            HttpStatus httpStatus = HttpStatus.resolve(response.getStatusCode().value());
            // Only 201 and 200 count as success; any other status becomes an IOException that
            // carries the body and the code.
            if (!httpStatus.equals(HttpStatus.CREATED) && !httpStatus.equals(HttpStatus.OK)) {
                throw new IOException("Enlist Failed " + transactionUrl + " Error: " + response.getBody() + " " + response.getStatusCodeValue());
            } else {
                TcsEnlistedResponsePayload tcsEnlistedResponsePayload = objectMapper.readValue(response.getBody(), TcsEnlistedResponsePayload.class);
                LOGGER.debug("NonXa Enlist status {} with response: {}", httpStatus, tcsEnlistedResponsePayload.toString());
                return afterEnlist(tcsEnlistedResponsePayload, requestId, gtrid, rmid);
            }
        } catch (Exception e) {
            LOGGER.error("Exception while enlisting the nonxa resource: {}", e.getMessage());
            LOGGER.trace("enlistNonXA failed", e);
            throw e;
        }
    }

    @Override
    public TrmXid afterEnlist(TcsEnlistedResponsePayload tcsEnlistedResponsePayload, String requestId, String gtrid, String rmid) throws NonXAException, SystemException {
        List<TcsEnlistedResponsePayload.Branch> branchList = tcsEnlistedResponsePayload.branches;
        // Only the first branch's qualifier is used, and an empty branch list makes get(0) throw.
        String bqual = branchList.get(0).bqual;
        // The XID pairs the global id cut from the URL with the branch qualifier the coordinator
        // assigned, under format id 0.
        TrmXid xid = new TrmXid(gtrid, 0, bqual);
        microTxXaTxnStoreService.setEnlistedXid(rmid, xid);
        LOGGER.info("LLR/LRC participant XID: {}", xid.contextString());
        // The XID and request id initialise exactly one target: the non-XA instance when one is
        // present, otherwise the data source connection.
        if(microTxNonXAInstance.isNonXAInstancePresent()){
            microTxNonXAInstance.getTrmNonXAInstance().init(xid, requestId);
        } else {
            microTxNonXADsConnection.init(xid, requestId);
        }
        return xid;
    }
}
