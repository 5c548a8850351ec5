/*
 * Callback with a single no-argument skip method for skip requests.
 */
package com.allelor.callback;

public interface SkipCallback {
	void skip();
}
