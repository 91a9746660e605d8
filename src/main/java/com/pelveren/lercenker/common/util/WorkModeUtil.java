package com.pelveren.lercenker.common.util;

import com.pelveren.lercenker.common.entity.WorkMode;

/**
 * The camera's work modes: 0 photo, 1 video recording, 1015 time-lapse recording (a kind of
 * recording) and 2001 timed photo (a kind of photo). getWorkMode hands out the same instances
 * every time, so callers may compare them by identity.
 */
public final class WorkModeUtil {

    /** No parent mode. */
    private static final int NO_PARENT = -1;

    public static final WorkMode PHOTO_MODE = new WorkMode(0, NO_PARENT);

    public static final WorkMode RECORDING_MODE = new WorkMode(1, NO_PARENT);

    private static final WorkMode TIME_LAPSE_RECORDING_MODE = new WorkMode(1015, 1);

    private static final WorkMode TIMED_PHOTO_MODE = new WorkMode(2001, 0);

    private WorkModeUtil() {
    }

    /**
     * @return the constant for a known mode number; any other number becomes a mode without a
     * parent
     */
    public static WorkMode getWorkMode(int mode) {
        switch (mode) {
            case 0:
                return PHOTO_MODE;
            case 1:
                return RECORDING_MODE;
            case 1015:
                return TIME_LAPSE_RECORDING_MODE;
            case 2001:
                return TIMED_PHOTO_MODE;
            default:
                return new WorkMode(mode, NO_PARENT);
        }
    }
}
