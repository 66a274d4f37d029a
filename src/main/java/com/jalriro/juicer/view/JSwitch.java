/*
 * A switch bound to a boolean JSON field named by its config key; it reports user toggles to the
 * config's listener along with that key and the new state.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;

import binding.JsonValues;
import binding.ViewConfig;
import binding.ViewItem;

public class JSwitch extends SwitchCompat implements ViewItem, CompoundButton.OnCheckedChangeListener {

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        config = ViewConfig.fromAttrs(attrs);
        //监听开关变化
        setOnCheckedChangeListener(this);
    }

    private ViewConfig config;

    @Override
    public void bindData(JSONObject data) {
        // Binding is not a user's toggle: the listener is kept out of it.
        setOnCheckedChangeListener(null);
        // A missing field shows the switch as off.
        setChecked(JsonValues.getBoolean(data, config.key, false));
        setOnCheckedChangeListener(this);
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A change is reported only when both a listener and a key are configured, since the
        // callback passes the key.
        if (config.listener!=null && config.key!=null) {
            config.listener.onSwitchChanged(this, config.key, isChecked);
        }
    }
}
