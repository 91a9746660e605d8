/*
 * Public subclass of ProtectedUnPeekLiveData. Its postValue and setValue overrides are declared
 * public and pass straight to the superclass, and it adds only constructors and a Builder.
 */
package com.pelveren.lercenker.main.livedata;

/**
 * 功能描述：粘性的、非倒灌的
 */
public class UnPeekLiveData<T> extends ProtectedUnPeekLiveData<T> {

    public UnPeekLiveData(T value) {
        super(value);
    }

    public UnPeekLiveData() {
    }

    public static class Builder<T> {
        private boolean isAllowNullValue;

        /**
         * create copies only the null-value flag onto a new, empty instance; the Builder sets
         * nothing else.
         */
        public UnPeekLiveData<T> create() {
            UnPeekLiveData<T> unPeekLiveData = new UnPeekLiveData<>();
            unPeekLiveData.isAllowNullValue = this.isAllowNullValue;
            return unPeekLiveData;
        }

        public Builder<T> setAllowNullValue(boolean allowNullValue) {
            isAllowNullValue = allowNullValue;
            return this;
        }
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

}
