/*
 * An activity that adds nothing to BaseActivity; onCreate only defers to it.
 */
package app.core;

import android.os.Bundle;

import base.BaseActivity;

public class AppActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
