/*
 * Shows one JSON field, chosen by the config key, as text.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import binding.JsonValues;
import binding.ViewConfig;
import binding.ViewItem;

public class JTextView extends TextView implements ViewItem {

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        this.config = ViewConfig.fromAttrs(attrs);
    }

    private ViewConfig config;

    @Override
    public void bindData(JSONObject data) {
        Object value = JsonValues.get(data, config.key, null);
        if (value!=null) {
            // Any non-null value goes through String.valueOf, so numbers and booleans show as
            // text; a missing value clears any text left from a recycled row.
            setText(String.valueOf(value));
        } else {
            setText("");
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
