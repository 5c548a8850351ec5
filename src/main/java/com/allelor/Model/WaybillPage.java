/*
 * Carries paging counters as five String fields with plain getters and setters, none of which
 * check or convert the text; each field reads null until its setter runs.
 */
package com.allelor.Model;

public class WaybillPage {

    /**
     * Every counter is text, so comparing pages needs a parse, and Integer.parseInt throws
     * NumberFormatException on null or non-numeric text.
     */
    private String current_total;
    private String get_page;
    private String next_page;
    private String total_count;
    private String total_pages;

    public String getCurrent_total() {
        return current_total;
    }

    public void setCurrent_total(String current_total) {
        this.current_total = current_total;
    }

    public String getGet_page() {
        return get_page;
    }

    public void setGet_page(String get_page) {
        this.get_page = get_page;
    }

    public String getNext_page() {
        return next_page;
    }

    public void setNext_page(String next_page) {
        this.next_page = next_page;
    }

    public String getTotal_count() {
        return total_count;
    }

    public void setTotal_count(String total_count) {
        this.total_count = total_count;
    }

    public String getTotal_pages() {
        return total_pages;
    }

    public void setTotal_pages(String total_pages) {
        this.total_pages = total_pages;
    }
}
