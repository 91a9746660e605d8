/*
 * Checks how LinkSDKUtil.hasError judges a LinkResult. A null result always counts as an error,
 * and code 10903 never does. Integer data is checked along with the code, while any other data is
 * judged by the code alone.
 */
package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelveren.open.link.LinkResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkSDKUtilTest {

    /**
     * Only code and data are set. The type of the data picks the branch in hasError, so the String
     * cast below takes the non-Integer path even for null data.
     */
    private static <T> LinkResult<T> result(int code, T data) {
        LinkResult<T> result = new LinkResult<>();
        result.setCode(code);
        result.setData(data);
        return result;
    }

    @Test
    public void hasErrorBranches() {
        assertTrue(LinkSDKUtil.hasError(null));
        // 10903 (menu changed) is never an error, whatever the data.
        assertFalse(LinkSDKUtil.hasError(result(10903, -9)));
        // Integer data: the code and the state must both be fine.
        assertFalse(LinkSDKUtil.hasError(result(0, 0)));
        assertTrue(LinkSDKUtil.hasError(result(0, -7)));
        assertTrue(LinkSDKUtil.hasError(result(10700, 0)));
        // Other data: only the code counts.
        assertFalse(LinkSDKUtil.hasError(result(0, (String) null)));
        assertTrue(LinkSDKUtil.hasError(result(10303, "x")));
    }
}
