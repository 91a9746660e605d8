/*
 * Creates the fragment's presenter in onCreate and registers it as an observer of the fragment's
 * lifecycle, so it gets the lifecycle events from then on.
 */
package com.pelveren.lercenker.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelveren.android.common.mvp.AbsPresenter;

/**
 * Fragment side of MVP: the presenter is created in onCreate and follows this fragment's
 * lifecycle as an observer.
 */
public abstract class BaseMVPFragment<V, P extends AbsPresenter<V>> extends Fragment {

    protected P mPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before it is registered, so createPresenter must return a non-null presenter by
        // the time super.onCreate has run.
        mPresenter = createPresenter();
        getLifecycle().addObserver(mPresenter);
    }

    @NonNull
    protected abstract P createPresenter();
}
