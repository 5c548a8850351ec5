/*
 * Holds one balance change record as plain mutable state: the amounts before and after the change,
 * a creation time, a kind code, a subject and remark, and the related waybill ID. Each field has
 * its own getter and setter, and none of them checks or changes the value.
 */
package com.allelor.Model;

public class Balance_transactions {
    // fields
    private double after_balance;//操作后余额
    private double before_balance;//操作前余额
    /**
     * created_at is an int stored exactly as passed, with no time conversion, and it reads 0 until
     * it is set.
     */
    private int created_at;
    private int kind;//种类
    private String remark;//备注
    private String subject;//主题
    private int waybill_id;//运单ID

    public double getAfter_balance() {
        return after_balance;
    }

    public double getBefore_balance() {
        return before_balance;
    }

    public int getCreated_at() {
        return created_at;
    }

    public int getKind() {
        return kind;
    }

    public String getRemark() {
        return remark;
    }

    public String getSubject() {
        return subject;
    }

    public int getWaybill_id() {
        return waybill_id;
    }

    public void setAfter_balance(double after_balance) {
        this.after_balance = after_balance;
    }

    public void setBefore_balance(double before_balance) {
        this.before_balance = before_balance;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setWaybill_id(int waybill_id) {
        this.waybill_id = waybill_id;
    }

}
