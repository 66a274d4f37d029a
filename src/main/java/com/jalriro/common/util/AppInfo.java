package com.jalriro.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the installed app and its storage folders.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context, 0).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context, 0).versionName;
    }

    /**
     * SHA-1 of the app's first signing certificate as lower-case hex, or "" when the package
     * carries no signature.
     */
    public static String getSignatureSha1(Context context) {
        // Only the first certificate is hashed, so a package signed with several keys reports just
        // that one.
        Signature[] signatures = packageInfo(context, PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            return SignatureUtil.toHex(MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            // Java requires every platform to support SHA-1 in MessageDigest, so this is not
            // expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The shared public folder of the given type, e.g. Environment.DIRECTORY_DOWNLOADS.
     */
    public static File getPublicDir(Context context, String type) {
        // The folder is shared with other apps and is kept when this app is uninstalled.
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * The app's own folder of the given type on external storage.
     */
    public static File getExternalDir(Context context, String type) {
        // Android returns null when external storage is unavailable; the folder is removed when
        // the app is uninstalled.
        return context.getExternalFilesDir(type);
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
