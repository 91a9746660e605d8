package com.pelveren.android.common.mvp;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * A presenter follows its view's lifecycle once the view registers it as an observer.
 */
public interface IPresenter<V> extends DefaultLifecycleObserver {
}
