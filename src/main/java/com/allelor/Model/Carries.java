/*
 * Holds one carrier company record as mutable fields: contact details, address parts, tax, bank
 * and licence data, audit state, creation and update metadata, and a selection flag. Every getter
 * returns its field and every setter stores its argument without checks, so values, nulls
 * included, are kept exactly as given. Fields that are never set keep Java defaults: null strings,
 * 0 ints and false booleans. No method reads any field other than its own, so the order of calls
 * does not matter.
 */
package com.allelor.Model;

public class Carries {
    // fields
    private boolean enable;
    private String department;
    private String email;
    private String fax;
    private String mobile;
    private String phone;
    private String title;
    private String city;
    /**
     * Bank, tax and licence details are free-form Strings, and their setters do no format
     * validation.
     */
    private String bank_account;
    private String bank;
    private String tax_address;
    private String street;
    private String tax_registration;
    private String business_license;
    private String post_address;
    private int site_id;
    private int parent_id;
    /**
     * id, site_id and parent_id are plain ints, so an unset one reads 0 and the class cannot tell
     * it apart from an ID really set to 0.
     */
    private int id;
    /**
     * created_at, updated_at, expired_at and last_deliver_at are ints stored exactly as passed; no
     * clock is read and no conversion happens here.
     */
    private int created_at;
    private int updated_at;
    /**
     * The created and updated method, by and IP strings are set independently of the timestamps,
     * so updating one leaves the others unchanged.
     */
    private String created_method;
    private String updated_method;
    private String updated_by;
    private String created_by;
    private String updated_ip;
    private String created_ip;
    /**
     * audit is an int code and audit_by is a separate String; setting one does not touch the
     * other.
     */
    private int audit;
    private String legal_person_id_card;
    private String audit_by;
    private int expired_at;
    private int last_deliver_at;
    /**
     * finished_waybill_num is only what setFinished_waybill_num last stored; the class never
     * counts waybills itself.
     */
    private int finished_waybill_num;

    /**
     * The release type is an int code, and its setter does no range check.
     */
    private int default_release_type;//默认发布方式
    private String tax_contact;
    /**
     * kind is a String here, unlike the int kind in Balance_transactions.
     */
    private String kind;
    private String identifier;
    /**
     * Contact name, zip, names and address parts are kept in separate fields; no combined address
     * or display name is built here.
     */
    private String connect_name;
    private String zip;
    private String short_name;
    private String company;//公司
    private String legal_person;
    private String province;
    private String town;
    private String county;
    /**
     * The explicit false matches the Java default, so every new instance starts unchecked.
     */
    private boolean isCheck = false;// 用来控制CheckBox的选中状况

    public int getAudit() {
        return audit;
    }

    public String getAudit_by() {
        return audit_by;
    }

    public String getBank() {
        return bank;
    }

    public String getBank_account() {
        return bank_account;
    }

    public String getBusiness_license() {
        return business_license;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getConnect_name() {
        return connect_name;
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

    public int getDefault_release_type() {
        return default_release_type;
    }

    public String getDepartment() {
        return department;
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

    public int getFinished_waybill_num() {
        return finished_waybill_num;
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getKind() {
        return kind;
    }

    public int getLast_deliver_at() {
        return last_deliver_at;
    }

    public String getLegal_person() {
        return legal_person;
    }

    public String getLegal_person_id_card() {
        return legal_person_id_card;
    }

    public String getMobile() {
        return mobile;
    }

    public int getParent_id() {
        return parent_id;
    }

    public String getPhone() {
        return phone;
    }

    public String getPost_address() {
        return post_address;
    }

    public String getProvince() {
        return province;
    }

    public String getShort_name() {
        return short_name;
    }

    public int getSite_id() {
        return site_id;
    }

    public String getStreet() {
        return street;
    }

    public String getTax_address() {
        return tax_address;
    }

    public String getTax_contact() {
        return tax_contact;
    }

    public String getTax_registration() {
        return tax_registration;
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

    public String getZip() {
        return zip;
    }

    /**
     * Boolean getters use the is prefix, so with setCheck this forms a JavaBeans property named
     * check, not isCheck.
     */
    public boolean isCheck() {
        return isCheck;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setAudit(int audit) {
        this.audit = audit;
    }

    public void setAudit_by(String audit_by) {
        this.audit_by = audit_by;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBank_account(String bank_account) {
        this.bank_account = bank_account;
    }

    public void setBusiness_license(String business_license) {
        this.business_license = business_license;
    }

    /**
     * The parameter is named check and so does not shadow the field, which is why isCheck can be
     * assigned without this.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setConnect_name(String connect_name) {
        this.connect_name = connect_name;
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

    public void setDefault_release_type(int default_release_type) {
        this.default_release_type = default_release_type;
    }

    public void setDepartment(String department) {
        this.department = department;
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

    /**
     * There is no bounds check here, so a negative count is stored as given.
     */
    public void setFinished_waybill_num(int finished_waybill_num) {
        this.finished_waybill_num = finished_waybill_num;
    }

    /**
     * setId accepts any int, including 0 or negatives, and a later call overwrites an earlier ID.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLast_deliver_at(int last_deliver_at) {
        this.last_deliver_at = last_deliver_at;
    }

    public void setLegal_person(String legal_person) {
        this.legal_person = legal_person;
    }

    public void setLegal_person_id_card(String legal_person_id_card) {
        this.legal_person_id_card = legal_person_id_card;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPost_address(String post_address) {
        this.post_address = post_address;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTax_address(String tax_address) {
        this.tax_address = tax_address;
    }

    public void setTax_contact(String tax_contact) {
        this.tax_contact = tax_contact;
    }

    public void setTax_registration(String tax_registration) {
        this.tax_registration = tax_registration;
    }

    /**
     * setTitle stores the title independently of company and short_name; none of the three is
     * derived from another.
     */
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

    /**
     * setZip takes a String, so leading zeros and non-digit characters are kept as given.
     */
    public void setZip(String zip) {
        this.zip = zip;
    }
}
