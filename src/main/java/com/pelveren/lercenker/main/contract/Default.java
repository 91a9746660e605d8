/*
 * Both nested interfaces declare nothing, so any screen can implement them as a placeholder
 * contract.
 */
package com.pelveren.lercenker.main.contract;

/**
 * Contract of the screens that need no presenter work of their own.
 */
public interface Default {

    interface View {
    }

    interface Presenter {
    }
}
