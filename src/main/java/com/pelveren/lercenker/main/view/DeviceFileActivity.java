/*
 * Hosts the device-side file manager fragment and remembers the work mode and device info it was
 * opened with, so that Back can return to the preview for the same device. go() puts both values
 * into the launch intent, and initData reads them back. Back goes first to the fragment, and the
 * page leaves only when the fragment does not use it. Losing Wi-Fi shows a toast and closes the
 * page.
 */
package com.pelveren.lercenker.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseConnectableActivity;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.FileBusinessEntity;
import com.pelveren.lercenker.main.contract.Default;
import com.pelveren.lercenker.main.presenter.DefaultPresenter;

import com.hjq.toast.ToastUtils;

public class DeviceFileActivity extends BaseConnectableActivity<Default.View, DefaultPresenter> implements Default.View {
    private static final String EXTRA_TARGET_WORK_MODE = "extra_target_work_mode";
    private static final String EXTRA_DEVICE_INFO = "extra_device_info";

    private FileManagerContainerFragment mFileListFragment;

    /**
     * Stays at 1 when the intent carries no mode extra.
     */
    private int mWorkMode = 1;
    private DeviceInfo mDeviceInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_file);

        // After a recreation the restored page is kept; a new one is added only on a first start.
        mFileListFragment = (FileManagerContainerFragment) getSupportFragmentManager().findFragmentById(R.id.fl_device_file_page_container);
        if (mFileListFragment == null) {
            // Created with the DEVICE data source, so the fragment lists the device's files.
            mFileListFragment = FileManagerContainerFragment.newInstance(FileBusinessEntity.DataSource.DEVICE);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_device_file_page_container, mFileListFragment).commit();
        }

        initData();
    }

    private void initData() {
        if (getIntent() != null) {
            mWorkMode = getIntent().getIntExtra(EXTRA_TARGET_WORK_MODE, 1);
            // Null when the caller passed none; it is passed on to PreviewActivity unchanged.
            mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_INFO);
        } else {
            Logger.w("device file activity page get null intent");
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets Back first; only when it reports that it did not use it does the page
        // return to the preview with the saved mode and device.
        if (!mFileListFragment.onBackPressed()) {
            // back to preview
            PreviewActivity.go(this, mWorkMode, mDeviceInfo);
            finish();
        }
    }

    /**
     * The only way shown to build the intent that initData reads; both keys must match the
     * constants above.
     */
    public static void go(Context ctx, int mode, DeviceInfo targetDeviceInfo) {
        final Intent goIntent = new Intent(ctx, DeviceFileActivity.class);
        goIntent.putExtra(EXTRA_TARGET_WORK_MODE, mode);
        goIntent.putExtra(EXTRA_DEVICE_INFO, targetDeviceInfo);
        ctx.startActivity(goIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @NonNull
    @Override
    protected DefaultPresenter createPresenter() {
        return new DefaultPresenter(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onWifiStateChanged(boolean connected) {
        super.onWifiStateChanged(connected);
        if (!connected) {
            ToastUtils.show(getString(R.string.wifi_disconnected));
            finish();
        }
    }
}
