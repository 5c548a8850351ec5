/*
 * Holds one waybill record as a flat set of private fields. Each field is reached through a plain
 * getter and setter that store or return the value with no checks, conversion or defaults. The
 * only nested data is the waybill_products list of WaybillProducts, and each of its entries
 * carries its own waybill_id and ProductParams. No call order is required: an instance is filled
 * one setter at a time and can be read at any point, with unset fields reading 0, false or null.
 * Implementing Serializable lets instances go through Java object serialization.
 */
package com.allelor.Model;

import java.io.Serializable;
import java.util.List;

/**
 * No constructor is declared, so Java supplies the public no-argument one, and a new instance
 * starts with every field at its type default until the setters fill it.
 */
public class WaybillDetails implements Serializable {

    /**
     * Ids such as account_id, address_id and carrier_id are primitive ints, so an id that was
     * never set reads 0 and cannot be told apart from an explicit 0.
     */
    private int account_id;
    private int address_id;
    /**
     * The _at fields are ints too, so each holds a whole number up to 2,147,483,647. One that was
     * never set reads 0, so a caller cannot tell a missing value from a zero one.
     */
    private int arrival_at;
    private int carrier_id;
    /**
     * city, company, county, mobile, name, phone, province, street, town, x and y each have a to_
     * counterpart further down, and the two groups are stored independently with nothing here
     * keeping them in step.
     */
    private String city;
    private String company;
    private int confirm_at;
    private String county;
    private int created_at;
    private String created_ip;
    private String created_method;
    /**
     * cube, distance and weight are doubles, so they keep fractions with binary rounding; adding
     * weights of 0.1 and 0.2 gives 0.30000000000000004 rather than 0.3.
     */
    private double cube;
    private String custom_num;
    private int decided_at;
    private double distance;
    private int driver_id;
    private String ed_by;
    private int id;
    private int loading_at;
    private String mobile;
    private String name;
    private int order_id;
    /**
     * Prices are kept as Strings, unlike the double weight and cube, so any arithmetic needs a
     * parse such as new BigDecimal(original_price). That parse throws NumberFormatException on
     * non-numeric text and NullPointerException while the field is still null.
     */
    private String original_price;
    /**
     * own_delivery is an int rather than a boolean like split, and its setter accepts any int
     * value.
     */
    private int own_delivery;
    private int package_num;
    private int parent_id;
    private String phone;
    private int plan_id;
    private int plan_loading_at;
    private int product_type_id;
    private String province;
    private int received_at;
    private int release_at;
    /**
     * release_count and reserve_count are independent ints, and nothing compares them or stops
     * either from going negative.
     */
    private int release_count;
    private int release_no;
    private String release_price;
    private int release_type;
    private String remark;
    private int report_at;
    private int reserve_count;
    /**
     * shipment_control has an is-prefixed getter, so bean introspection reports it as property
     * shipment_control, and it reads false until set.
     */
    private boolean shipment_control;
    private int site_id;
    private boolean split;
    /**
     * status takes any int, and this class enforces no list of allowed codes or order of changes.
     */
    private int status;
    private String street;
    private int to_address_id;
    private String to_city;
    private String to_company;
    private String to_county;
    private String to_mobile;
    private String to_name;
    private String to_phone;
    private String to_province;
    private String to_street;
    private String to_town;
    /**
     * to_x and to_y are Strings, so a numeric use needs the caller to parse them;
     * Double.parseDouble("12.5") gives 12.5, and a null field throws NullPointerException.
     */
    private String to_x;
    private String to_y;
    private String town;
    private String transaction_price;
    private int transport_mode_id;
    private int updated_at;
    private String updated_by;
    private String updated_ip;
    private String updated_method;
    private int user_id;
    private int vehicle_id;
    private int vehicle_type_id;
    /**
     * The list is held by reference: setWaybill_products keeps the exact List passed in and
     * getWaybill_products returns that same object, so a change made through either shows up in
     * both. It is null until set, so callers iterating it need a null check.
     */
    private List<WaybillProducts> waybill_products;
    private double weight;
    private String x;
    private String y;

