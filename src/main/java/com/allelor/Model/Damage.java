package com.allelor.Model;

/**
 * A damage cause or damage type, from cause[] or types[].
 */
public class Damage {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
