// Stand-in for the Oracle JDBC driver class of the same name; not the vendor's code. The library
// only casts an XAResource to it and calls start(Xid, int), which XAResource already declares.
package oracle.jdbc.xa;

import javax.transaction.xa.XAResource;

public abstract class OracleXAResource implements XAResource {
}
