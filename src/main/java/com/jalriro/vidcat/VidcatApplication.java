/*
 * Works out at startup whether the app runs in its main process and hands that flag to bookmark
 * setup; it also names the main activity class.
 */
package com.jalriro.vidcat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.jalriro.common.util.Utils;
import com.jalriro.vidcat.main.MainActivity;

import org.apache.commons.lang3.StringUtils;

import browser.BookmarkHelper;

import base.ActivityHelper;

public class VidcatApplication extends ActivityHelper {
    protected boolean isMainProcess;

    /**
     * Casts the application context, so callers need this class to be the running application.
     */
    public static VidcatApplication from(Context context) {
        return (VidcatApplication) context.getApplicationContext();
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String name = Utils.getProcessName(getApplicationContext(), Process.myPid());
        // An empty name leaves isMainProcess at its default of false.
        if (StringUtils.isNotEmpty(name)) {
            //判断不等于默认进程名称
            isMainProcess = !name.contains(getPackageName() + ":");
        }
        BookmarkHelper.initialize(this, isMainProcess);
    }

}
