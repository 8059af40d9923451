/*
 * Describes one configured data source by its resource manager id: commit mode, RAC and JMS flags,
 * database type and an optional MyBatis SqlSessionFactory. Commit mode is kept as three booleans
 * that the mode setters switch together so that exactly one is true. A new instance starts as XA
 * with database type Oracle.
 */
package oracle.tmm.jta.common;

import org.apache.ibatis.session.SqlSessionFactory;

/***
 * A class to store the collection of datasource, associated sql session factory,
 * resourceManagerId and its properties
 */
public final class DataSourceInfo {

    private String resourceManagerId;

    private String dataSourceName;

    /**
     * XA is the default. The three mode setters at the end of the class are the only writers of
     * these three flags, and each sets one flag true and the other two false.
     */
    private boolean isXaSupport = true;

    private boolean isLLRSupport = false;

    private boolean isLRCSupport = false;

    private boolean isRAC = false;

    private boolean isJms = false;

    private SqlSessionFactory microTxSqlSessionFactory;

    private TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;

    /**
     * Only the rmid is set here; the data source name and session factory stay null until their
     * setters run.
     */
    public DataSourceInfo(String rmid) {
        this.resourceManagerId = rmid;
    }

    public String getResourceManagerId() {
        return resourceManagerId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void setResourceManagerId(String resourceManagerId) {
        this.resourceManagerId = resourceManagerId;
    }

    public void setDatabaseType(TrmXAResourceType trmXAResourceType) {
        this.trmXAResourceType = trmXAResourceType;
    }

    public TrmXAResourceType getDatabaseType() {
        return trmXAResourceType;
    }

    /**
     * The mode getters return boxed Boolean from primitive fields, so they are never null.
     */
    public Boolean isXaSupport() {
        return isXaSupport;
    }

    public Boolean isLLRSupport() {
        return isLLRSupport;
    }

    public Boolean isLRCSupport() {
        return isLRCSupport;
    }

    public boolean isRAC() {
        return isRAC;
    }

    public void setRAC(boolean isRAC) {
        this.isRAC = isRAC;
    }

    /**
     * No-argument form that marks the source as RAC; use setRAC(boolean) to clear it.
     */
    public void setRAC() {
        this.isRAC = true;
    }

    public Boolean isJms() {
        return isJms;
    }

    /**
     * Unboxes the argument into a primitive field, so passing null throws NullPointerException.
     */
    public void setJms(Boolean isJms) {
        this.isJms = isJms;
    }

    public SqlSessionFactory getMicroTxSqlSessionFactory() {
        return microTxSqlSessionFactory;
    }

    public void setMicroTxSqlSessionFactory(SqlSessionFactory microTxSqlSessionFactory) {
        this.microTxSqlSessionFactory = microTxSqlSessionFactory;
    }

    public void setXaSupport() {
        isXaSupport = true;
        isLLRSupport = false;
        isLRCSupport = false;
    }

    public void setLLRSupport() {
        isLLRSupport = true;
        isXaSupport = false;
        isLRCSupport = false;
    }

    public void setLRCSupport() {
        isLRCSupport = true;
        isLLRSupport = false;
        isXaSupport = false;
    }
}
