/*
 * Base presenter that holds a view and gives AutoDispose converters tied to the lifecycle of the
 * owner it is attached to. onCreate records the LifecycleOwner and onDestroy clears both the owner
 * and the view. bindLifecycle therefore works only between those two callbacks and throws outside
 * that window.
 */
package com.pelveren.android.common.mvp;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

public abstract class AbsPresenter<V> implements IPresenter<V> {

    private V view;

    private LifecycleOwner lifecycleOwner;

    public AbsPresenter(V view) {
        this.view = view;
    }

    /**
     * Converter that disposes a stream on the lifecycle event paired with the one it was
     * subscribed in, as AndroidLifecycleScopeProvider decides by default.
     */
    protected <T> AutoDisposeConverter<T> bindLifecycle() {
        if (lifecycleOwner == null) {
            throw new NullPointerException("lifecycle owner is null");
        }
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner));
    }

    public V getView() {
        return view;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        lifecycleOwner = owner;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        lifecycleOwner = null;
        // After destroy, getView returns null, so callers running late must check it.
        view = null;
    }

    /**
     * Disposes on the given event instead of the paired one.
     */
    protected <T> AutoDisposeConverter<T> bindLifecycle(Lifecycle.Event event) {
        if (lifecycleOwner == null) {
            throw new NullPointerException("lifecycle owner is null");
        }
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner, event));
    }
}
