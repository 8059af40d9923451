/*
 * Builds the enlist request sent to the coordinator for one resource manager, looking the rmid up
 * in the static TrmXAResourceManager.availableRmidToTrmXaResourceMap. Both methods throw
 * MicroTxException for an unknown rmid and apply the same RAC test. getRmInstanceName queries the
 * connection's instance name only for RAC resources and otherwise returns null. buildEnlistPayload
 * copies rmInstanceName into the payload only for RAC resources and ignores it otherwise.
 */
package oracle.tmm.jta;

import com.oracle.microtx.exception.MicroTxException;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;
import oracle.tmm.util.TmmDBUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoordinatorPayloadBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(CoordinatorPayloadBuilder.class);

	private CoordinatorPayloadBuilder() {
	}

	public static TcsEnlistRequestPayload buildEnlistPayload(String callbackUrl, String rmid, String rmInstanceName) {
		TcsEnlistRequestPayload enlistTransactionEntity = new TcsEnlistRequestPayload();
		enlistTransactionEntity.setCallbackUrl(callbackUrl);
		enlistTransactionEntity.resourceManagers = new ArrayList<>();
		TcsEnlistRequestPayload.ResourceManager participantsEntity = new TcsEnlistRequestPayload.ResourceManager();
		TrmXAResource trmXAResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);
		if (trmXAResource == null) {
			throw new MicroTxException("The given Rmid is not available in local storage : Rmid " + rmid);
		}
		// Exactly one support flag is set, with LRC taking precedence over LLR and LLR over XA. A
		// resource with both isLRCSupport and isLLRSupport true is sent as LRC only, and one with
		// neither is sent as XA.
		if (trmXAResource.isLRCSupport) {
			participantsEntity.setLrcSupport(true);
		} else if (trmXAResource.isLLRSupport) {
			participantsEntity.setLlrSupport(true);
		} else {
			participantsEntity.setXaSupport(true);
		}

		if (trmXAResource.isRAC()) {
			LOGGER.info("Enlist : Identified connection instance name : " + rmInstanceName);
			participantsEntity.setInstanceName(rmInstanceName);
		}

		participantsEntity.setResourceManagerId(rmid);
		// The payload always carries a single-entry resourceManagers list for this rmid.
		enlistTransactionEntity.resourceManagers.add(participantsEntity);
		return enlistTransactionEntity;
	}

	public static String getRmInstanceName(String rmid, XAConnection xaConnection) throws SQLException {
		String instanceName = null;
		TrmXAResource trmXAResource = TrmXAResourceManager.availableRmidToTrmXaResourceMap.get(rmid);

		if (trmXAResource == null) {
			throw new MicroTxException("The given Rmid is not available in local storage : Rmid " + rmid);
		}

		if (trmXAResource.isRAC()) {
			// Obtains a connection from the XA connection only for RAC resources; non-RAC
			// resources skip the database query entirely.
			instanceName = TmmDBUtils.getInstanceName(xaConnection.getConnection());
			LOGGER.info("Enlist : Identified connection instance name : " + instanceName);
		}
		return instanceName;
	}

}
