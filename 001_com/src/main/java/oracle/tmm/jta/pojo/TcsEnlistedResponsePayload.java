/*
 * Reply body for enlisting: internal and external values, a timeout, and the branches created.
 * Each branch pairs a resource manager id with its bqual. The top-level fields are public and have
 * plain accessors, while the Branch accessors carry @JsonIgnore.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsEnlistedResponsePayload {
	
	@JsonProperty("internal")
	public String internal;

	@JsonProperty("external")
	public String external;

	/**
	 * Starts empty, so toString works when the reply has no branches key. The list has no accessor
	 * and is used directly.
	 */
	@JsonProperty("branches")
	public List<Branch> branches = new ArrayList<>();

	/**
	 * A primitive int, so a reply without a timeout leaves 0 here.
	 */
	@JsonProperty("timeout")
	public int timeout;
	
	public TcsEnlistedResponsePayload() {
		super();
	}

	public String getInternal() {
		return internal;
	}

	public void setInternal(String internal) {
		this.internal = internal;
	}

	public String getExternal() {
		return external;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "EnlistResponse{" +
				"internal='" + internal + '\'' +
				", external='" + external + '\'' +
				", branches='" + branches.toString() + '\'' +
				", timeout=" + timeout +
				'}';
	}


	/**
	 * Pairs a resource manager id with the bqual returned for it.
	 */
	public static class Branch {
		@JsonProperty("resourceManagerId")
		public String resourceManagerId;
		
		@JsonProperty("bqual")
		public String bqual;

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
