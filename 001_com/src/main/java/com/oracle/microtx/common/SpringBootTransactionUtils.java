/*
 * Records the current transaction id in MicroTxXaTxnStore, taking it from an incoming servlet
 * request or from an outgoing RestTemplate, WebClient or OpenFeign request. Each overload writes
 * only when the store has no id yet (null or empty), so the first id found is kept. Each request
 * overload prefers the oracle-tmm-txn-id header. It falls back to the gtrid that
 * getGtridFromLinkHeader takes from the Link header, and that method relies on
 * parseLinkHeaderRelUri to find the internal or external transaction URI.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.store.MicroTxXaTxnStore;

import feign.RequestTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.ClientRequest;

@Component
public class SpringBootTransactionUtils {

    
    @Autowired
    MicroTxXaTxnStore microTxXaTxnStore;
    

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    /**
     * A caller-supplied id is stored only if none is set; an existing id is never overwritten.
     */
    public void setTxIdToThreadLocal(String txnId){

    	if(!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
    		microTxXaTxnStore.setTransactionId(txnId);

    	}
    }
    public void setTxIdToThreadLocal(HttpServletRequest request){

    	if(!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
            String txnId = request.getHeader("oracle-tmm-txn-id");
            if(StringUtils.hasLength(txnId)) {
            	microTxXaTxnStore.setTransactionId(txnId);
            } else {
                if(StringUtils.hasLength(request.getHeader("Link"))) {
                    // If the Link header has neither transaction rel, txnId is null and null is
                    // written to the store.
                    txnId = getGtridFromLinkHeader(request.getHeader("Link"));
                    microTxXaTxnStore.setTransactionId(txnId);
                }
            }
    	}
    }
    /*
     * to handle the txn propagation over the reactive web client 
     */
    public void setTxIdToThreadLocal(ClientRequest request){

    	if(!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
            List<String> txnIdList = request.headers().get("oracle-tmm-txn-id");
            // As in the other variants, the Link header is used when the id header is absent or empty.
            String txnId = (txnIdList == null || txnIdList.isEmpty()) ? null : txnIdList.get(0);
            if(StringUtils.hasLength(txnId)) {
            	microTxXaTxnStore.setTransactionId(txnId);
            } else {
                // Only the first Link value is examined, and a missing or empty Link header leaves
                // the store unchanged.
                if(request.headers().get("Link") != null && StringUtils.hasLength((request.headers().get("Link").get(0)))) {
                    txnId = getGtridFromLinkHeader((request.headers().get("Link").get(0)));
                    microTxXaTxnStore.setTransactionId(txnId);
                }
            }
    	}
    }
    
    /*
     * to handle the txn propagation over the rest template 
     */
    public void setTxIdToThreadLocal(HttpRequest request) {
    	
    	if(!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
    		// Only the first value of a repeated id header is used.
    		String txnId = request.getHeaders().get("oracle-tmm-txn-id") == null ? null : request.getHeaders().get("oracle-tmm-txn-id").get(0);
            if(StringUtils.hasLength(txnId)) {
            	microTxXaTxnStore.setTransactionId(txnId);
            } else {
                if(request.getHeaders().get("Link")!=null && StringUtils.hasLength(request.getHeaders().get("Link").get(0))) {
                    txnId = getGtridFromLinkHeader(request.getHeaders().get("Link").get(0));
                    microTxXaTxnStore.setTransactionId(txnId);
                }
            }
    	}
    }
    
    /*
     * to handle openfeign txn propagation 
     */
    public void setTxIdToThreadLocal(RequestTemplate request) {
    	
    	if(!StringUtils.hasLength(microTxXaTxnStore.getTransactionId())) {
    		// Feign keeps header values as collections, so the first value is taken, or null for
    		// an empty one.
    		String txnId = request.headers().get("oracle-tmm-txn-id") == null ? null : (request.headers().get("oracle-tmm-txn-id").stream().findFirst().orElse(null));
            if(StringUtils.hasLength(txnId)) {
            	microTxXaTxnStore.setTransactionId(txnId);
            } else {
                if(request.headers().get("Link")!=null && StringUtils.hasLength(request.headers().get("Link").stream().findFirst().orElse(null))) {
                    txnId = getGtridFromLinkHeader(request.headers().get("Link").stream().findFirst().orElse(null));
                    microTxXaTxnStore.setTransactionId(txnId);
                }
            }
    	}
    }

    ///private methods 

    /*
     * tries to extract the gtrid from Link header 
     */
    private String getGtridFromLinkHeader(String linkHeader) {
        // The internal rel is preferred and the external rel is the fallback. An entry
        // "<.../txn/abc>; rel=...internal" gives "abc", the text after the last "/". The result is
        // null when neither rel is present.
        URI intTxnUrl = parseLinkHeaderRelUri(linkHeader,"https://otmm.oracle.com/xa-transaction/internal");
        URI extTxnUrl = parseLinkHeaderRelUri(linkHeader,"https://otmm.oracle.com/xa-transaction/external");
        String gtrid = null;
        if(intTxnUrl != null){
            return intTxnUrl.toString().substring(intTxnUrl.toString().lastIndexOf("/")+1);
        } else if(extTxnUrl != null && (gtrid == null || gtrid.isEmpty())){
            //okay, fallback to the external
            return extTxnUrl.toString().substring(extTxnUrl.toString().lastIndexOf("/")+1);
        }
        return gtrid;
    }
    
    /*
     * Returns the URI of the Link header entry that contains the given rel, e.g. internal or external
     */
	public URI parseLinkHeaderRelUri(String linkHeader, String rel) {
	    URI uri = null;
	    if ((linkHeader == null) || (rel == null)) {
	      return uri;
	    }
	    String[] linkArr = linkHeader.split(",");
	    for (String linkVal : linkArr) {
	      // The rel is matched as a substring anywhere in the entry; when several entries match,
	      // the last one parsed wins.
	      if (linkVal.contains(rel)) {
	        String[] linkValArr = linkVal.split(";");
	        // The URI is the part before the first ";" with the first "<" and ">" removed, so
	        // "<A>; rel=R" yields A.
	        String uriVal = linkValArr[0].replaceFirst("<", "").replaceFirst(">", "");
	        try {
	          uri = new URI(uriVal);
	        } catch (URISyntaxException exception) {
	          // On a parse failure uri keeps its earlier value, which is null or the URI of an
	          // earlier matching entry.
	          LOGGER.warn("failed to parse the link header{} with uri {}", linkHeader, uri);
	        }
	      }
	    }
	    return uri;
	  }
 
}
