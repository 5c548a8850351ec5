/*
 * Lets the user pick a province and then a city from the bundled area.json, and returns both names
 * to the caller. AreaJsonParser reads the "area0" object as a map of province id to name, and the
 * "area1" object as a map of province id to city list. The activity shows the provinces first,
 * then swaps the list's adapter to the chosen province's cities. isProvinceLevel records which
 * level is on screen and decides what an item click and the back button do. The result is sent
 * with RESULT_OK (-1) under the "province" and "city" extras.
 */
package com.allelor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.allelor.R;
import com.allelor.adapter.CheckAddressAdapter;
import com.allelor.city.AssetReader;
import com.allelor.city.City2;
import com.allelor.ui.AddBankCardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankAddressActivity extends Activity {
    /**
     * Each parse call appends the ids it meets to the id lists, so reusing one instance keeps ids
     * from earlier calls.
     */
    public static class AreaJsonParser {
        public ArrayList<String> mProvienceIds, mCityIds;

        public AreaJsonParser() {
            this.mProvienceIds = new ArrayList();
            this.mCityIds = new ArrayList();
        }

        public List<City2> parseProvinces(String jsondata, String area0) {
            List<City2> province = new ArrayList();
            JsonParser parser = new JsonParser();
            // Iteration follows the JSON object's key order, which sets the order of the province
            // list. A missing "area0" key makes getAsJsonObject return null, and the loop then
            // throws a NullPointerException.
            for (Map.Entry<String, JsonElement> entry : parser.parse(jsondata).getAsJsonObject().getAsJsonObject(area0).entrySet()) {
                City2 Province = new City2();
                Province.setCity_name(((JsonElement) entry.getValue()).getAsString());
                Province.setId((String) entry.getKey());
                this.mProvienceIds.add(entry.getKey());
                province.add(Province);
            }
            return province;
        }

        // Each entry maps a province id to an array of [city name, city id] pairs
        public HashMap<String, List<City2>> parseCities(String jsondata, String area1) {
            HashMap<String, List<City2>> map = new HashMap();
            JsonParser parser = new JsonParser();
            for (Map.Entry<String, JsonElement> entry : parser.parse(jsondata).getAsJsonObject().getAsJsonObject(area1).entrySet()) {
                List<City2> city = new ArrayList();
                JsonArray citychildren = ((JsonElement) entry.getValue()).getAsJsonArray();
                for (int i = 0; i < citychildren.size(); i++) {
                    City2 City = new City2();
                    // Index 0 of each pair is the name and index 1 is the id, so ["Name","0101"]
                    // gives a City2 named "Name" with id "0101".
                    City.setCity_name(citychildren.get(i).getAsJsonArray().get(0).getAsString());
                    City.setId(citychildren.get(i).getAsJsonArray().get(1).getAsString());
                    this.mCityIds.add(citychildren.get(i).getAsJsonArray().get(1).getAsString());
                    city.add(City);
                }
                // Keyed by province id, which lets the click handler find a province's cities from
                // the clicked City2's id.
                map.put(entry.getKey(), city);
            }
            return map;
        }
    }

    private CheckAddressAdapter cityAdapter;
    private List<City2> areaList;
    private ImageView backButton;
    private HashMap<String, List<City2>> cityMap;
    /**
     * True while provinces are shown, false while a province's cities are shown.
     */
    private boolean isProvinceLevel;
    private String selectedProvince, selectedCity;
    private ListView listView;

    public BankAddressActivity() {
        this.areaList = new ArrayList();
        this.cityMap = new HashMap();
        // Starts at the province level. The empty list and map are replaced once loadAreaData
        // runs.
        this.isProvinceLevel = true;
    }

    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.back);
        this.listView = (ListView) findViewById(R.id.listView);
        backButton.setOnClickListener(backClickListener);
        this.listView.setOnItemClickListener(this.itemClickListener);
        loadAreaData();
    }

    private void loadAreaData() {
        AreaJsonParser parser = new AreaJsonParser();
        // The same asset string is parsed twice, once per top-level key, on the main thread during
        // onCreate.
        String jsonData = AssetReader.readAssetText(this, "area.json");
        this.areaList = parser.parseProvinces(jsonData, "area0");
        this.cityMap = parser.parseCities(jsonData, "area1");
        this.cityAdapter = new CheckAddressAdapter(this, this.areaList);
        this.listView.setAdapter(this.cityAdapter);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // At city level, back returns to the province list instead of closing. The
                    // chosen province name is kept and is overwritten on the next pick.
                    if (!isProvinceLevel) {
                        isProvinceLevel = true;
                        cityAdapter = new CheckAddressAdapter(BankAddressActivity.this, areaList);
                        listView.setAdapter(cityAdapter);
                        break;
                    }
                    finish();
                    break;
            }
        }
    };
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(BankAddressActivity.this, AddBankCardActivity.class);
            City2 city = (City2) listView.getItemAtPosition(position);
            // The lookup uses the clicked item's id at both levels. A province id finds its
            // cities, while at city level an id with no entry ends the selection below.
            List<City2> listCities = (List) cityMap.get(city.getId());
            boolean ok = false;
            if (isProvinceLevel) {
                selectedProvince = city.getCity_name();
                // The level flips before the list changes. A province with no entry in area1
                // therefore falls through and is returned with whatever selectedCity already
                // holds, which is null on first use.
                isProvinceLevel = false;
                // Municipalities have no city level, so the province is returned as the city
                switch (selectedProvince) {
                    case "北京市":
                    case "天津市":
                    case "上海市":
                    case "重庆市":
                        ok = true;
                        intent.putExtra("province", selectedProvince);
                        intent.putExtra("city", selectedProvince);
                        setResult(-1, intent);
                        finish();
                        break;
                }
            } else {
                selectedCity = city.getCity_name();
            }
            // A municipality has already set the result and called finish, so the list must not be
            // changed afterwards.
            if (ok) {
                return;
            }
            if (listCities != null) {
                // Drills down: the same listener now handles the city list, with isProvinceLevel
                // already false.
                cityAdapter = new CheckAddressAdapter(BankAddressActivity.this, listCities);
                listView.setAdapter(cityAdapter);
                return;
            }
            // Reached when the clicked item has no sub-list. Picking a city ends here with the
            // province from the first click and this city's name.
            intent.putExtra("province", selectedProvince);
            intent.putExtra("city", selectedCity);
            setResult(-1, intent);
            finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_address);
        initViews();
    }
}
