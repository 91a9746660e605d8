/*
 * Server addresses, request path, platform id and app name used when asking for the newest
 * version.
 */
package com.pelveren.lercenker.common.constant;

public interface UpdateConstant {
    String IP_OFFICAL = "http://203.0.113.1:8864/";
    String IP_TEST = "http://203.0.113.2:8864/";
    String PATH = "/app_base/api/v1/platforms/1/apps/Trail Hunter/versions/newest";
    String PLATFORM = "1";
    String APP_NAME = "Trail Hunter";
}
