/*
 * Holds one freight-source record (a waybill) as a serializable, mutable bean. It has private
 * fields for parties, pickup and destination addresses, cargo measures, prices, vehicle details,
 * status codes, time fields and boolean flags, and each field has one getter and one setter. No
 * method computes, validates or cross-checks anything: setters store the given value, and getters
 * return it. The no-argument constructor is the only way to create an instance, so objects start
 * with default values and are filled field by field. The nested Owner is the only field that
 * refers to another object of this program.
 */
package com.allelor.Model;

import java.io.Serializable;

/**
 * <pre> 结构：轨迹--运单/货源
 *****************************************************************************
 * Function:货源实体类
 *
 *****************************************************************************
 * </pre>
 */
public class Waybill implements Serializable
{

    /**
     * All fields are private and none is final, so any setter can change a record at any time,
     * including after serialization or sharing. A field that was never set keeps its Java default:
     * 0 for int, 0.0 for double, false for boolean and null for String or Owner.
     */
    private int account_id;
    private int address_id;
    /**
     * Every field ending in _at is a plain int. No setter converts, range-checks or orders these
     * values, so a value such as 0 can mean either unset or a real zero, and nothing keeps one
     * time later than another.
     */
    private int arrival_at;
    private int carrier_id;
    /**
     * The origin address is split into province, city, county, town and street text fields, plus
     * the x and y strings further down. These fields are independent, so changing city does not
     * clear or update street or the coordinates.
     */
    private String city;
    private String company;
    private int confirm_at;
    private int confirm_status;
    private String county;
    private int created_at;
    private String created_ip;
    private String created_method;
    /**
     * Cube, distance and weight are doubles stored as given, with no unit conversion or rounding.
     * A negative or NaN value is accepted like any other.
     */
    private double cube;
    private String custom_num;
    private int decided_at;
    private double distance;
    private int driver_id;
    private String driver_mobile;
    private String driver_name2;
    private String ed_by;

    private int first_plan_loading_at;
    private int id;
    private int kind;
    private int last_message;
    private int leave_at;
    private String license_plate;
    private int loading_at;
    private String mobile;
    private String name;
    private int order_id;
    /**
     * Prices are held as text: original_price here, and release_price, transaction_price and
     * waybill_release_price below. Code that needs a number must parse the String itself, and a
     * field that was never set is null, so parsing it throws.
     */
    private String original_price;
    private int own_delivery;
    /**
     * The only object-valued field. For Java serialization of a Waybill to succeed, this reference
     * must be null or point to an object whose class is serializable, because default
     * serialization writes the referenced object as well.
     */
    private Owner owner;
    private int owner_audit;
    private double owner_average_store;
    private String owner_name;
    private int package_num;
    private int parent_id;
    private int pay_way;
    /**
     * The text pay_way_show is separate from the int pay_way and from selected_pay_way below.
     * Nothing here keeps the three fields consistent, so a caller that changes one must update the
     * others itself.
     */
    private String pay_way_show;
    private String phone;

    private int plan_id;

    private int plan_loading_at;

    private int price_type;

    private String product_description;

    private int product_type_id;

    private String product_type_name;

    private String province;

    private int received_at;

    private int release_at;

    /**
     * Release_count, release_no, reserve_count and the two waybill counters below are separate
     * ints with no link between them. For example, setting sent_waybill_count to 3 does not change
     * success_waybill_count or reserve_count.
     */
    private int release_count;

    private int release_no;

    private String release_price;

    private int release_type;

    private String remark;

    private int report_at;

    private int reserve_count;

    private int selected_pay_way;

    private int sent_waybill_count;

    private int site_id;
    /**
     * The status codes (status, confirm_status, kind, release_type, price_type, owner_audit,
     * own_delivery) are plain ints. Any integer is accepted, and the meaning of each value is set
     * by the code that reads them.
     */
    private int status;
    private String street;
    private int success_waybill_count;
    private int time_limit;
    /**
     * The to_-prefixed fields mirror the origin fields: address id, province, city, county, town,
     * street, x, y, name, company, mobile and phone. They are stored independently, so copying an
     * origin into a destination means calling each to_ setter.
     */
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
     * Coordinates (x, y, to_x, to_y, vehicle_last_x, vehicle_last_y) are kept as Strings, and none
     * of them is parsed or checked here. A distance worked out from them is not written back into
     * the distance field by this class.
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

