package app.core;

import android.os.Bundle;

import com.jalriro.common.proxy.ProxyComponent;

public class ProxyActivity extends ProxyComponent {
    /**
     * Does not call super.onCreate; Android's Activity requires that call and throws if it is
     * missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
