/*
 * Lets the user pick a province, then a city, then a district from a list, and returns the choice
 * to the caller as result extras. The shared state is the currentLevel string. Each item click
 * loads the next level's array into a new ProvinceAdapter and advances currentLevel. The back
 * image and the hardware back key each step one level up and finish only from the province level.
 * The four municipalities skip the city list and go straight to the districts of their first city
 * entry. The caller must supply an "address_type" extra.
 */
package com.allelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.adapter.ProvinceAdapter;
import com.allelor.city.City2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择省市区地址
 */
public class CheckProvinceActivity extends BaseActivity {
	private ImageView backImage; //返回
	private TextView titleView; //标题

	private ListView listView; //显示列表

	/**
	 * Compared with "qi", "zhong" and "boarduser"; any other value leaves the title as the layout
	 * sets it.
	 */
	private String addressType;    //地址的类型，是起点，终点，还是常驻地

	private List<City2> provinceList = new ArrayList<City2>(); //省市对象集合
	private HashMap<String, List<City2>> cityMap2 = new HashMap<String, List<City2>>(); //所有的城市

	private boolean provinceLevelFlag = true; //判断是否是省级
	/**
	 * Drives the click and back handlers. It must always match the array now shown in the list,
	 * since click positions and back steps rely on that array.
	 */
	private String currentLevel = "province"; //开始的等级为省级

	/**
	 * 初始化界面并且填充数据
	 */
	private void initViews() {
		backImage = (ImageView) findViewById(R.id.back); //返回
		titleView = (TextView) findViewById(R.id.title); //标题

		listView = (ListView) findViewById(R.id.listView); //显示列表

		backImage.setOnClickListener(backClickListener); //返回事件
		listView.setOnItemClickListener(itemClickListener); //省市区的事件
		showProvinceList();//显示省级数据
		addressType = getIntent().getExtras().getString("address_type");
		if (addressType.equals("qi")) { //起点 判断地址类型，是起点，终点，还是常驻地
			titleView.setText("货源起点");
		} else if (addressType.equals("zhong")) { //终点
			titleView.setText("货源终点");
		} else if (addressType.equals("boarduser")) { //常驻点
			titleView.setText("常驻地址");
		}

	}

	//显示省级数据的方法
	private void showProvinceList() {
		ProvinceAdapter provinceAdapter = new ProvinceAdapter(this, provinces);//显示省级所有城市
		listView.setAdapter(provinceAdapter);
	}

	/**
	 * 返回事件
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// Each branch rebuilds the adapter from the stored array for the level above.
					// This must stay in step with onKeyDown, which repeats the same steps for the
					// hardware key.
					switch (currentLevel) {
						case "province":
							finish();//关闭Activity
							break;
						case "city":
							ProvinceAdapter provinceAdapter = new ProvinceAdapter(CheckProvinceActivity.this, provinces);
							listView.setAdapter(provinceAdapter);
							currentLevel = "province";
							break;
						case "district"://区级
							ProvinceAdapter cityAdapter = new ProvinceAdapter(CheckProvinceActivity.this, cityArray);
							listView.setAdapter(cityAdapter);
							currentLevel = "city";
							break;
					}
					break;
			}
		}
	};

	/**
	 * Kept between clicks so the back handlers can rebuild the previous level; each province click
	 * replaces cityArray.
	 */
	private String[] cityArray, districtArray; //城市和区级数组

	/**
	 * 省市区 点击事件
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id) {
			switch (currentLevel) {
				case "province"://省份
					String provinceItem = (String) listView.getItemAtPosition(position);
					defaultProvince = provinceItem; //设置所选省份
					// A province with no entry gives a one-item list holding an empty string, so
					// the city step still shows a list instead of failing on null.
					cityArray = cityMap.get(defaultProvince);//将所有城市放到此集合中
					if (cityArray == null) {
						cityArray = new String[]{""};
					}

					// Municipalities have no separate city level: the first city entry stands for
					// the whole municipality, and its districts are shown at once with
					// currentLevel set to "district".
					switch (provinceItem) {
						case "北京市":
						case "上海市":
						case "重庆市":
						case "天津市":
							defaultCity = cityMap.get(defaultProvince)[0]; //默认获取第一个城市，北京市：北京市
							districtArray = districtMap.get(defaultCity);//获取该城市的区级

							ProvinceAdapter districtAdapter = new ProvinceAdapter(CheckProvinceActivity.this, districtArray);
							listView.setAdapter(districtAdapter);
							currentLevel = "district";
							break;
						default:
							ProvinceAdapter cityAdapter = new ProvinceAdapter(CheckProvinceActivity.this, cityArray);
							listView.setAdapter(cityAdapter);
							currentLevel = "city";
					}
					break;
				case "city":
					String cityItem = (String) listView.getItemAtPosition(position);
					// Uses the position in cityArray, not the clicked text. This holds
					// because the adapter was built from that same array, in the same order.
					defaultCity = cityArray[position];//获取所选城市
					districtArray = districtMap.get(defaultCity);//获取该城市的区级
					if (districtArray == null) {//假如有些没有区域
						districtArray = new String[]{""};
					}

					ProvinceAdapter districtAdapter = new ProvinceAdapter(CheckProvinceActivity.this, districtArray);
					listView.setAdapter(districtAdapter);
					currentLevel = "district";
					break;
				case "district":
					String districtItem = (String) listView.getItemAtPosition(position);

					Intent intent;
					// The result reaches the caller through setResult, so what it reads are the
					// three extras set below.
					if (addressType.equals("boarduser")) {//常驻地的跳转
						intent = new Intent(CheckProvinceActivity.this, BoarduserActivity.class);
					} else {//起点 终点
						intent = new Intent(CheckProvinceActivity.this, HuoyuanFragment.class);
					}

					// For municipalities the province is sent empty, so the caller gets, for
					// example, city 北京市 and the chosen district; for other provinces all three
					// names are sent.
					switch (defaultProvince) {
						case "北京市":
						case "上海市":
						case "天津市":
						case "重庆市":
							intent.putExtra("province", "");
							intent.putExtra("city", defaultCity);
							intent.putExtra("district", districtItem);
							break;
						default:
							intent.putExtra("province", defaultProvince);
							intent.putExtra("city", defaultCity);
							intent.putExtra("district", districtItem);
							break;
					}
					setResult(RESULT_OK, intent);
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_province);

		loadProvinceData(); //加载城市数据
		initViews();  //显示界面
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first key-down of a press moves up a level. Returning
		// true consumes the key, so the default back handling does not also close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			switch (currentLevel) {
				case "province":
					finish();
					break;
				case "city":
					ProvinceAdapter provinceAdapter = new ProvinceAdapter(CheckProvinceActivity.this, provinces);
					listView.setAdapter(provinceAdapter);
					currentLevel = "province";
					break;
				case "district":
					ProvinceAdapter cityAdapter = new ProvinceAdapter(CheckProvinceActivity.this, cityArray);
					listView.setAdapter(cityAdapter);
					currentLevel = "city";
					break;
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
