package app.core;

import android.os.Bundle;

import com.jalriro.common.proxy.ProxyComponent;

public class ProxyActivity extends ProxyComponent {
    /**
     * A screen run by com.jalriro.common.proxy.ProxyActivity, not an Android activity: its
     * onCreate has no super call to make.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
