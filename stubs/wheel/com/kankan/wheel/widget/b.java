// Stand-in for the wheel library's change listener: a(wheel, oldValue, newValue) runs when the
// wheel's current item changes.
package com.kankan.wheel.widget;

public interface b {
    void a(WheelView wheel, int oldValue, int newValue);
}
