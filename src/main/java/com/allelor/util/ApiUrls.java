/*
 * Holds relative endpoint paths for the backend API, each made by prefixing "/api/v2" to a
 * resource path. Callers put a server address in front and may append ids or query parts, so
 * several constants end with "/". The constants at the bottom are aliases that hold the same
 * strings as entries above.
 */
package com.allelor.util;

public class ApiUrls {
	/**
	 * Read only while the class initializes; the constants below are built once, so changing this
	 * field later would not change them.
	 */
	private static String basePath = "/api/v2";
	public static final String signIn = basePath + "/sign_in";
	public static final String receiveLocation = basePath+"/trackings/receive_location";
	public static final String fetchDamageCause = basePath + "/fetch_damage_cause";
	public static final String fetchDamageType = basePath + "/fetch_damage_type";
	/**
	 * waybills and waybillEntries hold the same value, "/api/v2/waybills".
	 */
	public static final String waybills = basePath + "/waybills";
	public static final String updatePassword = basePath + "/users/update_password";
	public static final String updateUser = basePath + "/users/update";
	public static final String vehicleTags = basePath + "/vehicle_tags";
	/**
	 * Already carries a query string, so further parameters must be joined with "&" rather than
	 * "?".
	 */
	public static final String vehicleTagsCategory = basePath + "/vehicle_tags?tag=vehicle_category";
	/**
	 * The trailing slash is part of the value, so appending an id gives "/api/v2/reserve/12".
	 */
	public static final String reserve = basePath + "/reserve/";

	public static final String plansList = basePath + "/plans/list";
	public static final String plans = basePath + "/plans/";
	public static final String fetchVehicleTypes = basePath
			+ "/fetch_vehicle_types";
	public static final String fetchProductTypes = basePath
			+ "/fetch_product_types";
	public static final String waybillEntries = basePath + "/waybills";
	public static final String mobileCaptcha = basePath + "/get_mobile_captcha";
	public static final String resetPassword = basePath
			+ "/users/reset_password";
	public static final String users = basePath + "/users";
	public static final String nearbyVehicles = basePath + "/get_nearby_vehicles";
	/**
	 * plansRoot differs from plans only in lacking the trailing slash.
	 */
	public static final String plansRoot = basePath + "/plans";

	public static final String lastVersion = basePath + "/get_last_version";

	public static final String changeMobile = basePath + "/users/change_mobile";
	public static final String update = basePath + "/update";
	public static final String pushMessage = basePath + "/users/push_message";
	public static final String findCarries = basePath
			+ "/waybills/find_carries";
	public static final String waybillScore = basePath
			+ "/users/waybill_score";
	public static final String operateData = basePath
			+ "/users/get_operate_data";
	public static final String addresses = basePath + "/addresses";
	public static final String readMessage = basePath + "/users/read_message";
	public static final String driverSources = basePath + "/drivers/sources";
	public static final String vehicleCategory = basePath + "/get_vehicle_category";
	public static final String vehicleType = basePath + "/get_vehicle_type";
	public static final String selectDriver = basePath + "/waybills/select_driver";
	public static final String banks = basePath + "/users/banks";
	public static final String bankAccount = basePath + "/users/bank_account";
	public static final String bankAccountInfo = basePath + "/users/get_bank_account";
	public static final String getValidCode = basePath + "/get_valid_code";
	public static final String validCode = basePath + "/valid_code";
	public static final String resetPayPassword = basePath + "/users/reset_pay_password";
	public static final String balanceTransactions = basePath + "/user_balance_transactions";
    public static final String moreProfile = basePath + "/users/more_profile";
    public static final String withdraw = basePath + "/users/withdraw";
    public static final String shareMessages = basePath + "/users/share_messages";
    public static final String searchWaybillsByStatus = basePath + "/drivers/search_waybills_by_status";
    public static final String batchCommitWaybillTracks = basePath + "/drivers/batch_commit_waybill_tracks";
    public static final String havePayPassword = basePath + "/users/have_pay_password";
	public static final String ratingReasonOwner = basePath + "/evaluates/rating_reason_owner";
	public static final String identificationType = basePath + "/users/get_identification_type";
	public static final String bankMessageSent = basePath + "/bank_accounts/sent_message";
	public static final String openShortcut = basePath + "/bank_accounts/open_shortcut";
	/**
	 * Like gradeNumber, reserveOrder, configs and userProfile, this ends in "/" and expects an id
	 * or key appended directly.
	 */
	public static final String bankAccounts = basePath + "/bank_accounts/";
	public static final String gradeNumber = basePath + "/users/get_grade_number/";
	public static final String ways = basePath + "/ways";
	public static final String owners = basePath + "/owners";
	public static final String driversList = basePath + "/drivers/list";
	/**
	 * ApiClient.sendRequest builds its URLs from this path, adding "/" and the caller's path.
	 */
	public static final String drivers = basePath + "/drivers";
	public static final String reserveOrder = basePath + "/reserve_order/";
    public static final String configs = basePath + "/configs/get_config/";
	public static final String userProfile = basePath + "/users/profile/";
	// Names some screens use for the paths above.
	public static final String WAYBILL_PATH = waybills;
	public static final String USER_INFO = updateUser;
	/**
	 * Each alias equals its target string, so batchWaybills is
	 * "/api/v2/drivers/search_waybills_by_status" and changes whenever its target does.
	 */
	public static final String batchWaybills = searchWaybillsByStatus;
	public static final String bankAccountBind = openShortcut;
	/**
	 * bankAccountDelete keeps the trailing slash of bankAccounts, while bankAccountBind is the
	 * open_shortcut path.
	 */
	public static final String bankAccountDelete = bankAccounts;
}
