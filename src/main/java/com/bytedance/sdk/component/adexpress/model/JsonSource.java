/*
 * Supplies a JSONObject on demand; ExpressConfig.getJson calls it lazily.
 */
package com.bytedance.sdk.component.adexpress.model;

import org.json.JSONObject;

public interface JsonSource {
    JSONObject getJson();
}
