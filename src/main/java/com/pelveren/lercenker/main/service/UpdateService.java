/*
 * A started service that checks for a newer app version whenever NetMonitor reports a network as
 * available. onCreate initialises the monitor and registers one callback for transport types 1 and
 * 2, and onDestroy releases it. Each check runs through Scheduler.sub. It fetches the
 * newest-version endpoint, parses the JSON into UpdateInfo and posts qualifying results to
 * FileMessageLiveData. HomePresenter.observeUpdateState receives them there. onBind returns null,
 * so the service cannot be bound.
 */
package com.pelveren.lercenker.main.service;

import android.app.Service;
import android.content.Intent;
import android.net.Network;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelveren.android.corebase.parser.GsonParser;
import com.pelveren.lercenker.common.entity.UpdateInfo;
import com.pelveren.lercenker.common.util.NetMonitor;
import com.pelveren.lercenker.common.util.NetUtil;
import com.pelveren.lercenker.common.util.Scheduler;
import com.pelveren.lercenker.common.util.StringUtil;
import com.pelveren.lercenker.main.livedata.FileMessageLiveData;

import unnamed.vk0;

public class UpdateService extends Service {

    /**
     * One callback serves both transport types. Losing a network does nothing.
     */
    private final NetMonitor.NetRequestCallback mNetRequestCallback = new NetMonitor.NetRequestCallback() {

        @Override
        public void onAvailable(int transportType, Network network) {
            Scheduler.sub(() -> {
                String responseContent = null;
                String requestUrl = getBaseUrl() + "/app_base/api/v1/platforms/1/" +
                        "apps/Trail Hunter/versions/newest";
                // Type 1 sends the request over the reported network. Type 2 sends it without a
                // specific network, and only when NetUtil.isCellularEnabled returns false. Any
                // other case leaves the response null, so nothing is posted.
                if (transportType == 1) {
                    responseContent = NetUtil.responseContent(requestUrl, network);
                } else if (transportType == 2
                        && !NetUtil.isCellularEnabled(UpdateService.this)) {
                    responseContent = NetUtil.responseContent(requestUrl, null);
                }
                // Empty responses are dropped. Only updates whose version name compareVersion
                // accepts against "1.1.8" are posted from here, which leaves the final decision
                // about the cached version to HomePresenter.
                if (!TextUtils.isEmpty(responseContent)) {
                    UpdateInfo updateInfo = new GsonParser().parse(responseContent, UpdateInfo.class);
                    if (updateInfo != null && updateInfo.getData() != null && StringUtil.compareVersion(updateInfo.getData().getVersionName(), "1.1.8")) {
                        FileMessageLiveData.getInstance().sendUpdateMessage(updateInfo);
                    }
                }
            });
        }

        @Override
        public void onLost(int transportType, Network network) {

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init must come before listen so that the monitor is set up before callbacks are
        // registered for types 1 and 2.
        NetMonitor.getInstance().init(this);
        NetMonitor.getInstance().listen(1, mNetRequestCallback);
        NetMonitor.getInstance().listen(2, mNetRequestCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetMonitor.getInstance().release();
    }

    /**
     * The update server. The system property "lercenker.update.server" points it at another
     * address, such as a test server on this machine.
     */
    @vk0
    private String getBaseUrl() {
        // The property is read on every check, so a value set at runtime takes effect at the next
        // network event.
        return System.getProperty("lercenker.update.server", "http://203.0.113.10:8864/");
    }
}
