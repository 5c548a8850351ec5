/*
 * Carries one reservation record as a mutable, serializable bean. Each field pairs with a plain
 * getter and setter, and no method checks, converts or derives anything. Every field is a
 * primitive or a String, so Java serialization of an instance needs no other serializable types.
 * Fields that were never set read as 0, 0.0 or null, so a caller cannot tell an unset id from an
 * id of 0.
 */
package com.allelor.Model;

import java.io.Serializable;

public class Reserve implements Serializable {

    /**
     * plan_id, waybill_id, site_id, driver_id, vehicle_id and account_id are plain ints, and this
     * class enforces no link between them. Setting driver_id does not update driver_name,
     * driver_mobile or driver_rating, so callers must keep them consistent.
     */
    private int id;
    private int plan_id;
    private int waybill_id;
    private int site_id;
    /**
     * status and pay_way are bare ints, and no set of allowed values is checked, so any int is
     * stored.
     */
    private int status;
    /**
     * price is kept as text, so it is never parsed or rounded here. Callers that compute with it
     * must parse it themselves and handle null or non-numeric text.
     */
    private String price;
    private int pay_way;
    private int driver_id;
    private String driver_name;
    private String driver_mobile;
    private String driver_rating;
    private int vehicle_id;
    /**
     * vehicle_length and vehicle_limit_weight are doubles, while vehicle_age,
     * vehicle_finished_count and vehicle_frequently are Strings. Only the two doubles can be
     * compared as numbers without parsing.
     */
    private double vehicle_length;
    private double vehicle_limit_weight;
    private String vehicle_type;
    private String vehicle_station;
    private String vehicle_age;
    private String vehicle_finished_count;
    private String vehicle_frequently;
    /**
     * last_x and last_y have separate setters, and nothing keeps them set together, so one can be
     * null while the other holds a value.
     */
    private String last_x;
    private String last_y;
    private int account_id;
    private String account_short_name;
    /**
     * created_at and updated_at are ints, so a stored time must fit in the signed 32-bit range. A
     * long value must be narrowed before it reaches the setter.
     */
    private int created_at;
    private String created_by;
    private String created_method;
    private String created_ip;
    private int updated_at;
    private String updated_by;
    private String updated_method;
    private String updated_ip;
    private String license_plate;
    /**
     * ip is a separate field from created_ip and updated_ip. Each setter writes only its own
     * field, so none of the three follows the others.
     */
    private String ip;

    /**
     * Every getter in this class returns the field exactly as held, with no fallback or
     * formatting.
     */
    public int getAccount_id() {
        return account_id;
    }

    public String getAccount_short_name() {
        return account_short_name;
    }

    public int getCreated_at() {
        return created_at;
    }

    public String getCreated_by() {
        return created_by;
    }

    public String getCreated_ip() {
        return created_ip;
    }

    public String getCreated_method() {
        return created_method;
    }

    public int getDriver_id() {
        return driver_id;
    }

    public String getDriver_mobile() {
        return driver_mobile;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getDriver_rating() {
        return driver_rating;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getLast_x() {
        return last_x;
    }

    public String getLast_y() {
        return last_y;
    }

    public String getLicense_plate() {
        return license_plate;
    }

    public int getPay_way() {
        return pay_way;
    }

    public int getPlan_id() {
        return plan_id;
    }

    /**
     * Returns null when no price was set, not an empty string or zero.
     */
    public String getPrice() {
        return price;
    }

    public int getSite_id() {
        return site_id;
    }

    public int getStatus() {
        return status;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public String getUpdated_ip() {
        return updated_ip;
    }

    public String getUpdated_method() {
        return updated_method;
    }

    public String getVehicle_age() {
        return vehicle_age;
    }

    public String getVehicle_finished_count() {
        return vehicle_finished_count;
    }

    public String getVehicle_frequently() {
        return vehicle_frequently;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    /**
     * Returns 0.0 when no length was set, so 0.0 does not show whether a real measurement exists.
     */
    public double getVehicle_length() {
        return vehicle_length;
    }

    public double getVehicle_limit_weight() {
        return vehicle_limit_weight;
    }

    public String getVehicle_station() {
        return vehicle_station;
    }

    public String getVehicle_type() {
        return vehicle_type;
    }

    public int getWaybill_id() {
        return waybill_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setAccount_short_name(String account_short_name) {
        this.account_short_name = account_short_name;
    }

    /**
     * Takes an int, so a millisecond clock value would overflow here. Callers pass whatever unit
     * they use, narrowed to 32 bits.
     */
    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public void setCreated_ip(String created_ip) {
        this.created_ip = created_ip;
    }

    public void setCreated_method(String created_method) {
        this.created_method = created_method;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public void setDriver_mobile(String driver_mobile) {
        this.driver_mobile = driver_mobile;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public void setDriver_rating(String driver_rating) {
        this.driver_rating = driver_rating;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLast_x(String last_x) {
        this.last_x = last_x;
    }

    public void setLast_y(String last_y) {
        this.last_y = last_y;
    }

    /**
     * Stores the plate text unchanged, with no trimming or case folding.
     */
    public void setLicense_plate(String license_plate) {
        this.license_plate = license_plate;
    }

    public void setPay_way(int pay_way) {
        this.pay_way = pay_way;
    }

    public void setPlan_id(int plan_id) {
        this.plan_id = plan_id;
    }

    /**
     * Accepts null or any text unchanged. A value such as "12.50" stays text until a caller parses
     * it.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    /**
     * Stores any int, including negative values, without checking it against a known status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdated_at(int updated_at) {
        this.updated_at = updated_at;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public void setUpdated_ip(String updated_ip) {
        this.updated_ip = updated_ip;
    }

    public void setUpdated_method(String updated_method) {
        this.updated_method = updated_method;
    }

    public void setVehicle_age(String vehicle_age) {
        this.vehicle_age = vehicle_age;
    }

    public void setVehicle_finished_count(String vehicle_finished_count) {
        this.vehicle_finished_count = vehicle_finished_count;
    }

    public void setVehicle_frequently(String vehicle_frequently) {
        this.vehicle_frequently = vehicle_frequently;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public void setVehicle_length(double vehicle_length) {
        this.vehicle_length = vehicle_length;
    }

    public void setVehicle_limit_weight(double vehicle_limit_weight) {
        this.vehicle_limit_weight = vehicle_limit_weight;
    }

    public void setVehicle_station(String vehicle_station) {
        this.vehicle_station = vehicle_station;
    }

    public void setVehicle_type(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public void setWaybill_id(int waybill_id) {
        this.waybill_id = waybill_id;
    }
}
