package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Commit request: the branches to commit, each named by resource manager id and bqual. An LLR
 * branch also carries the commit record to store.
 */
public class TcsCommitRequestPayload {

	/**
	 * Starts empty, so a request with no branches is sent as an empty array.
	 */
	@JsonProperty("branches")
	public List<Branch> branches = new ArrayList<>();
	
	@Override
	public String toString() {
		return branches.toString();
	}
	
	public static class Branch {
		@JsonProperty("resourceManagerId")
		public String resourceManagerId;
		
		@JsonProperty("bqual")
		public String bqual;

		/**
		 * Null for every branch but an LLR one.
		 */
		@JsonProperty("commitRecord")
		public String commitRecord;

		@JsonIgnore
		public String getResourceManagerId() {
			return resourceManagerId;
		}

		@JsonIgnore
		public void setResourceManagerId(String resourceManagerId) {
			this.resourceManagerId = resourceManagerId;
		}

		@JsonIgnore
		public String getBqual() {
			return bqual;
		}

		@JsonIgnore
		public void setBqual(String bqual) {
			this.bqual = bqual;
		}

		@Override
		public String toString() {
			return " resourceManagerId: "+resourceManagerId+" bqual: "+bqual;
		}
	}
	
}