    private String vehicle_category_name;

    private int vehicle_id;

    private String vehicle_last_x;

    private String vehicle_last_y;

    private int vehicle_type_id;

    private String vehicle_type_name;

    private int waybill_release_point;

    private String waybill_release_price;

    private double weight;

    private String x;

    private String y;

    /**
     * The boolean flags below all start as false. A flag that was never set reads the same as one
     * explicitly set to false.
     */
    private boolean rating;//是否已评价

    private boolean payed;//是否已支付

    private boolean reserved;

    /**
     * Because the field itself is named isCheck, the accessors are isCheck() and setCheck(), and
     * JavaBeans introspection sees a property called check, not isCheck.
     */
    private boolean isCheck;

    private boolean split;//货源是否可拆分

    private boolean collected;//货源是否已收藏

    private boolean shipment_control;

    /**
     * Sets isCheck to false, which is the value a boolean field has by default anyway. Every other
     * field is left at its default, so an empty record has zero ids, zero measures, null texts and
     * a null owner.
     */
    public Waybill(){
        isCheck = false;
    }

    /**
     * From here on, each accessor pair follows JavaBeans naming: the property name is the text
     * after get, set or is, copied with the underscores kept. Renaming a method renames the
     * property that reflection-based tools see, even if the field name stays the same.
     */
    public int getAccount_id()
    {
        return account_id;
    }

    public void setAccount_id(int account_id)
    {
        this.account_id = account_id;
    }

    public int getAddress_id()
    {
        return address_id;
    }

    public void setAddress_id(int address_id)
    {
        this.address_id = address_id;
    }

    public int getArrival_at()
    {
        return arrival_at;
    }

    public void setArrival_at(int arrival_at)
    {
        this.arrival_at = arrival_at;
    }

    public int getCarrier_id()
    {
        return carrier_id;
    }

