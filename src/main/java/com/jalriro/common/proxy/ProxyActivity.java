/*
 * Hosts a ProxyComponent inside one generic activity. onCreate reads a class name from the
 * "proxyClass" extra, creates that class by reflection, and from then on every lifecycle, result,
 * back, configuration and bus-event callback is passed to it. For the hooks that return a boolean,
 * true lets the activity's own handling run afterwards and false suppresses it. Every forwarding
 * method first checks that a component exists and finishes the activity when it does not.
 */
package com.jalriro.common.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

import base.BaseActivity;

public class ProxyActivity extends BaseActivity {

    /**
     * Null until initProxy succeeds; hasProxy treats null as the end of the screen.
     */
    private ProxyComponent proxy;

    /**
     * Returns whether a component is attached and, as a side effect, calls finish() when none is,
     * so a missing or empty extra closes the screen instead of failing later.
     */
    private boolean hasProxy() {
        if (proxy == null) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * If a component is already held, only its activity reference is refreshed. Otherwise the
     * named class must be a ProxyComponent with an accessible no-argument constructor; any
     * reflection or cast failure is rethrown unchecked, which aborts onCreate.
     */
    private void initProxy() {
        if (proxy != null) {
            proxy.setActivity(this);
            return;
        }
        try {
            String proxyClass = getIntent().getStringExtra("proxyClass");
            if (StringUtils.isEmpty(proxyClass)) {
                finish();
                return;
            }
            proxy = (ProxyComponent) Class.forName(proxyClass).newInstance();
            proxy.setActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (hasProxy() && proxy.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void handleBack() {
        if (hasProxy() && proxy.onBack()) {
            super.handleBack();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasProxy()) {
            proxy.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The component is created ahead of super.onCreate, so it is already attached when the
        // base activity initialises and when its own onCreate is called below.
        initProxy();
        super.onCreate(savedInstanceState);
        if (hasProxy()) {
            proxy.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasProxy()) {
            proxy.onDestroy();
        }
    }

    /**
     * Bus events reach the component unchanged; with no component the activity is finished
     * instead.
     */
    @Subscribe
    @Override
    public void onEventAsync(Object event) {
        if (hasProxy()) {
            proxy.onEventAsync(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (hasProxy()) {
            proxy.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasProxy()) {
            proxy.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (hasProxy()) {
            proxy.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (hasProxy() && proxy.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasProxy()) {
            proxy.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A false return from the proxy skips super, so the framework's default saving of view
        // state is left out for that call.
        if (hasProxy() && proxy.onSaveInstanceState(outState)) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasProxy()) {
            proxy.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasProxy()) {
            proxy.onStop();
        }
    }
}
