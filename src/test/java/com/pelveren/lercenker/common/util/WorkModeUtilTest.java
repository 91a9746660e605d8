/*
 * Checks WorkModeUtil.getWorkMode. Modes 0 and 1 return the shared PHOTO_MODE and RECORDING_MODE
 * constants, both without a parent (-1). Sub-modes 1015 and 2001 carry parents 1 and 0, and any
 * other mode gets parent -1.
 */
package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelveren.lercenker.common.entity.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkModeUtilTest {

    @Test
    public void photoAndRecordingAreTheSameConstantsEveryTime() {
        // assertSame requires the lookup to hand back the constant objects themselves, not new
        // equal ones.
        assertSame(WorkModeUtil.PHOTO_MODE, WorkModeUtil.getWorkMode(0));
        assertSame(WorkModeUtil.RECORDING_MODE, WorkModeUtil.getWorkMode(1));
        assertEquals(0, WorkModeUtil.PHOTO_MODE.getMode());
        assertEquals(1, WorkModeUtil.RECORDING_MODE.getMode());
        assertEquals(-1, WorkModeUtil.PHOTO_MODE.getParent());
        assertEquals(-1, WorkModeUtil.RECORDING_MODE.getParent());
    }

    @Test
    public void subModesKeepTheirParentAndOthersHaveNone() {
        WorkMode timeLapse = WorkModeUtil.getWorkMode(1015);
        WorkMode timedPhoto = WorkModeUtil.getWorkMode(2001);
        // Mode 2 is not a sub-mode, so its parent is -1 like the top-level modes.
        WorkMode other = WorkModeUtil.getWorkMode(2);

        assertEquals(1015, timeLapse.getMode());
        assertEquals(1, timeLapse.getParent());
        assertEquals(2001, timedPhoto.getMode());
        assertEquals(0, timedPhoto.getParent());
        assertEquals(2, other.getMode());
        assertEquals(-1, other.getParent());
    }
}
