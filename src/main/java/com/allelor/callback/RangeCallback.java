/*
 * Callback that receives a changed range as start and end integers.
 */
package com.allelor.callback;

public interface RangeCallback {
	void onRangeChanged(int start, int end);
}
