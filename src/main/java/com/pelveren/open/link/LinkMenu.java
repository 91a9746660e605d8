/*
 * Mutable bean for one menu entry, holding its command code, name, rule, option list, active
 * value, enabled flag, type and order; equality and hashing use all eight fields.
 */
package com.pelveren.open.link;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class LinkMenu implements Serializable {

    private int cmd;
    private String name;
    private String rule;
    private List<LinkMenuOption> options;
    private int active;
    private boolean enabled;
    private int type;
    private int order;

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        // instanceof also accepts subclasses, and options are compared by List.equals, element by
        // element in order, relying on LinkMenuOption's own equals.
        if (!(o instanceof LinkMenu)) return false;
        LinkMenu linkMenu = (LinkMenu) o;
        return this.cmd == linkMenu.cmd &&
                this.active == linkMenu.active &&
                this.enabled == linkMenu.enabled &&
                this.type == linkMenu.type &&
                this.order == linkMenu.order &&
                Objects.equals(this.name, linkMenu.name) &&
                Objects.equals(this.rule, linkMenu.rule) &&
                Objects.equals(this.options, linkMenu.options);
    }

    public int getActive() {
        return active;
    }

    public int getCmd() {
        return cmd;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so editing it changes the results of this menu's equals and
     * hashCode.
     */
    public List<LinkMenuOption> getOptions() {
        return options;
    }

    public int getOrder() {
        return order;
    }

    public String getRule() {
        return rule;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals so equal menus hash alike; because every field has a
        // setter, changing one after the menu is put in a hash-based collection leaves it under
        // its old hash there.
        return Objects.hash(cmd, name, rule, options, active, enabled, type, order);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setOptions(List<LinkMenuOption> options) {
        this.options = options;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "LinkMenu{" +
                "cmd=" + cmd +
                ", name='" + name + '\'' +
                ", rule='" + rule + '\'' +
                ", options=" + options +
                ", active=" + active +
                ", enabled=" + enabled +
                ", type=" + type +
                ", order=" + order +
                '}';
    }
}
