/*
 * Request body for enlisting: a callback URL and the resource managers to enlist. Each manager has
 * its id, flags for XA, LLR and LRC support, and an optional instance name. The JSON names come
 * from the field annotations, and the accessors carry @JsonIgnore.
 */
package oracle.tmm.jta.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TcsEnlistRequestPayload {
	@JsonProperty("callbackUrl")
	public String callbackUrl;

	/**
	 * Starts empty, so callers add entries directly. toString meets a null list only if null is
	 * assigned.
	 */
	@JsonProperty("resourceManagers")
	public List<ResourceManager> resourceManagers = new ArrayList<>();

	@JsonIgnore
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	@Override
	public String toString() {
		return "TcsEnlistRequestPayload{" +
				", callbackUrl='" + callbackUrl + '\'' +
				", resourceManagers='" + resourceManagers.toString() + '\'' +
				'}';
	}

	/**
	 * xaSupport, llrSupport and lrcSupport are primitive booleans, so each one is false until it
	 * is set.
	 */
	public static class ResourceManager {

		@JsonProperty("resourceManagerId")
		String resourceManagerId;

		@JsonProperty("xaSupport")
		boolean xaSupport;

		@JsonProperty("llrSupport")
		boolean llrSupport;

		@JsonProperty("lrcSupport")
		boolean lrcSupport;

		@JsonProperty("instanceName")
		String instanceName;

		@JsonIgnore
		public String getResourceManagerId() {
			return resourceManagerId;
		}

		@JsonIgnore
		public void setResourceManagerId(String resourceManagerId) {
			this.resourceManagerId = resourceManagerId;
		}

		@JsonIgnore
		public boolean isXaSupport() {
			return xaSupport;
		}

		@JsonIgnore
		public void setXaSupport(boolean xaSupport) {
			this.xaSupport = xaSupport;
		}

		@JsonIgnore
		public boolean isLlrSupport() {
			return llrSupport;
		}

		@JsonIgnore
		public void setLlrSupport(boolean llrSupport) {
			this.llrSupport = llrSupport;
		}

		@JsonIgnore
		public boolean isLrcSupport() {
			return lrcSupport;
		}

		@JsonIgnore
		public void setLrcSupport(boolean lrcSupport) {
			this.lrcSupport = lrcSupport;
		}

		@JsonIgnore
		public String getInstanceName() {
			return instanceName;
		}
		@JsonIgnore
		public void setInstanceName(String instanceName) {
			this.instanceName = instanceName;
		}

		@Override
		public String toString() {
			// instanceName is printed only when it is non-null. For example, id "rm1" with all
			// flags false and no instance prints ResourceManager{resourceManagerId='rm1',
			// xaSupport=false, llrSupport=false, lrcSupport=false}.
			return "ResourceManager{" +
					"resourceManagerId='" + resourceManagerId + '\'' +
					", xaSupport=" + xaSupport +
					", llrSupport=" + llrSupport +
					", lrcSupport=" + lrcSupport + (instanceName!=null ? ", instanceName='" + instanceName + '\'' : "") +
					'}';
		}

	}
	
}
