/*
 * Unchecked exception that carries a numeric error code and a link state alongside an optional
 * message. Constructors that omit either value fall back to the undefined constants from LinkCode,
 * and the setters can change both afterwards. toString prints both values ahead of the standard
 * throwable text.
 */
package com.pelveren.lercenker.excption;

import com.pelveren.open.link.LinkCode;

public class LinkSDKException extends RuntimeException {
    private int code;
    private int state = LinkCode.StateCode.LINK_STATE_UNDEFINE;

    public int getCode() {
        return code;
    }

    public int getState() {
        return state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "LinkSDKException{" +
                "code=" + code +
                ", state=" + state +
                "} " + super.toString();
    }

    public LinkSDKException(String message) {
        super(message);
        this.code = LinkCode.ErrorCode.LINK_ERR_UNDEFINE;
        this.state = LinkCode.StateCode.LINK_STATE_UNDEFINE;
    }

    /**
     * No message reaches the superclass here, so getMessage returns null for exceptions built with
     * this constructor or the two-int one.
     */
    public LinkSDKException(int code) {
        this.code = code;
        this.state = LinkCode.StateCode.LINK_STATE_UNDEFINE;
    }

    public LinkSDKException(int code, int state) {
        this.code = code;
        this.state = state;
    }

    public LinkSDKException(int code, String message) {
        super(message);
        this.code = code;
        this.state = LinkCode.StateCode.LINK_STATE_UNDEFINE;
    }

    public LinkSDKException(int code, int state, String message) {
        super(message);
        this.code = code;
        this.state = state;
    }
}
