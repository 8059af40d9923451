package com.oracle.microtx.xa.mybatis;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis session factory of one resource manager. Register it with
 * DataSourceInfo.setMicroTxSqlSessionFactory for the same rmid. openSession() works on the
 * connection of the XA context that the current request enlisted for that rmid; outside a
 * transaction it opens a connection of the rmid's XADataSource, kept as the request's non-active
 * context and closed when the response is written.
 */
public class MicroTxSqlSessionFactory extends DefaultSqlSessionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String rmid;

    public MicroTxSqlSessionFactory(String rmid, Configuration configuration) {
        super(configuration);
        this.rmid = rmid;
    }

    @Override
    public SqlSession openSession() {
        TrmXaContext ctx = MicroTxXaTxnStoreService.getTrmXaContextS(rmid);
        if (ctx == null) {
            try {
                LOGGER.trace("No enlisted context for rmid {}, opening a non transactional session", rmid);
                ctx = new TrmXaContext(TrmXAResourceManager.getXaDS(rmid).getXAConnection(), null, null, null);
                MicroTxXaTxnStoreService.setNonActiveXaContext(rmid, ctx);
            } catch (SQLException e) {
                throw new TrmConnectionException("message :" + e.getMessage(), e);
            }
        }
        return new MicroTxSqlSession(getConfiguration(), ctx.connection);
    }
}
