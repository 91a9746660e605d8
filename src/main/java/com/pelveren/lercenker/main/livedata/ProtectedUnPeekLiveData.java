/*
 * Subclasses publish through the two setter overrides, which pass a value on only when it is
 * non-null or nulls are allowed. clean goes around that check to reset the held value to null.
 */
package com.pelveren.lercenker.main.livedata;

import androidx.lifecycle.LiveData;

/**
 * LiveData whose setters are protected (subclasses decide who may publish) and which refuses a
 * null value unless {@link #isAllowNullValue} is set.
 */
public class ProtectedUnPeekLiveData<T> extends LiveData<T> {

    /**
     * When false (the default) a null passed to setValue or postValue is dropped.
     */
    protected boolean isAllowNullValue;

    public ProtectedUnPeekLiveData(T value) {
        super(value);
    }

    public ProtectedUnPeekLiveData() {
        super();
    }

    @Override
    protected void setValue(T value) {
        if (value != null || isAllowNullValue) {
            super.setValue(value);
        }
    }

    @Override
    protected void postValue(T value) {
        if (value != null || isAllowNullValue) {
            // The null check runs on the caller's thread, and LiveData delivers the value later on
            // the main thread.
            super.postValue(value);
        }
    }

    /**
     * Drops the held value, so an observer added later receives nothing until the next set. Main
     * thread only, like setValue.
     */
    public void clean() {
        // Calls super.setValue directly, so the null gets through even when isAllowNullValue is
        // false. Observers that are already active receive that null.
        super.setValue(null);
    }
}
