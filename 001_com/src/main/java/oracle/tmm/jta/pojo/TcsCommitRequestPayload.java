package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Commit request: the branches to commit, named like those of a prepare request. An LLR branch
 * also carries the commit record to store.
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
	
	public static class Branch extends TcsPrepareRequestPayload.Branch {
		/**
		 * Null for every branch but an LLR one.
		 */
		@JsonProperty("commitRecord")
		public String commitRecord;
	}
	
}
