/*
 * Callback that receives the position of a selected list item.
 */
package com.allelor.callback;

public interface ItemSelectCallback {
	void onItemSelected(int position);
}
