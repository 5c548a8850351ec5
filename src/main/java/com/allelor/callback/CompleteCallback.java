/*
 * Callback with one no-argument method, onComplete, for signalling completion.
 */
package com.allelor.callback;

public interface CompleteCallback {
	void onComplete();
}
