/*
 * Linear searches over a menu list: findMenu matches on cmd, and findActivatedOption uses it, then
 * indexes the menu's options with its active value.
 */
package com.pelveren.lercenker.common.util;

import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import java.util.List;

/**
 * Looks up the device's menus by command.
 */
public final class MenuUtil {

    private MenuUtil() {
    }

    /**
     * @return the first menu of the list with this cmd, or null if there is none
     */
    public static LinkMenu findMenu(List<LinkMenu> menuList, int cmd) {
        if (menuList == null) {
            return null;
        }
        // Null entries are skipped; with duplicate cmds the earliest one wins.
        for (LinkMenu menu : menuList) {
            if (menu != null && menu.getCmd() == cmd) {
                return menu;
            }
        }
        return null;
    }

    /**
     * @return the option at the menu's active index, or null if the menu is missing or its active
     * index points at no option
     */
    public static LinkMenuOption findActivatedOption(List<LinkMenu> menuList, int cmd) {
        LinkMenu menu = findMenu(menuList, cmd);
        if (menu == null || menu.getOptions() == null) {
            return null;
        }
        int active = menu.getActive();
        // Active 3 with three options (indexes 0 to 2) gives null rather than an exception.
        if (active < 0 || active >= menu.getOptions().size()) {
            return null;
        }
        return menu.getOptions().get(active);
    }
}
