/*
 * Holds one vehicle's descriptive data as a mutable bean. Each field is read and written through a
 * plain getter and setter, and nothing is validated or computed. User keeps an instance of it by
 * reference in its vehicle_data field, so changes made here show through that User.
 */
package com.allelor.Model;

public class VehicleData {
    private String name;
    private String plate;
    /**
     * length, weight and cube are doubles that default to 0.0. Nothing computes cube from length
     * or checks units.
     */
    private double length;
    private double weight;
    private double cube;
    private String category;
    private String vehicle_station;
    /**
     * vehicle_finished_count, vehicle_production_on and vehicle_score are text, so any numeric or
     * date use needs parsing by the caller, which must also handle null.
     */
    private String vehicle_finished_count;
    private String vehicle_engine_number;
    private String vehicle_production_on;
    private String vehicle_score;
    /**
     * vehicle_type_id and vehicle_category_id are ints kept apart from the category text. Setting
     * one leaves category unchanged, so the two can disagree.
     */
    private int vehicle_type_id;
    private int vehicle_category_id;
    public String getCategory() {
        return category;
    }

    public double getCube() {
        return cube;
    }

    public double getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPlate() {
        return plate;
    }

    public int getVehicle_category_id() {
        return vehicle_category_id;
    }

    public String getVehicle_engine_number() {
        return vehicle_engine_number;
    }

    public String getVehicle_finished_count() {
        return vehicle_finished_count;
    }

    public String getVehicle_production_on() {
        return vehicle_production_on;
    }

    public String getVehicle_score() {
        return vehicle_score;
    }

    public String getVehicle_station() {
        return vehicle_station;
    }

    public int getVehicle_type_id() {
        return vehicle_type_id;
    }

    public double getWeight() {
        return weight;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCube(double cube) {
        this.cube = cube;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the plate text unchanged, with no trimming or case change.
     */
    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setVehicle_category_id(int vehicle_category_id) {
        this.vehicle_category_id = vehicle_category_id;
    }

    public void setVehicle_engine_number(String vehicle_engine_number) {
        this.vehicle_engine_number = vehicle_engine_number;
    }

    public void setVehicle_finished_count(String vehicle_finished_count) {
        this.vehicle_finished_count = vehicle_finished_count;
    }

    public void setVehicle_production_on(String vehicle_production_on) {
        this.vehicle_production_on = vehicle_production_on;
    }

    public void setVehicle_score(String vehicle_score) {
        this.vehicle_score = vehicle_score;
    }

    public void setVehicle_station(String vehicle_station) {
        this.vehicle_station = vehicle_station;
    }

    public void setVehicle_type_id(int vehicle_type_id) {
        this.vehicle_type_id = vehicle_type_id;
    }

    /**
     * Accepts any double, including negative values or NaN.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }
}
