/*
 * Contract for enlisting a resource manager by its rmid. enlist gets connections and calls the
 * coordinator, and afterEnlist turns the coordinator's response into an xid and a started branch.
 */
package com.oracle.microtx.xa.rm;

import com.oracle.microtx.xa.coordinator.CoordinatorEnlistResponse;

import jakarta.jms.XATopicConnection;
import jakarta.jms.XATopicSession;
import jakarta.persistence.EntityManager;
import jakarta.transaction.SystemException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;

import oracle.tmm.jta.common.TrmXid;

public interface ResourceManagerClient {
    public TrmXid enlist(String rmid, boolean isJms);
    public TrmXid afterEnlist(final String rmid, String gtrid, CoordinatorEnlistResponse enlistResponse, XAConnection xaConnection, String requestId, EntityManager entityManager, XATopicConnection xaTopicConnection, XATopicSession xaTopicSession) throws XAException, SystemException, Exception;
}
