package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAResource;

/**
 * The non-XA branch of the current request: its xid and either the JDBC connection or the
 * application resource that does its work.
 */
public class TrmNonXAContext {

    public TrmXid trmXid = null;
    public Connection connection = null;
    public NonXAResource nonXAResource = null;

    public TrmNonXAContext(TrmXid trmXid, Connection connection) {
        this.trmXid = trmXid;
        this.connection = connection;
    }

    public TrmNonXAContext(TrmXid trmXid, NonXAResource nonXAResource) {
        this.trmXid = trmXid;
        this.nonXAResource = nonXAResource;
    }
}
