package com.allelor.Model;

import java.io.Serializable;

/**
 * One saved address of the addresses[] list. It travels as the Intent extra "addresses", so it is
 * Serializable.
 */
public class Addresses implements Serializable {

    private String province;
    private String city;
    private String county;
    private String town;
    private String street;
    private String name;//联系人
    private String mobile;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }
}
