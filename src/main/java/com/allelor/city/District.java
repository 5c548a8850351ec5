package com.allelor.city;

/**
 * 区/县: name and zip code, from a district element of province_data.xml.
 */
public class District {
    private String name;
    private String code;

    public District(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
