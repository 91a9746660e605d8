package com.pelveren.lercenker.common.util;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * The digits of the text, in order: "3MIN" gives "3", "OFF" gives "".
     */
    public static String getNumFromStr(String str) {
        return str.replaceAll("[^0-9]", "");
    }

    /**
     * True when newVersion is later than oldVersion. Versions are compared part by part between
     * the dots, by the number in each part; a missing part counts as 0, so "1.2" equals "1.2.0".
     * An empty newVersion is never later; any version is later than an empty oldVersion.
     */
    public static boolean compareVersion(String newVersion, String oldVersion) {
        if (newVersion == null || newVersion.isEmpty()) {
            return false;
        }
        if (oldVersion == null || oldVersion.isEmpty()) {
            return true;
        }
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            long newPart = i < newParts.length ? partValue(newParts[i]) : 0;
            long oldPart = i < oldParts.length ? partValue(oldParts[i]) : 0;
            if (newPart != oldPart) {
                return newPart > oldPart;
            }
        }
        return false;
    }

    private static long partValue(String part) {
        String digits = getNumFromStr(part);
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * The stored notes of the newest version in the app's language: Simplified or Traditional
     * Chinese, else English (the update server sends no Russian notes).
     */
    public static String getUpdateDetail() {
        switch (MultiLanguageUtil.getInstance().getLanguageSetting()) {
            case MultiLanguageUtil.Language.SIMPLIFIED_CHINESE:
                return SPUtil.getInstance().getString("detail_ZH");
            case MultiLanguageUtil.Language.TRADITIONAL_CHINESE:
                return SPUtil.getInstance().getString("detail_ZHTW");
            default:
                return SPUtil.getInstance().getString("detail_EN");
        }
    }
}
