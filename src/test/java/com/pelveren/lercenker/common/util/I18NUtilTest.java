/*
 * Checks that I18NUtil.I18NMenuName renames a camera menu and fills each option's display text
 * from the app's strings in the current language. Menus are built as the camera sends them, with
 * raw names. The test then reads back both the menu name and each option's display value.
 */
package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.R;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class I18NUtilTest {

    /** A camera menu as the camera lists it: its command, its name and its options' names. */
    private static LinkMenu menu(int cmd, String name, String... optionNames) {
        LinkMenu menu = new LinkMenu();
        menu.setCmd(cmd);
        menu.setName(name);
        // Options keep the order of the arguments, so an option's index in getOptions() matches
        // its position in the call.
        List<LinkMenuOption> options = new ArrayList<>();
        for (String optionName : optionNames) {
            LinkMenuOption option = new LinkMenuOption();
            option.setName(optionName);
            options.add(option);
        }
        menu.setOptions(options);
        return menu;
    }

    @Test
    public void labelsTheLoopRecordingMenuInTheChosenLanguage() {
        Context context = ApplicationProvider.getApplicationContext();
        SPUtil.getInstance().init(context);
        MultiLanguageUtil.getInstance().saveLanguageSetting(MultiLanguageUtil.Language.SIMPLIFIED_CHINESE);
        // The language is saved and then applied to this context, so the Chinese labels asserted
        // below come from that locale's resources.
        MultiLanguageUtil.getInstance().setAppLanguage(context);
        // "1MIN" and "3MIN" start with a number and get the localised unit, while "MIN5" has none
        // and passes through unchanged.
        LinkMenu menu = menu(1001, "LOOP_REC", "OFF", "1MIN", "3MIN", "MIN5");
        List<LinkMenuOption> options = menu.getOptions();

        I18NUtil.I18NMenuName(context, menu);

        assertEquals("循环录像", menu.getName());
        assertEquals("关闭", options.get(0).getDisplay());
        assertEquals("1分钟", options.get(1).getDisplay());
        assertEquals("3分钟", options.get(2).getDisplay());
        // no leading number: shown as the camera names it
        assertEquals("MIN5", options.get(3).getDisplay());
    }

    @Test
    public void theGyroCalibrationOptionIsLabelledCalibrateNotOn() {
        Context context = ApplicationProvider.getApplicationContext();
        // No language is set here, so the expected labels are read from the same context's
        // resources and hold in whatever language it uses.
        LinkMenu menu = menu(4007, "GYRO", "OFF", "ON", "CALIBRATION");
        List<LinkMenuOption> options = menu.getOptions();

        I18NUtil.I18NMenuName(context, menu);

        assertEquals(context.getString(R.string.unifiedlink_command_option_off), options.get(0).getDisplay());
        assertEquals(context.getString(R.string.unifiedlink_command_option_on), options.get(1).getDisplay());
        // The third option is named CALIBRATION and must get the calibration label, not the one
        // for ON.
        assertEquals(context.getString(R.string.unifiedlink_command_option_calibration), options.get(2).getDisplay());
    }
}
