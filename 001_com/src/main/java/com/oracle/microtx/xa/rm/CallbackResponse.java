package com.oracle.microtx.xa.rm;

/**
 * What an XA callback answers: the body text and the HTTP status code.
 */
public class CallbackResponse {
    private final String responseString;
    private final int responseCode;

    public CallbackResponse(String responseString, int responseCode) {
        this.responseString = responseString;
        this.responseCode = responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
