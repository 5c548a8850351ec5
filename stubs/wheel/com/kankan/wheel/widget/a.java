// Stand-in for the wheel library's numeric adapter: the whole numbers from min to max, one per item.
package com.kankan.wheel.widget;

public class a {

    private final int min;
    private final int max;

    public a(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public String getItem(int index) {
        return Integer.toString(min + index);
    }
}
