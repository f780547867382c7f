/*
 * Receives clicks as a View plus its TouchInfo, or errors as code and message.
 */
package com.bytedance.sdk.component.adexpress.model;

import android.view.View;

public interface ClickListener {
	void onClick(View clickView, TouchInfo touchInfo);
	
	void onError(int code, String msg);
}
