/*
 * Holds one entry of the waybill_products list kept by WaybillDetails, as fields read and written
 * through plain getters and setters with no checks. Besides its own id, it stores waybill_id and
 * product_id as plain ints, and nothing in it ties waybill_id to the id of the WaybillDetails
 * whose list contains it. Nested data goes one level further through the ProductParams reference.
 */
package com.allelor.Model;

/**
 * Java supplies the no-argument constructor, so a new entry starts with ints at 0,
 * transport_unit_qty at 0.0 and every reference null.
 */
public class WaybillProducts {

    private String cause;
    private int created_at;
    private String custom_num;
    private int damage_cause_id;
    /**
     * damage_total is a String while the damage ids are ints, so totals need parsing before
     * arithmetic.
     */
    private String damage_total;
    private int damage_type_id;
    private int id;
    private int product_id;

    /**
     * Held by reference: the getter returns the same ProductParams object the setter stored, or
     * null if none was set.
     */
    private ProductParams product_params;
    private String product_unit;
    /**
     * qty and receive_qty are Strings while transport_unit_qty is a double, so comparing ordered
     * against received amounts means parsing both first; new BigDecimal("3").compareTo(new
     * BigDecimal("3.0")) gives 0.
     */
    private String qty;
    private String receive_qty;
    private double transport_unit_qty;
    private String type;
    private int updated_at;
    private int waybill_id;


    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public int getCreated_at() {
        return created_at;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public String getCustom_num() {
        return custom_num;
    }

    public void setCustom_num(String custom_num) {
        this.custom_num = custom_num;
    }

    public int getDamage_cause_id() {
        return damage_cause_id;
    }

    public void setDamage_cause_id(int damage_cause_id) {
        this.damage_cause_id = damage_cause_id;
    }

    public String getDamage_total() {
        return damage_total;
    }

    public void setDamage_total(String damage_total) {
        this.damage_total = damage_total;
    }

    public int getDamage_type_id() {
        return damage_type_id;
    }

    public void setDamage_type_id(int damage_type_id) {
        this.damage_type_id = damage_type_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    public ProductParams getProduct_params() {
        return product_params;
    }

    public void setProduct_params(ProductParams product_params) {
        this.product_params = product_params;
    }

    public String getProduct_unit() {
        return product_unit;
    }

    public void setProduct_unit(String product_unit) {
        this.product_unit = product_unit;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getReceive_qty() {
        return receive_qty;
    }

    public void setReceive_qty(String receive_qty) {
        this.receive_qty = receive_qty;
    }

    public double getTransport_unit_qty() {
        return transport_unit_qty;
    }

    public void setTransport_unit_qty(double transport_unit_qty) {
        this.transport_unit_qty = transport_unit_qty;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(int updated_at) {
        this.updated_at = updated_at;
    }

    public int getWaybill_id() {
        return waybill_id;
    }

    public void setWaybill_id(int waybill_id) {
        this.waybill_id = waybill_id;
    }
}
