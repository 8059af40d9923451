/*
 * Holds the enlist data for one global transaction: gtrid, callback URL, timeout, instance
 * properties and resource managers, each field carrying a Jackson @JsonProperty name. The two list
 * setters take input in a different shape from what their getters return. They leave the field
 * untouched when given null or empty input, so a list that is never set stays null.
 */
package oracle.tmm.jta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.tmm.jta.pojo.TcsEnlistRequestPayload;

public class EnlistInfo {

    @JsonProperty("gtrid")
    private String gtrid;

    @JsonProperty("callbackUrl")
    private String callbackUrl;

    @JsonProperty("timeout")
    private long timeout;

    @JsonProperty("insProperties")
    private List<InsProperty> insProperties;

    @JsonProperty("resourceManagers")
    private List<TcsEnlistRequestPayload.ResourceManager> resourceManagers;

    public EnlistInfo() {

    }

    public String getGtrid() {
        return gtrid;
    }

    public void setGtrid(String gtrid) {
        this.gtrid = gtrid;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * Flattens the map into key/value pairs, turning each value into text with String.valueOf; for
     * example {retries=3, flag=null} gives InsProperty(retries, "3") and InsProperty(flag,
     * "null"). Each non-empty call replaces the previous list, and the order follows the map's
     * iteration order.
     */
    public void setInsProperties(Map<String, Object> properties) {
    	if(properties != null && !properties.isEmpty()) {
	    	insProperties = new ArrayList<>();
	    	properties.forEach((key,value)->{
	    		insProperties.add(new InsProperty(key,String.valueOf(value)));
	    	});
    	}
    }
    
    public List<InsProperty> getInsProperties() {
        return insProperties;
    }

    /**
     * Copies the elements into a new list, so later changes to the caller's list do not alter this
     * one, though the ResourceManager objects themselves are shared.
     */
    public void setResourceManagers(List<TcsEnlistRequestPayload.ResourceManager> resourceManagers) {
    	
    	if(resourceManagers != null && !resourceManagers.isEmpty()) {
            this.resourceManagers = new ArrayList<>();
        	resourceManagers.forEach(resourceManager->{
        		this.resourceManagers.add(resourceManager);
        	});
    	}
    }

    public List<TcsEnlistRequestPayload.ResourceManager> getResourceManagers() {
        return resourceManagers;
    }

    @Override
    public String toString() {
        return "EnlistTransactionEntity{" +
                "gtrid=" + gtrid  +
                "timeout=" + timeout  +
                '}';
    }
    
    /**
     * Non-static inner class, so each instance is tied to its enclosing EnlistInfo; within the
     * shown code only setInsProperties creates them.
     */
    class InsProperty {
        
        private String key;
        
        private String value;
        
        InsProperty(String key, String value) {
        	this.key = key;
        	this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

		@Override
        public String toString() {
            return "InsProperty{" +
                    "key=" + key  +
                    "value=" + value  +
                    '}';
        }
    }
}
