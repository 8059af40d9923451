/*
 * Carries what a coordinator begin or enlist call returned: the enlistment payload, the HTTP
 * status code and the values of the transaction token header.
 */
package com.oracle.microtx.xa.coordinator;

import java.util.List;

import oracle.tmm.jta.pojo.TcsEnlistedResponsePayload;

public class CoordinatorEnlistResponse {

	private TcsEnlistedResponsePayload tcsEnlistedResponsePayload;
	/**
	 * A primitive int, so it reads 0 until a status is set.
	 */
	private int httpStatusCode;
	/**
	 * Holds the header's values one per entry and stays null until the setter is called.
	 */
	private List<String> transactionTokenHeader;

	public TcsEnlistedResponsePayload getTcsEnlistedResponsePayload() {
		return tcsEnlistedResponsePayload;
	}

	public void setTcsEnlistedResponsePayload(TcsEnlistedResponsePayload tcsEnlistedResponsePayload) {
		this.tcsEnlistedResponsePayload = tcsEnlistedResponsePayload;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public List<String> getTransactionTokenHeader() {
		return transactionTokenHeader;
	}

	public void setTransactionTokenHeader(List<String> transactionTokenHeader) {
		this.transactionTokenHeader = transactionTokenHeader;
	}
}
