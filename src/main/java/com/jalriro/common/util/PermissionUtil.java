/*
 * Checks and requests runtime permissions through BaseActivity, choosing by API level: below
 * Android 13 (TIRAMISU) storage means READ_EXTERNAL_STORAGE, and from 13 on it means
 * READ_MEDIA_VIDEO.
 */
package com.jalriro.common.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.function.Consumer;

import base.BaseActivity;

public class PermissionUtil {

    /**
     * Checks only the one permission for the running API level, so from Android 13 image or audio
     * access is not considered.
     */
    public static boolean hasStoragePermission(BaseActivity a) {
        if (SystemUtils.getSdkInt() < Build.VERSION_CODES.TIRAMISU) {
            return a.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        } else{
            return a.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestLocationPermission(BaseActivity a, Consumer<Boolean> callback) {
        // Coarse and fine location are asked for together in one request.
        a.requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, callback);
    }

    public static void requestStoragePermission(BaseActivity a, Consumer<Boolean> callback) {
        if (SystemUtils.getSdkInt() < Build.VERSION_CODES.TIRAMISU) {
            a.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, callback);
        } else {
            a.requestPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
            }, callback);
        }
    }

    public static void requestNotificationPermission(BaseActivity a, Consumer<Boolean> callback) {
       // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
       // report true at once without a prompt.
       if (SystemUtils.getSdkInt() < Build.VERSION_CODES.TIRAMISU) {
           callback.accept(true);
       } else {
           a.requestPermissions(new String[]{
                   Manifest.permission.POST_NOTIFICATIONS
           }, callback);
       }
    }

}
