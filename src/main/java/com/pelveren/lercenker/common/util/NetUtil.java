package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelveren.android.base.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetUtil {

    private static final int TIMEOUT_MS = 10000;

    private NetUtil() {
    }

    /**
     * Blocking GET of the url; the body as text when the answer is 200, else null. With a network
     * the connection goes through that network, else through the default one. Spaces in the url
     * are sent encoded.
     */
    public static String responseContent(String url, Network network) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url.replace(" ", "%20"));
            connection = (HttpURLConnection) (network != null
                    ? network.openConnection(requestUrl)
                    : requestUrl.openConnection());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.w("GET %s answered %d", url, code);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Logger.e(e, "GET %s failed", url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when mobile data can carry traffic: a ready SIM and mobile data switched on.
     */
    public static boolean isCellularEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.isDataEnabled();
        }
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }
}
