package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void compareVersionTellsALaterVersion() {
        assertTrue(StringUtil.compareVersion("1.1.9", "1.1.8"));
        assertTrue(StringUtil.compareVersion("2.0", "1.9.9"));
        // numbers, not text: 10 is after 9
        assertTrue(StringUtil.compareVersion("1.1.10", "1.1.9"));
        assertTrue(StringUtil.compareVersion("1.1.8.1", "1.1.8"));
        // An empty second version counts as earlier than a real one.
        assertTrue(StringUtil.compareVersion("1.1.8", ""));

        assertFalse(StringUtil.compareVersion("1.1.8", "1.1.8"));
        assertFalse(StringUtil.compareVersion("1.1.8.0", "1.1.8"));
        assertFalse(StringUtil.compareVersion("1.1.7", "1.1.8"));
        assertFalse(StringUtil.compareVersion("1.0.9", "1.1"));
        assertFalse(StringUtil.compareVersion(null, "1.1.8"));
    }
}
