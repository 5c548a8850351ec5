/*
 * Holds a waybill's point value and its confirmation time as plain int fields with getters and
 * setters. Unset fields read as 0, and the setters accept any int.
 */
package com.allelor.Model;

public class Scores {

    private int waybill_id;

    private int confirm_at;
    private int point;

    public int getConfirm_at() {
        return confirm_at;
    }

    public int getPoint() {
        return point;
    }

    public int getWaybill_id() {
        return waybill_id;
    }

    public void setConfirm_at(int confirm_at) {
        this.confirm_at = confirm_at;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setWaybill_id(int waybill_id) {
        this.waybill_id = waybill_id;
    }
}
