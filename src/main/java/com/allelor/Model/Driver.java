/*
 * Holds one driver-and-vehicle record: driver and owning-user contacts, station and last-position
 * coordinates kept as strings, address parts, six scores with a sum and a text average, vehicle
 * size, capacity limits and loads, plus IDs and status. Getters return fields as they are and
 * setters store arguments unchecked. Nothing is derived between fields, so score_sum and
 * average_score do not follow changes to score1 through score6. Unset fields read null, 0, 0.0 or
 * false. setLimit_weight has int and double overloads, and both write the same double field.
 */
package com.allelor.Model;

public class Driver {
    private String driver_mobile;
    /**
     * station_x, station_y, last_x and last_y are Strings, so coordinates are kept as text and the
     * class does no numeric parsing on them.
     */
    private String station_y;
    private String station_x;
    /**
     * statifrequentlyon is a String with its own plain getter and setter, and no other member
     * reads it.
     */
    private String statifrequentlyon;
    private int site_id;
    private int user_id;
    /**
     * id, user_id and account_id are separate ints; an unset one reads 0.
     */
    private int id;//ID
    private int created_at;
    private int updated_at;
    private String station;//配送区域
    private String last_y;//最后位置
    private String last_x;//最后位置
    /**
     * last_position_at is an int kept apart from last_x and last_y, so setting the coordinates
     * does not update it.
     */
    private int last_position_at;
    private boolean enable;//使能
    private int account_id;
    private String city;//市
    private String town;
    private String province;//省
    /**
     * The driver_user name and mobile fields are separate from driver_name and driver_mobile, so
     * setting one pair does not fill the other.
     */
    private String driver_user_name;//所属用户
    private String driver_user_mobile;
    /**
     * score1 through score6 and score_sum are independent ints: on a fresh object, setScore1(5)
     * leaves score_sum at 0.
     */
    private int score1;
    private int score3;
    private int score5;
    private int score_sum;
    private int score2;
    private int score4;
    private int score6;
    /**
     * Because average_score is a String, it holds whatever text the caller gives rather than a
     * number computed from the scores.
     */
    private String average_score;//综合评分 平均值
    /**
     * loaded_cube and limit_cube are doubles, and nothing here compares the load against the
     * limit.
     */
    private double loaded_cube;//已配置容积
    private double limit_cube;//固定容积
    private double limit_weight;//固定重量
    /**
     * loaded_weight is an int, so it cannot hold a fractional weight, while limit_weight is a
     * double.
     */
    private int loaded_weight;//已配置重量
    /**
     * length, width and height are independent doubles; no volume is computed from them, and
     * limit_cube is set on its own.
     */
    private double length;//长
    private double width;//宽
    private double height;//高度
    /**
     * status is an int code stored unchanged, with no range check.
     */
    private int status;//状态
    private String license_plate;//车牌号
    /**
     * vehicle_category_id and vehicle_type_id are stored apart from their name strings, so an ID
     * and its name can disagree if only one of them is set.
     */
    private int vehicle_category_id;
    private String vehicle_category_name;//车种类别
    private int vehicle_type_id;
    private String vehicle_type_name;//车类型
    private String frame_number;//车架号
    private String engine_number;//发动机编号
    private String driver_name;//司机/联系人名称
    private String account_name;
    /**
     * production_on is an int stored exactly as passed.
     */
    private int production_on;
    private String street;//街道
    private String county;//县
    /**
     * finished_count is never incremented here; it holds only what its setter last stored.
     */
    private int finished_count;//运单完成数/已完成

