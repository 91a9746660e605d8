/*
 * Holds one battery reading, with its state, working power and percent, as a mutable Serializable
 * value whose equality and hash cover all three fields.
 */
package com.pelveren.open.link;

import java.io.Serializable;

public class LinkBattery implements Serializable {

    private int state;

    private int workingPower;

    private int percent;

    /**
     * Equal only when all three ints match, which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (!(object instanceof LinkBattery)) {
            return false;
        }

        LinkBattery other = (LinkBattery) object;
        if (state != other.state) {
            return false;
        }

        if (workingPower != other.workingPower) {
            return false;
        }

        return percent == other.percent;
    }

    public int getState() {

        return state;
    }

    public int getWorkingPower() {

        return workingPower;
    }

    public int getPercent() {

        return percent;
    }

    @Override
    public int hashCode() {

        // Mixes the fields with the usual 31 multiplier; for example state 1, workingPower 2 and
        // percent 3 give (31*1+2)*31+3 = 1026.
        int result = state;
        result = 31 * result + workingPower;
        result = 31 * result + percent;

        return result;
    }

    public void setState(int state) {

        this.state = state;
    }

    public void setWorkingPower(int workingPower) {

        this.workingPower = workingPower;
    }

    public void setPercent(int percent) {

        this.percent = percent;
    }

    @Override
    public String toString() {

        return "LinkBattery{" +
                "state=" + state +
                ", workingPower=" + workingPower +
                ", percent=" + percent +
                '}';
    }
}
