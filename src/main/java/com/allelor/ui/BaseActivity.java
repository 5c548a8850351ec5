/*
 * Reads the bundled province_data.xml asset with a SAX parser and flattens the province, city and
 * district tree into lookup tables for subclasses. loadProvinceData must run before a subclass
 * reads the protected fields. It fills provinces, cityMap, districtMap and districtCodeMap, and
 * picks the first entry at each level as the default selection.
 */
package com.allelor.ui;

import android.app.Activity;

import com.allelor.city.City;
import com.allelor.city.District;
import com.allelor.city.ProvinceModel;
import com.allelor.util.ProvinceXmlHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Activity基类,封装了解析xml的基本方法
 */
public class BaseActivity extends Activity {
	protected String[] provinces;
	protected String defaultProvince;
	protected String defaultCity;
	/**
	 * Maps each province name to the names of its cities, in XML order.
	 */
	protected Map<String, String[]> cityMap = new HashMap<String, String[]>();
	/**
	 * Maps each city name to the names of its districts, in XML order.
	 */
	protected Map<String, String[]> districtMap = new HashMap<String, String[]>();
	/**
	 * Keys are the city name followed directly by the district name, e.g. 鼓楼区 under 南京市 is stored
	 * as 南京市鼓楼区 with that district's code.
	 */
	protected Map<String,String> districtCodeMap = new HashMap<String,String>();
	/**
	 * Stays empty unless loading reaches the first district of the first city.
	 */
	protected String defaultDistrict = "";
	protected String defaultDistrictCode = "";
	
	protected void loadProvinceData() {
		this.getAssets();
		try {
			InputStream input = this.getAssets().open(
					"province_data.xml");
			// 创建一个解析xml的工厂对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 解析xml
			SAXParser parser = spf.newSAXParser();
			ProvinceXmlHandler xmlParserHandler = new ProvinceXmlHandler();
			// The handler collects the tree while parsing; getDataList is read only after parse
			// returns.
			parser.parse(input, xmlParserHandler);
			input.close();
			// 获取解析出来的数据
			List<ProvinceModel> provinceList = xmlParserHandler.getDataList();
			if (null != provinceList && !provinceList.isEmpty()) {
				// Defaults follow the first province, that province's first city and that city's
				// first district.
				defaultProvince = provinceList.get(0).getName();
				List<City> cityList = provinceList.get(0).getCityList();
				if (null != cityList && !cityList.isEmpty()) {
					defaultCity = cityList.get(0).getName();
					List<District> districtList = cityList.get(0).getDistrictList();
					defaultDistrict = districtList.get(0).getName();
					defaultDistrictCode = districtList.get(0).getCode();
				}
			}
			// Positions match provinceList order, so provinces[i] names the province whose cities
			// are stored in cityMap under that same name.
			provinces = new String[provinceList.size()];
			for (int i = 0; i < provinceList.size(); i++) {
				// 遍历所有省的数据
				provinces[i] = provinceList.get(i).getName();
				List<City> cityList = provinceList.get(i).getCityList();
				String[] citys = new String[cityList.size()];
				for (int j = 0; j < cityList.size(); j++) {
					// 遍历省下面的所有市的数据
					citys[j] = cityList.get(j).getName();
					List<District> districtList = cityList
							.get(j).getDistrictList();
					String[] districts = new String[districtList
							.size()];
					District[] districtArray = new District[districtList
							.size()];
					for (int k = 0; k < districtList.size(); k++) {
						// 遍历市下面所有区/县的数据
						District districtModel = new District(
								districtList.get(k).getName(),
								districtList.get(k).getCode());
						// Keyed by city and district name, as names such as 鼓楼区 recur in several cities.
						districtCodeMap.put(citys[j] + districtList.get(k).getName(), districtList.get(k).getCode());
						districtArray[k] = districtModel;
						districts[k] = districtArray[k].getName();
					}
					// 市-区/县的数据，保存到districtMap
					districtMap.put(citys[j], districts);
				}
				// 省-市的数据，保存到cityMap
				cityMap.put(provinceList.get(i).getName(), citys);
			}
		} catch (Throwable e) {
			// Any failure, including I/O or parse errors, is only printed. Entries added before
			// the failure stay in the maps, and the remaining fields keep their initial values.
			e.printStackTrace();
		}
	}
}