    public int getAccount_id() {
        return account_id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getAverage_score() {
        return average_score;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public int getCreated_at() {
        return created_at;
    }

    public String getDriver_mobile() {
        return driver_mobile;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getDriver_user_mobile() {
        return driver_user_mobile;
    }

    public String getDriver_user_name() {
        return driver_user_name;
    }

    public String getEngine_number() {
        return engine_number;
    }

    public int getFinished_count() {
        return finished_count;
    }

    public String getFrame_number() {
        return frame_number;
    }

    public double getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public int getLast_position_at() {
        return last_position_at;
    }

    public String getLast_x() {
        return last_x;
    }

    public String getLast_y() {
        return last_y;
    }

    public double getLength() {
        return length;
    }

    public String getLicense_plate() {
        return license_plate;
    }

    public double getLimit_cube() {
        return limit_cube;
    }

    public double getLimit_weight() {
        return limit_weight;
    }

    public double getLoaded_cube() {
        return loaded_cube;
    }

    public int getLoaded_weight() {
        return loaded_weight;
    }

    public int getProduction_on() {
        return production_on;
    }

    public String getProvince() {
        return province;
    }

    public int getScore1() {
        return score1;
    }

    public int getScore2() {
        return score2;
    }

    public int getScore3() {
        return score3;
    }

    public int getScore4() {
        return score4;
    }

    public int getScore5() {
        return score5;
    }

    public int getScore6() {
        return score6;
    }

    public int getScore_sum() {
        return score_sum;
    }

    public int getSite_id() {
        return site_id;
    }

    public String getStatifrequentlyon() {
        return statifrequentlyon;
    }

    public String getStation() {
        return station;
    }

    public String getStation_x() {
        return station_x;
    }

    public String getStation_y() {
        return station_y;
    }

    public int getStatus() {
        return status;
    }

    public String getStreet() {
        return street;
    }

    public String getTown() {
        return town;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getVehicle_category_id() {
        return vehicle_category_id;
    }

    public String getVehicle_category_name() {
        return vehicle_category_name;
    }

    public int getVehicle_type_id() {
        return vehicle_type_id;
    }

    public String getVehicle_type_name() {
        return vehicle_type_name;
    }

    public double getWidth() {
        return width;
    }

    /**
     * enable has no initializer, so this returns false until setEnable(true) is called.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setAverage_score(String average_score) {
        this.average_score = average_score;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    public void setDriver_mobile(String driver_mobile) {
        this.driver_mobile = driver_mobile;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public void setDriver_user_mobile(String driver_user_mobile) {
        this.driver_user_mobile = driver_user_mobile;
    }

    public void setDriver_user_name(String driver_user_name) {
        this.driver_user_name = driver_user_name;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEngine_number(String engine_number) {
        this.engine_number = engine_number;
    }

    public void setFinished_count(int finished_count) {
        this.finished_count = finished_count;
    }

    public void setFrame_number(String frame_number) {
        this.frame_number = frame_number;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLast_position_at(int last_position_at) {
        this.last_position_at = last_position_at;
    }

    /**
     * setLast_x and setLast_y each write one coordinate, so both, and last_position_at, must be
     * set to keep a position consistent.
     */
    public void setLast_x(String last_x) {
        this.last_x = last_x;
    }

    public void setLast_y(String last_y) {
        this.last_y = last_y;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setLicense_plate(String license_plate) {
        this.license_plate = license_plate;
    }

    public void setLimit_cube(double limit_cube) {
        this.limit_cube = limit_cube;
    }

    /**
     * The double overload stores the value directly into limit_weight.
     */
    public void setLimit_weight(double limit_weight) {
        this.limit_weight = limit_weight;
    }

    /**
     * The int overload widens its argument to double, so setLimit_weight(3) stores 3.0. Java picks
     * this overload for int arguments and the double one for double arguments, and both end in the
     * same field.
     */
    public void setLimit_weight(int limit_weight) {
        this.limit_weight = limit_weight;
    }

    public void setLoaded_cube(double loaded_cube) {
        this.loaded_cube = loaded_cube;
    }

    public void setLoaded_weight(int loaded_weight) {
        this.loaded_weight = loaded_weight;
    }

    public void setProduction_on(int production_on) {
        this.production_on = production_on;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setScore1(int score1) {
        this.score1 = score1;
    }

    public void setScore2(int score2) {
        this.score2 = score2;
    }

    public void setScore3(int score3) {
        this.score3 = score3;
    }

    public void setScore4(int score4) {
        this.score4 = score4;
    }

    public void setScore5(int score5) {
        this.score5 = score5;
    }

    public void setScore6(int score6) {
        this.score6 = score6;
    }

    /**
     * setScore_sum stores the given total directly, and nothing here keeps it in step with score1
     * through score6.
     */
    public void setScore_sum(int score_sum) {
        this.score_sum = score_sum;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    public void setStatifrequentlyon(String statifrequentlyon) {
        this.statifrequentlyon = statifrequentlyon;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setStation_x(String station_x) {
        this.station_x = station_x;
    }

    public void setStation_y(String station_y) {
        this.station_y = station_y;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setUpdated_at(int updated_at) {
        this.updated_at = updated_at;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setVehicle_category_id(int vehicle_category_id) {
        this.vehicle_category_id = vehicle_category_id;
    }

    public void setVehicle_category_name(String vehicle_category_name) {
        this.vehicle_category_name = vehicle_category_name;
    }

    public void setVehicle_type_id(int vehicle_type_id) {
        this.vehicle_type_id = vehicle_type_id;
    }

    public void setVehicle_type_name(String vehicle_type_name) {
        this.vehicle_type_name = vehicle_type_name;
    }

    public void setWidth(double width) {
        this.width = width;
    }
}
