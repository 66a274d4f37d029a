package com.jalriro.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The app's general helper: sharing, clipboard, opening links, files and folders, device facts.
 */
public final class SystemUtils {
    private static final String WEB_ACTIVITY = "com.jalriro.common.activity.CommonWebActivity";

    private SystemUtils() {
    }

    /**
     * Opens the system share sheet for plain text; title heads the chooser.
     */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick an app each time instead of using a default.
        start(context, Intent.createChooser(intent, title));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The text of the clipboard's first item, "" when there is none.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also yields text for items that hold a uri or an intent.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * The processor name from /proc/cpuinfo ("Hardware" or "model name"), else Build.HARDWARE,
     * followed by the primary ABI.
     */
    public static String getCpuInfo() {
        String name = Build.HARDWARE;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit 2 keeps any further colons inside the value. A line without a colon
                // gives one part and is skipped.
                String[] pair = line.split(":", 2);
                String key = pair[0].trim();
                // The first matching line wins.
                if (pair.length == 2 && (key.equals("Hardware") || key.equals("model name"))) {
                    name = pair[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            // An unreadable file leaves Build.HARDWARE as the name.
            e.printStackTrace();
        }
        // SUPPORTED_ABIS is ordered by preference, so entry 0 is the primary ABI.
        return name + " (" + Build.SUPPORTED_ABIS[0] + ")";
    }

    /**
     * Opens a mail app with the recipient, subject and body filled in.
     */
    public static void sendEmail(Context context, String email, String subject, String text) {
        // ACTION_SENDTO with a "mailto:" uri offers only mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    /**
     * Opens the url inside the app, in CommonWebActivity.
     */
    public static void openUrl(Context context, String url) {
        // The class name is resolved in this app's package. If no such activity is declared,
        // start() shows the toast.
        Intent intent = new Intent().setClassName(context, WEB_ACTIVITY);
        intent.putExtra("url", url);
        start(context, intent);
    }

    /**
     * Opens the url in the system's browser.
     */
    public static void openInBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Asks a file manager to show the folder.
     */
    public static void openFolder(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
        // Lets the receiving app read a content uri it has no permission of its own for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /**
     * Opens a local file with an app for its type.
     */
    public static void openFile(Context context, String path) {
        openFile(context, Uri.fromFile(new File(path)), FileUtil.getExtension(new File(path).getName()));
    }

    /**
     * Opens the uri with an app for the extension's type (".mp4" or "mp4"); any app when the type
     * is unknown.
     */
    public static void openFile(Context context, Uri uri, String ext) {
        String type = ext == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.replace(".", "").toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /**
     * Opens the app's store page in the Play Store app, else on the web.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            // This calls startActivity directly rather than start(), so a missing store app
            // reaches the web fallback instead of the toast.
            context.startActivity(newTask(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))));
        } catch (ActivityNotFoundException e) {
            openInBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Updates are fetched by themselves only over an unmetered network such as Wi-Fi.
     */
    public static boolean isAutoUpdateAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when offline. A mobile-data connection counts as metered
        // and so blocks updates.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected() && !cm.isActiveNetworkMetered();
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(newTask(context, intent));
        } catch (ActivityNotFoundException e) {
            // A toast is shown instead of letting the exception crash the caller.
            Toast.makeText(context, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent newTask(Context context, Intent intent) {
        // A context that is not an activity can only start an activity in a new task. An activity
        // starts it in its own task.
        return context instanceof Activity ? intent : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
