package com.allelor.city;

import java.util.ArrayList;
import java.util.List;

/**
 * 省 and its cities, from a province element of province_data.xml.
 */
public class ProvinceModel {
    private String name;
    private List<City> cityList = new ArrayList<City>();

    public ProvinceModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<City> getCityList() {
        return cityList;
    }
}
