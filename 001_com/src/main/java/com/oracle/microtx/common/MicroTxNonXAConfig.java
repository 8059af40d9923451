/*
 * Registers plain (non-XA) JDBC data sources with MicroTxNonXAResourceManager for LLR or LRC
 * branches. Both overloads only log an error when neither mode is set and still go on to register.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.tmm.jta.common.DataSourceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroTxNonXAConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private MicroTxNonXAConfig(){}

    /**
     * Reads the LLR and LRC flags from the caller's info and passes that info through unchanged.
     */
    public static void initNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo )
            throws SQLException {
        if (!dataSourceInfo.isLRCSupport() && !dataSourceInfo.isLLRSupport()) {
            LOGGER.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the " +
                    "branch as LLR/LRC only");
        }

        MicroTxNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }
    /**
     * Builds the info from the configured resource manager id and the manager's branch flags. LLR
     * wins if both flags are set, and with neither, the info carries no mode flag at all.
     */
    public static void initNonXaDataSource(DataSource dataSource)
            throws SQLException {
        if (!MicroTxNonXAResourceManager.isLLRBranch() && !MicroTxNonXAResourceManager.isLRCBranch()) {
            LOGGER.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the " +
                    "branch as LLR/LRC only");
        }

        final DataSourceInfo dataSourceInfo = new DataSourceInfo(MicroTxConfig.getResourceManagerId());
        if (MicroTxNonXAResourceManager.isLLRBranch()) {
            dataSourceInfo.setLLRSupport();
        } else if (MicroTxNonXAResourceManager.isLRCBranch()) {
            dataSourceInfo.setLRCSupport();
        }
        MicroTxNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }
}
