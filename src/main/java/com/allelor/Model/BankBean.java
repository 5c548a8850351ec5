/*
 * Holds a bound bank account as read-only data. The class has getters only, so its fields are
 * filled from outside its own methods. account_type is a plain int carrying the codes noted beside
 * it, and enable is a flag the class itself never checks.
 */
package com.allelor.Model;

/**
 * The bound bank account, read from the bank_account object.
 */
public class BankBean {

    private int id;
    private String name;//开户人
    private String number;//卡号
    private String bank_name;
    private String province;
    private String city;
    private int account_type;//11个人 12公司
    private boolean enable;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getBank_name() {
        return bank_name;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public int getAccount_type() {
        return account_type;
    }

    public boolean isEnable() {
        return enable;
    }
}
