/*
 * Carries one user account record as a mutable bean whose fields each have a plain getter and
 * setter, with no checks or derived values. Besides primitives and Strings it holds two nested
 * objects, vehicle_data and picture_data, by reference. Their getters return the very object the
 * User keeps, so a caller that changes that object changes the User too. Unset ints read as 0,
 * booleans as false and references as null.
 */
package com.allelor.Model;

public class User {

    private int id;
    private String username;
    /**
     * site_id, vehicle_id and account_id are plain ints. Setting vehicle_id does not change
     * vehicle_data, so the two can disagree unless callers set both.
     */
    private int site_id;
    /**
     * user_type is free text, and no allowed values are checked.
     */
    private String user_type;
    /**
     * enable, admin_audit and bank_account_enbale are booleans read through is-prefixed getters,
     * so bean tools see the property names enable, admin_audit and bank_account_enbale.
     */
    private boolean enable;
    private String name;
    private String nickname;
    private String title;
    private String mobile;
    private String phone;
    private int vehicle_id;
    private String email;
    private String telephone;
    private String company;
    private String fax;
    private String province;
    private String city;
    private String county;
    private String town;
    private String street;
    private String zip;
    /**
     * sex and audit are bare ints, and any int is stored, including ones outside whatever codes
     * callers use.
     */
    private int sex;
    /**
     * waybill_count, reserve_count and points are held exactly as set. Nothing here increments
     * them, so callers must read, add and set back themselves.
     */
    private int waybill_count;
    private String login_ip;
    /**
     * login_at, expired_at and issue_at are ints, so any stored time must fit in 32 bits. No order
     * between them is checked, so expired_at may precede issue_at.
     */
    private int login_at;
    private int expired_at;
    private int issue_at;
    private int audit;
    private boolean admin_audit;
    private String audit_by;

    private VehicleData vehicle_data;
    /**
     * last_login_ip and last_login_at are separate from login_ip and login_at. No method copies
     * the current login into them, so a caller recording a new login must move the old values
     * first, then overwrite login_ip and login_at.
     */
    private String last_login_ip;
    private int last_login_at;
    private boolean bank_account_enbale;
    private int reserve_count;
    private int points;

    private PictureData picture_data;
    /**
     * id_card is plain text, stored as given with no format check.
     */
    private String id_card;
    private int account_id;
    /**
     * created_at and updated_at are 32-bit ints like the login times, and nothing keeps updated_at
     * at or after created_at.
     */
    private int created_at;
    private String created_by;
    private String created_method;
    private String created_ip;
    private int updated_at;
    private String updated_by;
    private String updated_method;
    private String updated_ip;

    public int getAccount_id() {
        return account_id;
    }

    public int getAudit() {
        return audit;
    }

    public String getAudit_by() {
        return audit_by;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getCounty() {
        return county;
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

    public String getEmail() {
        return email;
    }

    public int getExpired_at() {
        return expired_at;
    }

    public String getFax() {
        return fax;
    }

    public int getId() {
        return id;
    }

    public String getId_card() {
        return id_card;
    }

    public int getIssue_at() {
        return issue_at;
    }

    public int getLast_login_at() {
        return last_login_at;
    }

    public String getLast_login_ip() {
        return last_login_ip;
    }

    public int getLogin_at() {
        return login_at;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns the held PictureData reference itself, or null if none was set.
     */
    public PictureData getPicture_data() {
        return picture_data;
    }

    public int getPoints() {
        return points;
    }

    public String getProvince() {
        return province;
    }

    public int getReserve_count() {
        return reserve_count;
    }

    public int getSex() {
        return sex;
    }

    public int getSite_id() {
        return site_id;
    }

    public String getStreet() {
        return street;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getTitle() {
        return title;
    }

    public String getTown() {
        return town;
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

    public String getUser_type() {
        return user_type;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the held VehicleData reference itself, so changing its fields, such as its plate,
     * alters this User's vehicle data directly. Returns null if none was set.
     */
    public VehicleData getVehicle_data() {
        return vehicle_data;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public int getWaybill_count() {
        return waybill_count;
    }

    public String getZip() {
        return zip;
    }

    public boolean isAdmin_audit() {
        return admin_audit;
    }

    public boolean isBank_account_enbale() {
        return bank_account_enbale;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setAdmin_audit(boolean admin_audit) {
        this.admin_audit = admin_audit;
    }

    public void setAudit(int audit) {
        this.audit = audit;
    }

    public void setAudit_by(String audit_by) {
        this.audit_by = audit_by;
    }

    public void setBank_account_enbale(boolean bank_account_enbale) {
        this.bank_account_enbale = bank_account_enbale;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCounty(String county) {
        this.county = county;
    }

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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setExpired_at(int expired_at) {
        this.expired_at = expired_at;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public void setIssue_at(int issue_at) {
        this.issue_at = issue_at;
    }

    public void setLast_login_at(int last_login_at) {
        this.last_login_at = last_login_at;
    }

    public void setLast_login_ip(String last_login_ip) {
        this.last_login_ip = last_login_ip;
    }

    public void setLogin_at(int login_at) {
        this.login_at = login_at;
    }

    public void setLogin_ip(String login_ip) {
        this.login_ip = login_ip;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Stores the given reference without copying, so later changes to that PictureData object show
     * through getPicture_data.
     */
    public void setPicture_data(PictureData picture_data) {
        this.picture_data = picture_data;
    }

    /**
     * Replaces the point total outright rather than adding to it. Passing 5 when points is 10
     * leaves 5.
     */
    public void setPoints(int points) {
        this.points = points;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setReserve_count(int reserve_count) {
        this.reserve_count = reserve_count;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTown(String town) {
        this.town = town;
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

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Stores the given VehicleData reference without copying. vehicle_id is left as it was, so
     * callers that change vehicles should update both.
     */
    public void setVehicle_data(VehicleData vehicle_data) {
        this.vehicle_data = vehicle_data;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public void setWaybill_count(int waybill_count) {
        this.waybill_count = waybill_count;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
