/*
 * Base type for one non-XA data source in a transaction. Subclasses enlist a branch with
 * enlistNonXA and then handle the enlist reply with afterEnlist. The data source, the branch flags
 * and the resource manager id live in static fields, so the whole process shares one copy across
 * all subclasses. Each getter returns null or false until its setter has run.
 */
package oracle.tmm.jta.nonxa;

import jakarta.transaction.SystemException;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

public abstract class NonXaResourceManager {

    protected static DataSource nonXADataSource;
    protected static String dababaseName;
    protected static boolean llrBranch;
    protected static boolean lrcBranch;
    protected static String resourceManagerId;

    public static boolean isLLRBranch() {
        return llrBranch;
    }

    public static boolean isLRCBranch() {
        return lrcBranch;
    }

    public static void setLLRBranch(boolean llrBranchFlag) {
        llrBranch = llrBranchFlag;
    }

    public static void setLRCBranch(boolean lrcBranchFlag) {
        lrcBranch = lrcBranchFlag;
    }

    public static void registerNonXaDataSource(DataSource dataSource) {
        NonXaResourceManager.nonXADataSource = dataSource;
    }

    public static DataSource getNonXADs() {
        return NonXaResourceManager.nonXADataSource;
    }

    public abstract TrmXid enlistNonXA(String gtrid, String bqual, String resourceManagerId, String instanceName)
            throws Exception;

    public static String getResourceManagerId() {
		return resourceManagerId;
	}

	public static void setResourceManagerId(String resourceManagerId) {
		NonXaResourceManager.resourceManagerId = resourceManagerId;
	}

	public abstract TrmXid afterEnlist(TcsEnlistedResponsePayload enlistedResponsePayload, String branchGtrid,
			String bqual, String resourceManagerId) throws NonXAException, SystemException;

    /**
     * Always throws SQLException. Being static, it is hidden rather than overridden. Only a call
     * through a subclass that declares the same static method avoids the exception.
     */
    public static void registerNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo)
            throws SQLException {
        throw new SQLException("The RegisterNonXaDataSource function is not overridden");
    }

}
