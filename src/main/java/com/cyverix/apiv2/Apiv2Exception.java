package com.cyverix.apiv2;

/**
 * An error of the upload API, thrown by the server or sent in a reply as ".error".
 * It travels through Hessian, so the client and the server share this class.
 */
public class Apiv2Exception extends Exception {

    /** Why the call failed, e.g. "unauthorized" */
    public String _reason;

    public Apiv2Exception() {
    }

    public Apiv2Exception(String reason) {
        super(reason);
        _reason = reason;
    }
}
