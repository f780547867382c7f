/*
 * Checks two ExpressConfig behaviours: build() takes a snapshot of the builder, so a reused
 * builder never changes configs already built, and getJson pulls from a lazy source until it gets
 * a non-null object, then caches it.
 */
package com.bytedance.sdk.component.adexpress.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

public class ExpressConfigTest {

    @Test
    public void aConfigKeepsTheBuilderValuesOfItsBuildTime() {
        // Only title and width are set, so the enabled and dynamic flags checked next are the
        // builder's defaults, both true.
        ExpressConfig.Builder builder = new ExpressConfig.Builder().setTitle("first").setWidth(320);
        ExpressConfig first = builder.build();
        assertTrue(first.isEnabled());
        assertTrue(first.isDynamic());

        // The same builder is changed and built again; first must keep "first" and both flags
        // true.
        ExpressConfig second = builder.setTitle("second").setEnabled(false).setDynamic(false).build();
        assertEquals("first", first.getTitle());
        assertTrue(first.isEnabled());
        assertTrue(first.isDynamic());
        assertEquals("second", second.getTitle());
        assertFalse(second.isEnabled());
        assertFalse(second.isDynamic());
    }

    @Test
    public void getJsonAsksAgainWhileTheSourceGivesNullThenKeepsTheFirstObject() {
        JSONObject json = new JSONObject();
        // Answers in order null, json, then a fresh object that must never be requested once json
        // is cached.
        Iterator<JSONObject> answers = Arrays.asList(null, json, new JSONObject()).iterator();
        // A one-element array, since the lambda can only change a captured variable's contents,
        // not the variable.
        int[] asked = { 0 };
        ExpressConfig config = new ExpressConfig.Builder().setJsonSource(() -> {
            asked[0]++;
            return answers.next();
        }).build();

        assertNull(config.getJson());
        assertSame(json, config.getJson());
        assertSame(json, config.getJson());
        // Two calls: the null answer and json; the third getJson hits the cache.
        assertEquals(2, asked[0]);
    }
}
