/*
 * Application subclass that, on creation, publishes itself as a process-wide instance, configures
 * the global image loader, starts periodic location updates, registers a reverse-geocode listener
 * and then starts push messaging. Each successful location fix writes formatted longitude and
 * latitude into static fields and passes the point to reverseGeocode. The asynchronous geocode
 * result then fills the static province, city, district and street fields. Other code reads these
 * statics directly, so they stay null until the first successful fix and geocode. The Volley
 * request queue is created on first use and shared through getInstance().
 */
package com.allelor.application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.allelor.util.LogUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class MyApplication extends MultiDexApplication {

	/**
	 * Longitude and latitude as strings with six decimal places, written by the location listener;
	 * null until the first successful fix.
	 */
	public static String longitude;
	public static String latitude;
	/**
	 * Filled only from a successful reverse-geocode result; street holds the whole formatted
	 * address returned by the lookup.
	 */
	public static String province;
	public static String city;
	public static String street;
	public static String district;
	public AMapLocationListener locationListener = null;
	public AMapLocationClient locationClient = null;
	public AMapLocationClientOption locationOption = null;
	/**
	 * Error code of the latest location callback; 0 means success, as tested in onLocationChanged.
	 */
	public static int locationErrorCode;
	/**
	 * Created in initLocation; the pattern keeps six decimals, so 116.3974321 is formatted as
	 * "116.397432".
	 */
	public DecimalFormat coordinateFormat;
	private GeocodeSearch geocodeSearch;
	private static Context appContext;
	private RequestQueue requestQueue;
	/**
	 * Set in onCreate, so getInstance returns null if it is called before the application has been
	 * created.
	 */
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Configures the shared ImageLoader: a 2 MB (2 * 1024 * 1024 bytes) frequency-limited memory
	 * cache, in-memory images capped at 720x960, 3 loader threads below normal priority, and
	 * last-in-first-out task order so the most recently requested images load first. Downloads use
	 * a 5 s connect and 30 s read timeout.
	 */
	public static void initImageLoader(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "/");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(720, 960)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(createDiskCache(cacheDir))
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				.writeDebugLogs()
				.build();

		// ImageLoader is a singleton; it must be initialized before any screen asks it to display
		// an image.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Prefers a 50 MB LRU disk cache with MD5-hashed file names; if that cache cannot be opened
	 * (IOException), it falls back to an unbounded cache in the same directory.
	 */
	private static DiskCache createDiskCache(File cacheDir) {
		try {
			return new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024);
		} catch (IOException e) {
			return new UnlimitedDiskCache(cacheDir);
		}
	}

	/**
	 * Starts an asynchronous reverse-geocode within a 500 metre radius of the point; the result
	 * arrives in the listener registered in onCreate, not as a return value.
	 */
	private void reverseGeocode(LatLonPoint latLng) {

		RegeocodeQuery query = new RegeocodeQuery(latLng, 500,
				"autonavi");

		geocodeSearch.getFromLocationAsyn(query);

	}

	/**
	 * Creates the location client, attaches the listener and starts continuous high-accuracy
	 * updates every 60 seconds (60 * 1000 ms), with address lookup, active Wi-Fi scanning and mock
	 * locations disabled.
	 */
	private void initLocation() {
		coordinateFormat = new DecimalFormat("######0.000000");
		// 初始化定位
		locationClient = new AMapLocationClient(getApplicationContext());
		// 设置定位回调监听
		locationListener = new AMapLocationListener() {

			@Override
			public void onLocationChanged(AMapLocation loc) {
				// Only error code 0 updates the coordinates and triggers geocoding; on failure the
				// previous coordinates stay in place while locationErrorCode changes.
				if (loc.getErrorCode() == 0) {
					// 定位成功回调信息，设置相关消息
					longitude = coordinateFormat.format(loc.getLongitude());
					latitude = coordinateFormat.format(loc.getLatitude());
					LogUtils.logInfo("MyApplication", "定位成功:" + longitude
							+ "," + latitude);

					locationErrorCode = loc.getErrorCode();
					// LatLonPoint takes latitude first, then longitude.
					LatLonPoint latLongPoint = new LatLonPoint(
							loc.getLatitude(), loc.getLongitude());
					// 逆地理编码
					reverseGeocode(latLongPoint);
				} else {
					LogUtils.logError("MyApplication", "定位失败：" + "code="
							+ loc.getErrorCode() + "info="+loc.getErrorInfo()
							);
					locationErrorCode = loc.getErrorCode();
				}

			}

		};
		locationClient.setLocationListener(locationListener);
		// 初始化定位参数
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式
		locationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 设置是否需要显示地址信息
		locationOption.setNeedAddress(true);
		// 设置是否只定位一次
		locationOption.setOnceLocation(false);
		// 设置是否强制刷新WIFI
		locationOption.setWifiActiveScan(true);
		// 设置是否允许模拟位置
		locationOption.setMockEnable(false);
		// 设置定位间隔,单位毫秒
		locationOption.setInterval(60 * 1000);
		// 给定位客户端对象设置定位参数
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
	}

	public RequestQueue getRequestQueue() {
		// The queue is built on the first call and the same instance is returned afterwards.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is published first, so the steps below and any code calling getInstance can
		// see it.
		instance = this;
		initImageLoader(getApplicationContext());
		appContext = getApplicationContext();
		initLocation();
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult,
											int rCode) {
				// A null result or a null address means the lookup gave nothing usable; only the
				// code is logged, and the address fields keep their old values.
				if (regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null) {
					LogUtils.logInfo("MyApplication","rCode:"+rCode);
					return;
				}
				String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
				LogUtils.logInfo("MyApplication","formatAddress:"+formatAddress);
				LogUtils.logInfo("MyApplication","rCode:"+rCode);
				// Address fields change only on the success code; otherwise the logs below print
				// the previous values.
				if (rCode == AMapException.CODE_AMAP_SUCCESS) {
					province = regeocodeResult.getRegeocodeAddress().getProvince();
					city = regeocodeResult.getRegeocodeAddress().getCity();
					district = regeocodeResult.getRegeocodeAddress().getDistrict();
					street = formatAddress;
				}
				LogUtils.logInfo("MyApplication","province:"+province);
				LogUtils.logInfo("MyApplication","city:"+city);
				LogUtils.logInfo("MyApplication","district:"+district);
				LogUtils.logInfo("MyApplication","street:"+street);
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult,
										  int rCode) {
			}
		});
		// Push messaging runs with debug logging on and is initialized with the application as its
		// context.
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
	}

}
