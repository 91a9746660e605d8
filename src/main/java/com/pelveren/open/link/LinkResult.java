/*
 * Mutable serializable envelope holding an int code and a generic payload. code reads 0 and data
 * null until set.
 */
package com.pelveren.open.link;

import java.io.Serializable;

/**
 * Result of a call into the link: code is 0 or a LinkCode.ErrorCode, data the payload. Integer
 * payloads below 0 are LinkCode.StateCode values.
 */
public class LinkResult<T> implements Serializable {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Uses the payload's own toString, so a null payload prints as null; meant for logging.
        return "LinkResult{code=" + code + ", data=" + data + "}";
    }
}
