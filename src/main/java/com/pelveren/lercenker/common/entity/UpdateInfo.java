/*
 * Gson fills the private fields by reflection, so the field names must match the JSON keys and no
 * setters are needed.
 */
package com.pelveren.lercenker.common.entity;

/**
 * The update server's answer to "newest version", parsed with Gson:
 * {@code {"data":{"versionName":"1.2.0","detailEN":"...","detailZH":"...","detailZHTW":"..."}}}.
 */
public class UpdateInfo {

    /**
     * null if the answer has no data object.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The newest version and its release notes in English, Simplified and Traditional Chinese.
     */
    public static class Data {

        /**
         * Any field missing from the JSON stays null, as do the detail fields below.
         */
        private String versionName;

        private String detailEN;

        private String detailZH;

        private String detailZHTW;

        public String getVersionName() {
            return versionName;
        }

        public String getDetailEN() {
            return detailEN;
        }

        public String getDetailZH() {
            return detailZH;
        }

        public String getDetailZHTW() {
            return detailZHTW;
        }
    }
}
