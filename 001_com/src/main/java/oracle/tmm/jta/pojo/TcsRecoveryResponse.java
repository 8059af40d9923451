/*
 * Reply body for recovery. For each resource manager it gives a status and the transactions found,
 * and each transaction is an xid with its commit record.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsRecoveryResponse {
	/**
	 * Starts empty, so toString works when the reply has no recoveredTransactions key.
	 */
	@JsonProperty("recoveredTransactions")
	public List<RecoveredTransaction> recoveredTransactions = new ArrayList<>();

	@Override
	public String toString() {
		return " recoveredTransactions: " + recoveredTransactions.toString();
	}

	public static class RecoveredTransaction {
		@JsonProperty("resourceManagerId")
		public String resourceManagerId;

		@JsonProperty("status")
		public String status;
		
		@JsonProperty("transactions")
		public List<TransactionStatus> transactions;

		/**
		 * transactions is set to an empty list here in the constructor, not by a field
		 * initializer. A reply without that key therefore still prints and iterates with no null
		 * check.
		 */
		public RecoveredTransaction() {
			super();
			transactions = new ArrayList<>();
		}

		@Override
		public String toString() {
			return " resourceManagerId: " + resourceManagerId + " status: " + transactions.toString();
		}
		
		public static class TransactionStatus {
			@JsonProperty("xid")
			public String xid;
			
			@JsonProperty("commitRecord")
			public String commitRecord;

			public TransactionStatus() {
				super();
			}

			@Override
			public String toString() {
				return " xid : " + xid + " commitRecord: " + commitRecord;
			}
		}
	}
}