    public void setCarrier_id(int carrier_id)
    {
        this.carrier_id = carrier_id;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public int getConfirm_at()
    {
        return confirm_at;
    }

    public void setConfirm_at(int confirm_at)
    {
        this.confirm_at = confirm_at;
    }

    public int getConfirm_status()
    {
        return confirm_status;
    }

    public void setConfirm_status(int confirm_status)
    {
        this.confirm_status = confirm_status;
    }

    public String getCounty()
    {
        return county;
    }

    public void setCounty(String county)
    {
        this.county = county;
    }

    public int getCreated_at()
    {
        return created_at;
    }

    public void setCreated_at(int created_at)
    {
        this.created_at = created_at;
    }

    public String getCreated_ip()
    {
        return created_ip;
    }

    public void setCreated_ip(String created_ip)
    {
        this.created_ip = created_ip;
    }

    public String getCreated_method()
    {
        return created_method;
    }

    public void setCreated_method(String created_method)
    {
        this.created_method = created_method;
    }

    public double getCube()
    {
        return cube;
    }

    public void setCube(double cube)
    {
        this.cube = cube;
    }

    public String getCustom_num()
    {
        return custom_num;
    }

    public void setCustom_num(String custom_num)
    {
        this.custom_num = custom_num;
    }

    public int getDecided_at()
    {
        return decided_at;
    }

    public void setDecided_at(int decided_at)
    {
        this.decided_at = decided_at;
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public int getDriver_id()
    {
        return driver_id;
    }

    public void setDriver_id(int driver_id)
    {
        this.driver_id = driver_id;
    }

    public String getDriver_mobile()
    {
        return driver_mobile;
    }

    public void setDriver_mobile(String driver_mobile)
    {
        this.driver_mobile = driver_mobile;
    }

    public String getDriver_name2()
    {
        return driver_name2;
    }

    /**
     * The parameter is named driver_name, but it is written to driver_name2. Under bean naming the
     * property is driver_name2, taken from the method names, not from this parameter.
     */
    public void setDriver_name2(String driver_name)
    {
        this.driver_name2 = driver_name;
    }

    public String getEd_by()
    {
        return ed_by;
    }

    public void setEd_by(String ed_by)
    {
        this.ed_by = ed_by;
    }

    public int getFirst_plan_loading_at()
    {
        return first_plan_loading_at;
    }

    public void setFirst_plan_loading_at(int first_plan_loading_at)
    {
        this.first_plan_loading_at = first_plan_loading_at;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getKind()
    {
        return kind;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getLast_message()
    {
        return last_message;
    }

    public void setLast_message(int last_message)
    {
        this.last_message = last_message;
    }

    public int getLeave_at()
    {
        return leave_at;
    }

    public void setLeave_at(int leave_at)
    {
        this.leave_at = leave_at;
    }

    public String getLicense_plate()
    {
        return license_plate;
    }

    public void setLicense_plate(String license_plate)
    {
        this.license_plate = license_plate;
    }

    public int getLoading_at()
    {
        return loading_at;
    }

    public void setLoading_at(int loading_at)
    {
        this.loading_at = loading_at;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getOrder_id()
    {
        return order_id;
    }

    public void setOrder_id(int order_id)
    {
        this.order_id = order_id;
    }

    public String getOriginal_price()
    {
        return original_price;
    }

    public void setOriginal_price(String original_price)
    {
        this.original_price = original_price;
    }

    public int getOwn_delivery()
    {
        return own_delivery;
    }

    public void setOwn_delivery(int own_delivery)
    {
        this.own_delivery = own_delivery;
    }

    /**
     * Returns the stored reference, not a copy. Changes made through the returned Owner are
     * therefore seen by every holder of this Waybill, and the result is null until setOwner is
     * called.
     */
    public Owner getOwner()
    {
        return owner;
    }

    /**
     * Stores the given reference as-is, including null. Later changes to that Owner object by the
     * caller show up in this record.
     */
    public void setOwner(Owner owner)
    {
        this.owner = owner;
    }

    public int getOwner_audit()
    {
        return owner_audit;
    }

    public void setOwner_audit(int owner_audit)
    {
        this.owner_audit = owner_audit;
    }

    public double getOwner_average_store()
    {
        return owner_average_store;
    }

    public void setOwner_average_store(double owner_average_store)
    {
        this.owner_average_store = owner_average_store;
    }

    public String getOwner_name()
    {
        return owner_name;
    }

    public void setOwner_name(String owner_name)
    {
        this.owner_name = owner_name;
    }

    public int getPackage_num()
    {
        return package_num;
    }

    public void setPackage_num(int package_num)
    {
        this.package_num = package_num;
    }

    public int getParent_id()
    {
        return parent_id;
    }

    public void setParent_id(int parent_id)
    {
        this.parent_id = parent_id;
    }

    public int getPay_way()
    {
        return pay_way;
    }

    /**
     * Only pay_way changes here; pay_way_show and selected_pay_way keep whatever they held before.
     */
    public void setPay_way(int pay_way)
    {
        this.pay_way = pay_way;
    }

    public String getPay_way_show()
    {
        return pay_way_show;
    }

    public void setPay_way_show(String pay_way_show)
    {
        this.pay_way_show = pay_way_show;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public int getPlan_id()
    {
        return plan_id;
    }

    public void setPlan_id(int plan_id)
    {
        this.plan_id = plan_id;
    }

    public int getPlan_loading_at()
    {
        return plan_loading_at;
    }

    public void setPlan_loading_at(int plan_loading_at)
    {
        this.plan_loading_at = plan_loading_at;
    }

    public int getPrice_type()
    {
        return price_type;
    }

    public void setPrice_type(int price_type)
    {
        this.price_type = price_type;
    }

    public String getProduct_description()
    {
        return product_description;
    }

    public void setProduct_description(String product_description)
    {
        this.product_description = product_description;
    }

    public int getProduct_type_id()
    {
        return product_type_id;
    }

    public void setProduct_type_id(int product_type_id)
    {
        this.product_type_id = product_type_id;
    }

    public String getProduct_type_name()
    {
        return product_type_name;
    }

    public void setProduct_type_name(String product_type_name)
    {
        this.product_type_name = product_type_name;
    }

    public String getProvince()
    {
        return province;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public int getReceived_at()
    {
        return received_at;
    }

    public void setReceived_at(int received_at)
    {
        this.received_at = received_at;
    }

    public int getRelease_at()
    {
        return release_at;
    }

    public void setRelease_at(int release_at)
    {
        this.release_at = release_at;
    }

    public int getRelease_count()
    {
        return release_count;
    }

    public void setRelease_count(int release_count)
    {
        this.release_count = release_count;
    }

    public int getRelease_no()
    {
        return release_no;
    }

    public void setRelease_no(int release_no)
    {
        this.release_no = release_no;
    }

    public String getRelease_price()
    {
        return release_price;
    }

    public void setRelease_price(String release_price)
    {
        this.release_price = release_price;
    }

    public int getRelease_type()
    {
        return release_type;
    }

    public void setRelease_type(int release_type)
    {
        this.release_type = release_type;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public int getReport_at()
    {
        return report_at;
    }

    public void setReport_at(int report_at)
    {
        this.report_at = report_at;
    }

    public int getReserve_count()
    {
        return reserve_count;
    }

    public void setReserve_count(int reserve_count)
    {
        this.reserve_count = reserve_count;
    }

    public int getSelected_pay_way()
    {
        return selected_pay_way;
    }

    public void setSelected_pay_way(int selected_pay_way)
    {
        this.selected_pay_way = selected_pay_way;
    }

    /**
     * Sent and successful counts are set independently, and nothing requires the successful count
     * to be no greater than the sent count.
     */
    public int getSent_waybill_count()
    {
        return sent_waybill_count;
    }

    public void setSent_waybill_count(int sent_waybill_count)
    {
        this.sent_waybill_count = sent_waybill_count;
    }

    public int getSite_id()
    {
        return site_id;
    }

    public void setSite_id(int site_id)
    {
        this.site_id = site_id;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getStreet()
    {
        return street;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public int getSuccess_waybill_count()
    {
        return success_waybill_count;
    }

    public void setSuccess_waybill_count(int success_waybill_count)
    {
        this.success_waybill_count = success_waybill_count;
    }

    public int getTime_limit()
    {
        return time_limit;
    }

    public void setTime_limit(int time_limit)
    {
        this.time_limit = time_limit;
    }

    public int getTo_address_id()
    {
        return to_address_id;
    }

    public void setTo_address_id(int to_address_id)
    {
        this.to_address_id = to_address_id;
    }

    public String getTo_city()
    {
        return to_city;
    }

    public void setTo_city(String to_city)
    {
        this.to_city = to_city;
    }

    public String getTo_company()
    {
        return to_company;
    }

    public void setTo_company(String to_company)
    {
        this.to_company = to_company;
    }

    public String getTo_county()
    {
        return to_county;
    }

    public void setTo_county(String to_county)
    {
        this.to_county = to_county;
    }

    public String getTo_mobile()
    {
        return to_mobile;
    }

    public void setTo_mobile(String to_mobile)
    {
        this.to_mobile = to_mobile;
    }

    public String getTo_name()
    {
        return to_name;
    }

    public void setTo_name(String to_name)
    {
        this.to_name = to_name;
    }

    public String getTo_phone()
    {
        return to_phone;
    }

    public void setTo_phone(String to_phone)
    {
        this.to_phone = to_phone;
    }

    public String getTo_province()
    {
        return to_province;
    }

    public void setTo_province(String to_province)
    {
        this.to_province = to_province;
    }

    public String getTo_street()
    {
        return to_street;
    }

    public void setTo_street(String to_street)
    {
        this.to_street = to_street;
    }

    public String getTo_town()
    {
        return to_town;
    }

    public void setTo_town(String to_town)
    {
        this.to_town = to_town;
    }

    public String getTo_x()
    {
        return to_x;
    }

    public void setTo_x(String to_x)
    {
        this.to_x = to_x;
    }

    public String getTo_y()
    {
        return to_y;
    }

    public void setTo_y(String to_y)
    {
        this.to_y = to_y;
    }

    public String getTown()
    {
        return town;
    }

    public void setTown(String town)
    {
        this.town = town;
    }

    public String getTransaction_price()
    {
        return transaction_price;
    }

    public void setTransaction_price(String transaction_price)
    {
        this.transaction_price = transaction_price;
    }

    public int getTransport_mode_id()
    {
        return transport_mode_id;
    }

    public void setTransport_mode_id(int transport_mode_id)
    {
        this.transport_mode_id = transport_mode_id;
    }

    public int getUpdated_at()
    {
        return updated_at;
    }

    public void setUpdated_at(int updated_at)
    {
        this.updated_at = updated_at;
    }

    public String getUpdated_by()
    {
        return updated_by;
    }

    public void setUpdated_by(String updated_by)
    {
        this.updated_by = updated_by;
    }

    public String getUpdated_ip()
    {
        return updated_ip;
    }

    public void setUpdated_ip(String updated_ip)
    {
        this.updated_ip = updated_ip;
    }

    public String getUpdated_method()
    {
        return updated_method;
    }

    public void setUpdated_method(String updated_method)
    {
        this.updated_method = updated_method;
    }

    public int getUser_id()
    {
        return user_id;
    }

    public void setUser_id(int user_id)
    {
        this.user_id = user_id;
    }

    public String getVehicle_category_name()
    {
        return vehicle_category_name;
    }

    public void setVehicle_category_name(String vehicle_category_name)
    {
        this.vehicle_category_name = vehicle_category_name;
    }

    /**
     * Setting vehicle_id does not update vehicle_type_id, vehicle_type_name, vehicle_category_name
     * or license_plate. Each must be set separately to keep the record consistent.
     */
    public int getVehicle_id()
    {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id)
    {
        this.vehicle_id = vehicle_id;
    }

    public String getVehicle_last_x()
    {
        return vehicle_last_x;
    }

    public void setVehicle_last_x(String vehicle_last_x)
    {
        this.vehicle_last_x = vehicle_last_x;
    }

    public String getVehicle_last_y()
    {
        return vehicle_last_y;
    }

    public void setVehicle_last_y(String vehicle_last_y)
    {
        this.vehicle_last_y = vehicle_last_y;
    }

    public int getVehicle_type_id()
    {
        return vehicle_type_id;
    }

    public void setVehicle_type_id(int vehicle_type_id)
    {
        this.vehicle_type_id = vehicle_type_id;
    }

    public String getVehicle_type_name()
    {
        return vehicle_type_name;
    }

    public void setVehicle_type_name(String vehicle_type_name)
    {
        this.vehicle_type_name = vehicle_type_name;
    }

    public int getWaybill_release_point()
    {
        return waybill_release_point;
    }

    public void setWaybill_release_point(int waybill_release_point)
    {
        this.waybill_release_point = waybill_release_point;
    }

    public String getWaybill_release_price()
    {
        return waybill_release_price;
    }

    public void setWaybill_release_price(String waybill_release_price)
    {
        this.waybill_release_price = waybill_release_price;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    /**
     * Returns the raw coordinate text, or null if it was never set. Callers parse it themselves.
     */
    public String getX()
    {
        return x;
    }

    public void setX(String x)
    {
        this.x = x;
    }

    public String getY()
    {
        return y;
    }

    public void setY(String y)
    {
        this.y = y;
    }

    public boolean isRating()
    {
        return rating;
    }

    /**
     * The parameter name differs from the field, but the value is written to rating, and the bean
     * property is rating because of the isRating and setRating names.
     */
    public void setRating(boolean ratting)
    {
        this.rating = ratting;
    }

    public boolean isPayed()
    {
        return payed;
    }

    public void setPayed(boolean payed)
    {
        this.payed = payed;
    }

    public boolean isReserved()
    {
        return reserved;
    }

    public void setReserved(boolean reserved)
    {
        this.reserved = reserved;
    }

    /**
     * This getter's name comes from the field name, so it reads the same flag that the constructor
     * cleared and that setCheck writes.
     */
    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Writes the same field that isCheck() returns. Because no this. prefix is needed, the
     * parameter name check does not shadow the field.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isShipment_control() {
        return shipment_control;
    }

    /**
     * Stores the argument in shipment_control. Like the other flags, it starts as false, and
     * nothing else in this class reads or changes it.
     */
    public void setShipment_control(boolean statu) {
        this.shipment_control = statu;
    }
}
