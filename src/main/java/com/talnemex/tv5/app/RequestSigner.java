/*
 * Handles outgoing HTTP tasks and resets a token judged by a result code and its data.
 */
package com.talnemex.tv5.app;

import android.os.Bundle;

import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

public interface RequestSigner {
	void consume(HttpTaskNoAnswer task);

	boolean resetTokenIfExpired(int resultCode, Bundle parcelData);
}
