/*
 * Checks MenuUtil's lookups in a list of camera menus. findMenu returns the menu with a given
 * command, and findActivatedOption returns the option at that menu's active index, as the same
 * object. Both give null when no menu has the command or when the active index falls outside the
 * options.
 */
package com.pelveren.lercenker.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuUtilTest {

    /**
     * active is an index into the options, which keep the order of names. This helper does not
     * check the range, so the out-of-range cases below can be built.
     */
    private static LinkMenu menu(int cmd, int active, String... names) {
        LinkMenu menu = new LinkMenu();
        menu.setCmd(cmd);
        menu.setActive(active);
        LinkMenuOption[] options = new LinkMenuOption[names.length];
        for (int i = 0; i < names.length; i++) {
            options[i] = new LinkMenuOption();
            options[i].setName(names[i]);
        }
        menu.setOptions(Arrays.asList(options));
        return menu;
    }

    @Test
    public void findsTheMenuOfACmdAndItsActiveOption() {
        LinkMenu mic = menu(1007, 1, "OFF", "ON");
        LinkMenu timedPhoto = menu(2001, 2, "OFF", "Single", "5S");
        List<LinkMenu> menus = Arrays.asList(mic, timedPhoto);

        assertSame(timedPhoto, MenuUtil.findMenu(menus, 2001));
        assertSame(mic.getOptions().get(1), MenuUtil.findActivatedOption(menus, 1007));
        assertSame(timedPhoto.getOptions().get(2), MenuUtil.findActivatedOption(menus, 2001));
    }

    @Test
    public void givesNullForAMissingMenuOrAnActiveIndexWithoutOption() {
        List<LinkMenu> menus = Arrays.asList(menu(1013, 3, "A", "B"), menu(1023, -1, "OFF", "ON"));

        assertNull(MenuUtil.findMenu(menus, 4013));
        assertNull(MenuUtil.findActivatedOption(menus, 4013));
        // Active index 3 with only two options, and -1 on the next line, both lie outside the
        // option list.
        assertNull(MenuUtil.findActivatedOption(menus, 1013));
        assertNull(MenuUtil.findActivatedOption(menus, 1023));
    }
}
