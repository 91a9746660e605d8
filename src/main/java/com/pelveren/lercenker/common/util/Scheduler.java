package com.pelveren.lercenker.common.util;

import io.reactivex.schedulers.Schedulers;

public class Scheduler {

    private Scheduler() {
    }

    /**
     * Runs the task on a background (io) thread.
     */
    public static void sub(Runnable task) {
        Schedulers.io().scheduleDirect(task);
    }
}
