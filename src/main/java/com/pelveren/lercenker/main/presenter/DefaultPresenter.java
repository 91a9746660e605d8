/*
 * Presenter for the Default view with no workflow logic of its own; both bindLifecycle variants
 * are overridden only to hand straight back to AbsPresenter, so their behaviour is unchanged.
 */
package com.pelveren.lercenker.main.presenter;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.main.contract.Default;
import com.uber.autodispose.AutoDisposeConverter;

public class DefaultPresenter extends AbsPresenter<Default.View> implements Default.Presenter {

    public DefaultPresenter(@NonNull Default.View view) {
        super(view);
    }

    @Override
    public <T> AutoDisposeConverter<T> bindLifecycle() {
        return super.bindLifecycle();
    }

    @Override
    public <T> AutoDisposeConverter<T> bindLifecycle(Lifecycle.Event targetEvent) {
        return super.bindLifecycle(targetEvent);
    }
}
