/*
 * Implements Xid over byte arrays, built either from strings or from another Xid, and gives a flat
 * string form used as a map key. Equality and hash codes compare array contents, so two instances
 * built from the same strings are equal.
 */
package oracle.tmm.jta.common;

import java.util.Arrays;
import java.util.Objects;

import javax.transaction.xa.Xid;

public class TrmXid implements Xid {

	byte[] gtrid;
	int fortmatid;
	byte[] bqual;

	/**
	 * getBytes uses the platform default charset, and contextString decodes with the same default.
	 */
	public TrmXid(String gtrid, int formatid, String bqual) {
		this.gtrid = gtrid.getBytes();
		this.fortmatid = formatid;
		this.bqual = bqual.getBytes();
	}

	/**
	 * Takes the three parts from another Xid; this is how recover results become context strings.
	 */
	public TrmXid(Xid xid){
		this.gtrid = xid.getGlobalTransactionId();
		this.fortmatid = xid.getFormatId();
		this.bqual = xid.getBranchQualifier();

	}

	/**
	 * Concatenates the parts with no separator: gtrid "g1", format 0 and bqual "b2" give "g10b2".
	 */
	public String contextString() {
		return (new String(gtrid) + Integer.toString(fortmatid) + new String(bqual));
	}
	@Override
	public int getFormatId() {
		return fortmatid;
	}

	@Override
	public byte[] getGlobalTransactionId() {		
		return gtrid;
	}
	
	@Override
	public byte[] getBranchQualifier() {		
		return bqual;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TrmXid trmXid = (TrmXid) o;
		return fortmatid == trmXid.fortmatid && Arrays.equals(gtrid, trmXid.gtrid) && Arrays.equals(bqual, trmXid.bqual);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(fortmatid);
		result = 31 * result + Arrays.hashCode(gtrid);
		result = 31 * result + Arrays.hashCode(bqual);
		return result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (gtrid != null) {
			sb.append(new String(gtrid) + " ");
		}
		sb.append(Integer.toString(fortmatid) + " ");
		if (bqual != null) {
			sb.append(new String(bqual));
		}
		return sb.toString();
	}

}
