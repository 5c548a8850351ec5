/*
 * Builds the province, city and district tree as elements open, using only startElement. The order
 * of the document matters: each city attaches to the most recent province, and each district to
 * the most recent city. A city before any province, or a district before any city, would have
 * nothing to attach to.
 */
package com.allelor.util;

import com.allelor.city.City;
import com.allelor.city.District;
import com.allelor.city.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for province_data.xml:
 * &lt;root&gt;&lt;province name&gt;&lt;city name&gt;&lt;district name zipcode/&gt;&lt;/city&gt;&lt;/province&gt;&lt;/root&gt;
 */
public class ProvinceXmlHandler extends DefaultHandler {

    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
    private ProvinceModel province;
    private City city;

    /**
     * Returns the list that is being filled, not a copy.
     */
    public List<ProvinceModel> getDataList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Uses whichever of qName and localName the parser filled in.
        String tag = qName.length() > 0 ? qName : localName;
        if (tag.equals("province")) {
            // Replaces the current province, so the cities that follow attach to this one.
            province = new ProvinceModel(attributes.getValue("name"));
            provinceList.add(province);
        } else if (tag.equals("city")) {
            city = new City(attributes.getValue("name"));
            province.getCityList().add(city);
        } else if (tag.equals("district")) {
            // A missing name or zipcode attribute arrives as null.
            city.getDistrictList().add(new District(attributes.getValue("name"), attributes.getValue("zipcode")));
        }
    }
}
