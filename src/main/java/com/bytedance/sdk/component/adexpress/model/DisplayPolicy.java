package com.bytedance.sdk.component.adexpress.model;

/**
 * How an express view is displayed; ExpressConfig only carries it.
 */
public class DisplayPolicy {
}
