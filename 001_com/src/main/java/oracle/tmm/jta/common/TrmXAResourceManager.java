/*
 * Keeps static registries from resource manager id (rmid) to its TrmXAResource and its
 * SqlSessionFactory, and from data source name to rmid. The init overloads build and register a
 * TrmXAResource from a data source or an entity manager factory. xaop and addXaContext then look
 * up the rmid and delegate to that resource. Unknown rmids give null from the lookups and
 * addXaContext, while xaop throws NonXAException and updateTrmXaResourceDs needs the rmid
 * registered.
 */
package oracle.tmm.jta.common;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.exception.MicroTxException;

import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicSession;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

import oracle.tmm.jta.XAOperation;
import oracle.tmm.jta.exceptions.MicroTxInitilizationException;
import oracle.tmm.jta.nonxa.NonXAException;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrmXAResourceManager {

	public static Map<String, TrmXAResource> availableRmidToTrmXaResourceMap = new HashMap<>();
	public static Map<String, SqlSessionFactory> availableRmidToSqlSessionFactoryMap = new HashMap<>();
	public static Map<String, String> dataSourceNameToRmidMapping = new HashMap<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(TrmXAResourceManager.class);

	private TrmXAResourceManager() {

	}

	/**
	 * LRC wins over LLR: a DataSourceInfo with both set yields an LRC-only resource, and one with
	 * neither yields a plain XA resource. A later init with the same rmid replaces the earlier
	 * entries.
	 */
	public static void init(XADataSource xaDataSource, DataSourceInfo dataSourceInfo) {
		final String resourceManagerId = dataSourceInfo.getResourceManagerId();
		setDataSourceNameToRmidMapping(dataSourceInfo.getDataSourceName(), resourceManagerId);

		TrmXAResource trmXAResourceInstance = new TrmXAResource();
		if (dataSourceInfo.isLRCSupport()) {
			trmXAResourceInstance.isLRCSupport = true;
		} else if (dataSourceInfo.isLLRSupport()) {
			trmXAResourceInstance.isLLRSupport = true;
		} else {
			// Default is XaSupport=true.
			trmXAResourceInstance.isXaSupport = true;
		}
		trmXAResourceInstance.setIsRAC(dataSourceInfo.isRAC());
		trmXAResourceInstance.trmXAResourceType = dataSourceInfo.getDatabaseType();
		trmXAResourceInstance.isJms = dataSourceInfo.isJms();

		trmXAResourceInstance.init(xaDataSource);

		validateResourceManagerId(resourceManagerId);
		availableRmidToTrmXaResourceMap.put(resourceManagerId, trmXAResourceInstance);
		availableRmidToSqlSessionFactoryMap.put(resourceManagerId, dataSourceInfo.getMicroTxSqlSessionFactory());
	}

	/**
	 * Leaves all three support flags and isJms false, so neither isLLRBranch nor isLRCBranch
	 * holds, and xaop takes its entity manager path for this resource.
	 */
	public static void init(EntityManagerFactory entityManagerFactory, DataSourceInfo dataSourceInfo) {
		final String resourceManagerId = dataSourceInfo.getResourceManagerId();

		TrmXAResource trmXAResourceInstance = new TrmXAResource();
		trmXAResourceInstance.init(entityManagerFactory);

		trmXAResourceInstance.trmXAResourceType = dataSourceInfo.getDatabaseType();
		trmXAResourceInstance.setIsRAC(dataSourceInfo.isRAC());
		validateResourceManagerId(resourceManagerId);
		availableRmidToTrmXaResourceMap.put(resourceManagerId, trmXAResourceInstance);

		availableRmidToSqlSessionFactoryMap.put(dataSourceInfo.getResourceManagerId(),
				dataSourceInfo.getMicroTxSqlSessionFactory());
		setDataSourceNameToRmidMapping(dataSourceInfo.getDataSourceName(), dataSourceInfo.getResourceManagerId());
	}

	/**
	 * Registers a bare resource: its type stays Oracle, no support flag is set, and no
	 * SqlSessionFactory or data source name mapping is recorded.
	 */
	public static void init(final String rmid, XADataSource xaDataSource) {
		TrmXAResource trmXAResource = new TrmXAResource();
		trmXAResource.init(xaDataSource);
		validateResourceManagerId(rmid);
		availableRmidToTrmXaResourceMap.put(rmid, trmXAResource);
	}

	public static XADataSource getXaDS(String rmid) {
		if (availableRmidToTrmXaResourceMap.containsKey(rmid)) {
			return availableRmidToTrmXaResourceMap.get(rmid).getXaDS();
		} else {
			return null;
		}
	}

	public static TrmXAResource getXaTrmResource(String rmid) {
		if (availableRmidToTrmXaResourceMap.containsKey(rmid)) {
			return availableRmidToTrmXaResourceMap.get(rmid);
		} else {
			return null;
		}
	}

	public static EntityManagerFactory getEntityManagerFactory(final String rmid) {
		if (availableRmidToTrmXaResourceMap.containsKey(rmid)) {
			return availableRmidToTrmXaResourceMap.get(rmid).getEntityManagerFactory();
		} else {
			return null;
		}
	}


	public static String getXAErrCodeString(int xaErrCode) {
		return TrmXAResource.getXAErrCodeString(xaErrCode);
	}

	/**
	 * The null check throws and catches its own exception, so an unknown rmid is logged and the
	 * caller gets null instead of a context.
	 */
	public static TrmXaContext addXaContext(String rmid, TrmXid xid, XAConnection xaCon, String requestId,
			EntityManager entityManager, XATopicConnection xaTopicConnection, XATopicSession xaTopicSession)
			throws Exception {

		TrmXAResource trmXAResource = availableRmidToTrmXaResourceMap.get(rmid);
		try {
				if (trmXAResource == null) {
					throw new MicroTxException("The Rmid is not available : " + rmid);
				}
		} catch (RuntimeException e) {
			LOGGER.error("Exception while adding xa context", e);
			return null;
		}

		return trmXAResource.addXaContext(xid, xaCon, requestId, entityManager, xaTopicConnection, xaTopicSession);
	}

	public static String xaop(String rmid, String gtrid, String bqual, XAOperation op, String requestId, boolean onePhase, String tmmId)
			throws NonXAException, XAException, TransactionNotFoundException, SQLException {
		TrmXAResource trmXAResource = availableRmidToTrmXaResourceMap.get(rmid);
		if (trmXAResource == null) {
			LOGGER.warn("rmid {} does not exist", rmid);
			throw new NonXAException("The Rmid is not valid : " + rmid);
		}

		return trmXAResource.xaop(rmid, gtrid, bqual, op, requestId, onePhase, tmmId);

	}

	/**
	 * A null or blank name such as "  " is not recorded.
	 */
	public static void setDataSourceNameToRmidMapping(final String dataSourceName, final String rmid) {
		if (dataSourceName != null && !dataSourceName.trim().isEmpty()) {
			dataSourceNameToRmidMapping.put(dataSourceName, rmid);
		}
	}

	public static String getDataSourceNameToRmidMapping(final String dataSourceName) {
		return dataSourceNameToRmidMapping.get(dataSourceName);
	}

	/**
	 * Falls back to the configured default rmid for a null, blank or unregistered name. For
	 * example, "orders" mapped to "rm1" gives "rm1", while an unmapped "inventory" gives
	 * MicroTxConfig.resourceManagerId.
	 */
	public static String getDsToRmidMapWithDefault(final String dataSourceName) {
		if (dataSourceName != null && !dataSourceName.trim().isEmpty()
				&& dataSourceNameToRmidMapping.containsKey(dataSourceName)) {
			return dataSourceNameToRmidMapping.get(dataSourceName);
		} else {
			return MicroTxConfig.resourceManagerId;
		}
	}

	public static TrmXAResource getTrmXaResource(final String rmId) {
		return availableRmidToTrmXaResourceMap.get(rmId);
	}

	/**
	 * The rmid must already be registered, since get would otherwise return null before setXaDS is
	 * called.
	 */
	public static void updateTrmXaResourceDs(final String rmId, XADataSource dataSource) {
		availableRmidToTrmXaResourceMap.get(rmId).setXaDS(dataSource);
	}

	/**
	 * Rejects null, empty and whitespace-only ids such as "   " before the resource goes into
	 * availableRmidToTrmXaResourceMap.
	 */
	private static void validateResourceManagerId(final String resourceManagerId) {
		if (Objects.isNull(resourceManagerId) || resourceManagerId.trim().isEmpty()) {
			LOGGER.error("Invalid resource manager id {}", resourceManagerId);
			throw new MicroTxInitilizationException(
					String.format("Invalid resource manager id [%s]", resourceManagerId));
		}
	}

}
