/*
 * Reply body for prepare: an overall status plus a status for each branch, keyed by bqual.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsPrepareResponsePayload {

	@JsonProperty("status")
	public String status;
	
	/**
	 * Starts empty, so toString works if the reply omits branchStatus.
	 */
	@JsonProperty("branchStatus")
	public List<BranchStatus> branchStatus = new ArrayList<>();

	@Override
	public String toString() {
		// For example, status "XA_OK" with one branch "b1" prints " status: XA_OK Branches: [
		// bqual: b1 status: XA_OK]".
		return " status: "+status+" Branches: "+ branchStatus.toString();
	}
	
	public static class BranchStatus {
		@JsonProperty("bqual")
		String bqual;
		
		@JsonProperty("status")
		String status;

		@JsonIgnore
		public String getBqual() {
			return bqual;
		}

		@JsonIgnore
		public void setBqual(String bqual) {
			this.bqual = bqual;
		}

		@JsonIgnore
		public String getStatus() {
			return status;
		}

		@JsonIgnore
		public void setStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return " bqual: "+bqual+" status: "+status;
		}
		
	}
	
}
