/*
 * Holds layout and content settings that are built through the nested Builder. Callers chain
 * setters, then build() copies each builder field into a new ExpressConfig, which exposes them
 * through getters only. The one field that changes after construction is json, which getJson pulls
 * from the JsonSource on first use and then caches. Builder sets enabled and dynamic to true by
 * default, and the other flags, numbers and references start at Java defaults (false, 0, null).
 * dynamic, cacheKey and dataKey are final, and the config has no setters, so new values need a new
 * build.
 */
package com.bytedance.sdk.component.adexpress.model;

import java.util.Map;

import org.json.JSONObject;

public class ExpressConfig {
    /**
     * Read only by getJson, and only while json is still null.
     */
    private JsonSource jsonSource;
    /**
     * Builder has no setter for its json field, so this starts null and getJson fills it from
     * jsonSource.
     */
    private JSONObject json;
    private String title;
    private DisplayPolicy displayPolicy;
    private int layoutType;
    private String templateId;
    private String templateName;


    /**
     * Copies each builder field at call time, so later setter calls on the same builder do not
     * reach this instance. Objects such as the extras map and the JSON objects are shared by
     * reference, not duplicated.
     */
    public ExpressConfig(Builder builder) {
        this.json = builder.json;
        this.jsonSource = builder.jsonSource;
        this.title = builder.title;
        this.displayPolicy = builder.displayPolicy;
        this.layoutType = builder.layoutType;
        this.templateId = builder.templateId;
        this.templateName = builder.templateName;
        this.backgroundColor = builder.backgroundColor;
        this.clickable = builder.clickable;
        this.width = builder.width;
        this.timestamp = builder.timestamp;
        this.height = builder.height;
        this.templateKey = builder.templateKey;
        this.extras = builder.extras;
        this.padding = builder.padding;
        this.visible = builder.visible;
        this.text = builder.text;
        this.margin = builder.margin;
        this.radius = builder.radius;
        this.gravity = builder.gravity;
        this.maxLines = builder.maxLines;
        this.minLines = builder.minLines;
        this.url = builder.url;
        this.scale = builder.scale;
        this.weight = builder.weight;
        this.enabled = builder.enabled;
        this.headerJson = builder.headerJson;
        this.footerJson = builder.footerJson;
        this.extraJson = builder.extraJson;
        this.autoPlay = builder.autoPlay;
        this.label = builder.label;

        // The three final fields are assigned only here and stay fixed for the life of the config.
        this.dynamic = builder.dynamic;
        this.cacheKey = builder.cacheKey;
        this.dataKey = builder.dataKey;
    }

    private String backgroundColor;
    private boolean clickable;
    private int width;
    private long timestamp;
    private int height;
    private String templateKey;
    private Map<String, String> extras;


    private int padding;
    private boolean visible;
    private String text;
    private int margin;
    private int radius;
    private int gravity;

    private int maxLines;
    private int minLines;

    private String url;
    private double scale;
    private int weight;
    private boolean enabled;
    private JSONObject headerJson;
    private JSONObject footerJson;
    private JSONObject extraJson;
    private boolean autoPlay;
    private String label;

    private final boolean dynamic;
    private final String cacheKey;
    private final String dataKey;

    /**
     * True unless the builder's setEnabled(false) was called, because Builder.enabled starts as
     * true.
     */
    public boolean isEnabled() {
        return enabled;
    }


    public double getScale() {
        return scale;
    }


    // Lazily fetches the JSON from the source on first access.
    public JSONObject getJson() {
        // Example: the first call, with json null and a source set, calls jsonSource.getJson()
        // once and stores the result. Later calls return the stored object without asking the
        // source again.
        if (json == null) {
            // With no source, the method returns null and leaves json unset. If the source itself
            // returns null, json stays null and the next call asks the source again.
            if (jsonSource != null) {
                json = jsonSource.getJson();
            }
        }
        return json;
    }

    public String getTitle() {
        return title;
    }

    public DisplayPolicy getDisplayPolicy() {
        return displayPolicy;
    }

