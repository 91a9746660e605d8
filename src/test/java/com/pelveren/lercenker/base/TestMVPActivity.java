/*
 * A minimal activity on BaseMVPActivity with a DefaultPresenter, for tests that need a real
 * screen. presenter() exposes the protected presenter, and onActivityResult records the last
 * request and result codes.
 */
package com.pelveren.lercenker.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.lercenker.main.contract.Default;
import com.pelveren.lercenker.main.presenter.DefaultPresenter;

/**
 * A bare screen on the app's MVP base for the foundation tests; it keeps the last activity result.
 */
public class TestMVPActivity extends BaseMVPActivity<Default.View, DefaultPresenter> implements Default.View {

    /**
     * Stays -1 until a result arrives, so tests can tell that none came.
     */
    public int lastRequestCode = -1;
    public int lastResultCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view is inflated.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    protected DefaultPresenter createPresenter() {
        return new DefaultPresenter(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recorded after the base class has handled the result.
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
    }

    public DefaultPresenter presenter() {
        return mPresenter;
    }
}
