/*
 * Holds a cargo owner summary: name, audit code, average_store value and the sent and completed
 * waybill counts, each read and written through plain accessors. It implements Serializable
 * without declaring serialVersionUID, so Java serialization computes one from the class's
 * structure.
 */
package com.allelor.Model;

import java.io.Serializable;

public class Owner implements Serializable {
    // fields
    private int audit;//审核
    /**
     * average_store is a double stored as given; nothing here computes it from the waybill counts.
     */
    private double average_store;
    private String name;
    private int sent_waybill_count;//已发送的运单数
    private int success_waybill_count;//运单完成数/已完成

    public int getAudit() {
        return audit;
    }

    public double getAverage_store() {
        return average_store;
    }

    public String getName() {
        return name;
    }

    public int getSent_waybill_count() {
        return sent_waybill_count;
    }

    public int getSuccess_waybill_count() {
        return success_waybill_count;
    }

    public void setAudit(int audit) {
        this.audit = audit;
    }

    public void setAverage_store(double average_store) {
        this.average_store = average_store;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSent_waybill_count(int sent_waybill_count) {
        this.sent_waybill_count = sent_waybill_count;
    }

    public void setSuccess_waybill_count(int success_waybill_count) {
        this.success_waybill_count = success_waybill_count;
    }
}
