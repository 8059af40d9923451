/*
 * Mutable holder for a callback status string, which starts as "XA_OK".
 */
package com.oracle.microtx.xa.rm;

public class XACallbackStatus {
    private String status = "XA_OK";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
