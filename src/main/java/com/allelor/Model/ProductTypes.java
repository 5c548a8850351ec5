/*
 * Holds one product type as plain mutable fields, each with a getter and a setter. Nothing is
 * validated or derived, so a read returns the last value set, or the Java default (0, false or
 * null) if it was never set.
 */
package com.allelor.Model;

public class ProductTypes {

    private int id;
    private String name;
    private boolean enable;
    private int orderby;
    /**
     * adg_id is text, so any value, null included, is stored unchanged. Because the getter is
     * named getAdg_id, bean tools see the property name adg_id.
     */
    private String adg_id;

    public String getAdg_id() {
        return adg_id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrderby() {
        return orderby;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setAdg_id(String adg_id) {
        this.adg_id = adg_id;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderby(int orderby) {
        this.orderby = orderby;
    }
}
