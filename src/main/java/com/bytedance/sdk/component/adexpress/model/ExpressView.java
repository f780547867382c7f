/*
 * Exposes a View of type T, its integer view type and click-listener registration.
 */
package com.bytedance.sdk.component.adexpress.model;

import android.view.View;

public interface ExpressView<T extends View> {
	void setClickListener(ClickListener clickListener);
	
	int getViewType();
	
	T getView();
}
