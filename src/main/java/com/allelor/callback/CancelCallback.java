/*
 * Callback that receives the list position of an item to cancel.
 */
package com.allelor.callback;

public interface CancelCallback {
	void cancel(int position);
}