    public int getLayoutType() {
        return layoutType;
    }


    public int getWeight() {
        return weight;
    }


    public boolean isClickable() {
        return clickable;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public int getHeight() {
        return height;
    }


    /**
     * Null when setExtras was never called; otherwise it is the same map object that was handed to
     * the builder, so later edits to that map show here.
     */
    public Map<String, String> getExtras() {
        return extras;
    }


    public int getPadding() {
        return padding;
    }


    /**
     * False unless setVisible(true) was called on the builder, since that builder field has no
     * initializer.
     */
    public boolean isVisible() {
        return visible;
    }


    public String getText() {
        return text;
    }


    public int getMargin() {
        return margin;
    }


    public int getRadius() {
        return radius;
    }


    public int getGravity() {
        return gravity;
    }


    public JSONObject getHeaderJson() {
        return headerJson;
    }

    public JSONObject getFooterJson() {
        return footerJson;

    }

    public JSONObject getExtraJson() {
        return extraJson;
    }


    public int getMaxLines() {
        return maxLines;
    }

    public int getMinLines() {
        return minLines;
    }


    public boolean isAutoPlay() {
        return autoPlay;
    }


    public String getLabel() {
        return label;
    }


    public boolean isDynamic() {
        return dynamic;
    }


    public String getCacheKey() {
        return cacheKey;
    }


    public String getDataKey() {
        return dataKey;
    }

    /**
     * Each setter stores its argument unchanged, with no validation, and returns this so calls can
     * be chained. Fields left unset reach the config with their initial values.
     */
    public static class Builder {
        private JsonSource jsonSource;
        private JSONObject json;
        private String title;
        private DisplayPolicy displayPolicy;
        private int layoutType;
        private String templateId;
        private String templateName;

        public Builder setJsonSource(JsonSource jsonSource) {
            this.jsonSource = jsonSource;
            return this;
        }

        private boolean enabled = true;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        private String backgroundColor;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        public Builder setDisplayPolicy(DisplayPolicy displayPolicy) {
            this.displayPolicy = displayPolicy;
            return this;
        }

        public Builder setLayoutType(int layoutType) {
            this.layoutType = layoutType;
            return this;
        }

        public Builder setTemplateId(String templateId) {
            this.templateId = templateId;
            return this;
        }

        public Builder setTemplateName(String templateName) {
            this.templateName = templateName;
            return this;
        }


        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }



        private boolean clickable;

        public Builder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        private int width;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        private long timestamp;

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        private int height;

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }


        private Map<String, String> extras;

        /**
         * Stored by reference; passing null is allowed and makes getExtras() return null.
         */
        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }


        private int padding;

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        private boolean visible;

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        private String text;


        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        private boolean autoPlay;

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }


        private int weight;

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        private String label;

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Each call returns a new ExpressConfig from the builder's current state, so one builder
         * can produce several configs. Each keeps the primitive and String values that were set
         * before its own build().
         */
        public ExpressConfig build() {
            return new ExpressConfig(this);
        }

        private int margin;

        private int maxLines;
        private int minLines;
        private String url;

        private double scale;

        private int radius;

        private int gravity;

        private String templateKey;

        private JSONObject headerJson;

        private JSONObject footerJson;

        private JSONObject extraJson;

        /**
         * Any double is accepted, including zero or negative, and getScale returns it unchanged.
         */
        public Builder setScale(double scale) {
            this.scale = scale;
            return this;
        }

        private String cacheKey;

        /**
         * Null unless set. The value is copied into a final field, so the key cannot change on a
         * built config.
         */
        public Builder setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        private String dataKey;

        public Builder setDataKey(String dataKey) {
            this.dataKey = dataKey;
            return this;
        }

        /**
         * Unlike most builder flags this one starts true, and it becomes the final dynamic field
         * of the built config.
         */
        private boolean dynamic = true;

        public Builder setDynamic(boolean dynamic) {
            this.dynamic = dynamic;
            return this;
        }

    }
}
