/*
 * Carries four operating figures as Strings: a description, a user count, a completed waybill
 * count and a platform amount. Plain getters and setters store and return the text unchanged.
 */
package com.allelor.Model;

public class Operate_data {
    private String description;
    /**
     * The counts and the amount are Strings, so no arithmetic or number formatting happens here,
     * and unset ones read null.
     */
    private String user_count;//用户数量
    private String waybill_count;//完成运单数
    private String platform_amount;//平台金额

    public String getDescription() {
        return description;
    }

    public String getPlatform_amount() {
        return platform_amount;
    }

    public String getUser_count() {
        return user_count;
    }

    public String getWaybill_count() {
        return waybill_count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlatform_amount(String platform_amount) {
        this.platform_amount = platform_amount;
    }

    public void setUser_count(String user_count) {
        this.user_count = user_count;
    }

    public void setWaybill_count(String waybill_count) {
        this.waybill_count = waybill_count;
    }
}