    /**
     * rating sits apart from the alphabetical block above. With an is-prefixed getter, it appears
     * to bean introspection as property rating, and it reads false until set.
     */
    private boolean rating;

    public boolean isRating() {
        return rating;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    /**
     * Accessor names keep the underscore, so JavaBeans introspection lowercases only the first
     * letter of Account_id and exposes the property as account_id.
     */
    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getAddress_id() {
        return address_id;
    }

    public void setAddress_id(int address_id) {
        this.address_id = address_id;
    }

    public int getArrival_at() {
        return arrival_at;
    }

    public void setArrival_at(int arrival_at) {
        this.arrival_at = arrival_at;
    }

    public int getCarrier_id() {
        return carrier_id;
    }

    public void setCarrier_id(int carrier_id) {
        this.carrier_id = carrier_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getConfirm_at() {
        return confirm_at;
    }

    public void setConfirm_at(int confirm_at) {
        this.confirm_at = confirm_at;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public int getCreated_at() {
        return created_at;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public String getCreated_ip() {
        return created_ip;
    }

    /**
     * created_ip and created_method are Strings stored exactly as given, with no format check.
     */
    public void setCreated_ip(String created_ip) {
        this.created_ip = created_ip;
    }

    public String getCreated_method() {
        return created_method;
    }

    public void setCreated_method(String created_method) {
        this.created_method = created_method;
    }

    public double getCube() {
        return cube;
    }

    public void setCube(double cube) {
        this.cube = cube;
    }

    public String getCustom_num() {
        return custom_num;
    }

    public void setCustom_num(String custom_num) {
        this.custom_num = custom_num;
    }

    public int getDecided_at() {
        return decided_at;
    }

    public void setDecided_at(int decided_at) {
        this.decided_at = decided_at;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public String getEd_by() {
        return ed_by;
    }

    public void setEd_by(String ed_by) {
        this.ed_by = ed_by;
    }

    /**
     * id is a plain int, like order_id, parent_id and plan_id, and nothing here resolves any of
     * them to other objects.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLoading_at() {
        return loading_at;
    }

    public void setLoading_at(int loading_at) {
        this.loading_at = loading_at;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public String getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(String original_price) {
        this.original_price = original_price;
    }

    public int getOwn_delivery() {
        return own_delivery;
    }

    public void setOwn_delivery(int own_delivery) {
        this.own_delivery = own_delivery;
    }

    /**
     * package_num is an int count with no check against the size of waybill_products, so the two
     * can disagree.
     */
    public int getPackage_num() {
        return package_num;
    }

    public void setPackage_num(int package_num) {
        this.package_num = package_num;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(int plan_id) {
        this.plan_id = plan_id;
    }

    public int getPlan_loading_at() {
        return plan_loading_at;
    }

    public void setPlan_loading_at(int plan_loading_at) {
        this.plan_loading_at = plan_loading_at;
    }

    public int getProduct_type_id() {
        return product_type_id;
    }

    public void setProduct_type_id(int product_type_id) {
        this.product_type_id = product_type_id;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getReceived_at() {
        return received_at;
    }

    public void setReceived_at(int received_at) {
        this.received_at = received_at;
    }

    public int getRelease_at() {
        return release_at;
    }

    public void setRelease_at(int release_at) {
        this.release_at = release_at;
    }

    public int getRelease_count() {
        return release_count;
    }

    public void setRelease_count(int release_count) {
        this.release_count = release_count;
    }

    public int getRelease_no() {
        return release_no;
    }

    public void setRelease_no(int release_no) {
        this.release_no = release_no;
    }

    public String getRelease_price() {
        return release_price;
    }

    public void setRelease_price(String release_price) {
        this.release_price = release_price;
    }

    public int getRelease_type() {
        return release_type;
    }

    public void setRelease_type(int release_type) {
        this.release_type = release_type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getReport_at() {
        return report_at;
    }

    public void setReport_at(int report_at) {
        this.report_at = report_at;
    }

    public int getReserve_count() {
        return reserve_count;
    }

    public void setReserve_count(int reserve_count) {
        this.reserve_count = reserve_count;
    }

    public boolean isShipment_control() {
        return shipment_control;
    }

    public void setShipment_control(boolean shipment_control) {
        this.shipment_control = shipment_control;
    }

    public int getSite_id() {
        return site_id;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    /**
     * split is a plain flag; setting it to true does not touch parent_id, waybill_products or any
     * other field.
     */
    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public int getTo_address_id() {
        return to_address_id;
    }

    public void setTo_address_id(int to_address_id) {
        this.to_address_id = to_address_id;
    }

    public String getTo_city() {
        return to_city;
    }

    public void setTo_city(String to_city) {
        this.to_city = to_city;
    }

    public String getTo_company() {
        return to_company;
    }

    public void setTo_company(String to_company) {
        this.to_company = to_company;
    }

    public String getTo_county() {
        return to_county;
    }

    public void setTo_county(String to_county) {
        this.to_county = to_county;
    }

    public String getTo_mobile() {
        return to_mobile;
    }

    public void setTo_mobile(String to_mobile) {
        this.to_mobile = to_mobile;
    }

    public String getTo_name() {
        return to_name;
    }

    public void setTo_name(String to_name) {
        this.to_name = to_name;
    }

    public String getTo_phone() {
        return to_phone;
    }

    public void setTo_phone(String to_phone) {
        this.to_phone = to_phone;
    }

    public String getTo_province() {
        return to_province;
    }

    public void setTo_province(String to_province) {
        this.to_province = to_province;
    }

    public String getTo_street() {
        return to_street;
    }

    public void setTo_street(String to_street) {
        this.to_street = to_street;
    }

    public String getTo_town() {
        return to_town;
    }

    public void setTo_town(String to_town) {
        this.to_town = to_town;
    }

    public String getTo_x() {
        return to_x;
    }

    public void setTo_x(String to_x) {
        this.to_x = to_x;
    }

    public String getTo_y() {
        return to_y;
    }

    public void setTo_y(String to_y) {
        this.to_y = to_y;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getTransaction_price() {
        return transaction_price;
    }

    public void setTransaction_price(String transaction_price) {
        this.transaction_price = transaction_price;
    }

    public int getTransport_mode_id() {
        return transport_mode_id;
    }

    public void setTransport_mode_id(int transport_mode_id) {
        this.transport_mode_id = transport_mode_id;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    /**
     * updated_at, updated_by, updated_ip and updated_method are each set separately, and changing
     * any other field does not update them.
     */
    public void setUpdated_at(int updated_at) {
        this.updated_at = updated_at;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public String getUpdated_ip() {
        return updated_ip;
    }

    public void setUpdated_ip(String updated_ip) {
        this.updated_ip = updated_ip;
    }

    public String getUpdated_method() {
        return updated_method;
    }

    public void setUpdated_method(String updated_method) {
        this.updated_method = updated_method;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public int getVehicle_type_id() {
        return vehicle_type_id;
    }

    public void setVehicle_type_id(int vehicle_type_id) {
        this.vehicle_type_id = vehicle_type_id;
    }

    public List<WaybillProducts> getWaybill_products() {
        return waybill_products;
    }

    /**
     * Passing null here makes later getWaybill_products calls return null, while an empty list is
     * kept as given.
     */
    public void setWaybill_products(List<WaybillProducts> waybill_products) {
        this.waybill_products = waybill_products;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getX() {
        return x;
    }

    /**
     * x and y are Strings like to_x and to_y, so they need the same parse before any numeric use.
     */
    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }
}
