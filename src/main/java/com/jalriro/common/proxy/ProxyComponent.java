/*
 * Base class for screens hosted by ProxyActivity. createIntent targets that activity and passes
 * the subclass name; the activity then creates the subclass, calls setActivity and forwards its
 * lifecycle callbacks to the hooks here. The helper methods delegate to the attached activity, so
 * they may only be used after setActivity. Boolean hooks default to true, which keeps the
 * activity's standard handling running.
 */
package com.jalriro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

import binding.ViewBinder;

public abstract class ProxyComponent {

    private ProxyActivity activity;
    protected ViewBinder vm;

    /**
     * The name goes under the "proxyClass" key that ProxyActivity reads; the class needs a
     * no-argument constructor reachable by reflection.
     */
    public static Intent createIntent(Context context, Class<? extends ProxyComponent> clazz) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("proxyClass", clazz.getName());
        return intent;
    }

    public <T extends View> T findViewById(int id) {
        return activity.findViewById(id);
    }

    public void finish() {
        activity.finish();
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    /**
     * clazz only fixes the return type; the cast is unchecked, so a mismatch surfaces where the
     * result is used.
     */
    public <E> E getView(int id, Class<E> clazz) {
        return (E) findViewById(id);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    public boolean onBack() {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * The one required hook; ProxyActivity calls it after its own super.onCreate.
     */
    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onDestroy() {

    }

    public void onEventAsync(Object event) {

    }

    protected void onNewIntent(Intent intent) {

    }

    protected void onPause() {

    }

    protected void onRestart() {

    }

    protected boolean onRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }

    protected void onResume() {

    }

    protected boolean onSaveInstanceState(Bundle outState) {
        return true;
    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    protected void setActivity(ProxyActivity activity) {
        this.activity = activity;
    }

    /**
     * The layout is set first so the binder is created once the views are inflated; vm stays null
     * until this runs.
     */
    public void setContentView(@LayoutRes int layoutId) {
        this.activity.setContentView(layoutId);
        this.vm = new ViewBinder(this.activity);
        this.vm.bindTo(this);
    }

    public View getView(int id) {
        return findViewById(id);
    }
}
