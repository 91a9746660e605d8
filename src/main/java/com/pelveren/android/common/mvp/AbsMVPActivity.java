/*
 * Base activity that creates its presenter inside onCreate and registers it with the activity's
 * Lifecycle, so the presenter gets the lifecycle callbacks from then on.
 */
package com.pelveren.android.common.mvp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity side of MVP. The presenter is created in onCreate, before the subclass's own onCreate
 * code runs, and follows this activity's lifecycle as an observer, so that it has a lifecycle
 * owner for its Rx bindings.
 */
public abstract class AbsMVPActivity<V, P extends IPresenter<V>> extends AppCompatActivity {

    protected P mPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using mPresenter; createPresenter runs here,
        // before any field the subclass sets later in its own onCreate.
        mPresenter = createPresenter();
        getLifecycle().addObserver(mPresenter);
    }

    @NonNull
    protected abstract P createPresenter();
}
