/*
 * Turns LinkResult values into success checks and errors. hasError decides whether a result
 * failed. The throwError and throwException pairs report a failure as an Observable error or as a
 * thrown LinkSDKException, which carries the code, the data when it is an Integer, and optionally
 * a key.
 */
package com.pelveren.lercenker.common.util;

import com.pelveren.lercenker.excption.LinkSDKException;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkResult;

import io.reactivex.Observable;

public class LinkSDKUtil {
    /**
     * Null counts as an error, and the upgrade code never does. Otherwise a non-zero code fails,
     * and Integer data below 0 fails even when the code is 0.
     */
    public static <T> boolean hasError(LinkResult<T> result) {
        if (result == null) {
            return true;
        }

        if (result.getCode() == LinkCode.ErrorCode.LINK_ERR_MENU_UPGRADE) {
            return false;
        }

        boolean hasError;
        if (result.getData() instanceof Integer) {
            hasError = result.getCode() != 0 || (Integer) result.getData() < 0;
        } else {
            hasError = result.getCode() != 0;
        }
        return hasError;
    }

    /**
     * Returns an error Observable instead of throwing; a null result becomes a
     * NullPointerException.
     */
    public static <T, D> Observable<T> throwError(LinkResult<D> result) {
        if (result == null) {
            return Observable.error(new NullPointerException());
        }

        if (result.getData() instanceof Integer) {
            return Observable.error(new LinkSDKException(result.getCode(), (int) result.getData()));
        } else {
            return Observable.error(new LinkSDKException(result.getCode()));
        }
    }

    /**
     * Always throws and, unlike throwError, reads the result without a null check, so result must
     * not be null.
     */
    public static <T> void throwException(LinkResult<T> result){
        if (result.getData() instanceof Integer) {
            throw new LinkSDKException(result.getCode(), (int) result.getData());
        }else{
            throw new LinkSDKException(result.getCode());
        }
    }

    public static <T, D> Observable<T> throwError(LinkResult<D> result, String key) {
        if (result == null) {
            return Observable.error(new NullPointerException());
        }

        if (result.getData() instanceof Integer) {
            return Observable.error(new LinkSDKException(result.getCode(), (int) result.getData(), key));
        } else {
            return Observable.error(new LinkSDKException(result.getCode(), key));
        }
    }

    public static <T> void throwException(LinkResult<T> result, String key){
        if (result.getData() instanceof Integer) {
            throw new LinkSDKException(result.getCode(), (int) result.getData(), key);
        }else{
            throw new LinkSDKException(result.getCode(), key);
        }
    }
}
