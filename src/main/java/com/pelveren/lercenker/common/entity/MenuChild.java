/*
 * Wraps a LinkMenu with display text (content and value) and two flags, isCanClick and
 * hasRightTag, which default to true. Identity rests solely on the wrapped menu: equals and
 * hashCode delegate to it and ignore text and flags.
 */
package com.pelveren.lercenker.common.entity;

import com.pelveren.open.link.LinkMenu;

import java.io.Serializable;

public class MenuChild implements Serializable {

    private String content = null;

    private String value = null;

    /**
     * Starts null. It must be set through setMenu before equals or hashCode is called, because
     * both dereference it.
     */
    private LinkMenu menu = null;

    private boolean isCanClick = true;

    private boolean hasRightTag = true;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MenuChild)) {
            return false;
        }


        MenuChild menuChild = (MenuChild)obj;
        // Only the menus are compared, through LinkMenu.equals. Two children with different
        // content, value or flags but equal menus are equal.
        return this.menu.equals(menuChild.menu);
    }

    public String getContent() {
        return content;
    }

    public LinkMenu getMenu() {
        return menu;
    }

    public String getValue() {
        return value;
    }

    public boolean hasRightTag() {
        return hasRightTag;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the menu. Replacing the menu while the child is in a
        // hash-based collection changes its hash.
        return menu.hashCode();
    }

    public boolean isCanClick() {
        return isCanClick;
    }

    /**
     * Writes isCanClick, which isCanClick() reads back. It does not affect equality.
     */
    public void setCanClick(boolean canClick) {
        isCanClick = canClick;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHasRightTag(boolean hasRightTag) {
        this.hasRightTag = hasRightTag;
    }

    public void setMenu(LinkMenu menu) {
        this.menu = menu;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
