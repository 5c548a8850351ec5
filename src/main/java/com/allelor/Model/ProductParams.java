/*
 * Holds one product's parameters as Strings: SKU, name, short name, price and specification. Plain
 * accessors store and return each value unchanged, with no checks.
 */
package com.allelor.Model;

public class ProductParams {
    // fields
    private String sku;
    private String name;
    private String short_name;
    /**
     * price is a String, so this class does no arithmetic or number parsing on it, and it reads
     * null until it is set.
     */
    private String price;
    private String specification;

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getShort_name() {
        return short_name;
    }

    public String getSku() {
        return sku;
    }

    public String getSpecification() {
        return specification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }
}
