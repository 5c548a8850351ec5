package com.allelor.city;

import java.util.ArrayList;
import java.util.List;

/**
 * 市 and its districts, from a city element of province_data.xml.
 */
public class City {
    private String name;
    private List<District> districtList = new ArrayList<District>();

    public City(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<District> getDistrictList() {
        return districtList;
    }
}
