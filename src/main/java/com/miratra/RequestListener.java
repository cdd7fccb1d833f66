/*
 * Receives an asynchronous request's outcome: the response text on success, or the exception on
 * failure.
 */
package com.miratra;

public interface RequestListener {
	void onComplete(String response);

	void onError(Exception e);
}
