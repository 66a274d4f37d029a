/*
 * Wraps InputMethodManager to show or hide the soft keyboard. hideSoftInput reports through
 * KeyboardCallback in two steps. onResult comes right after the hide request. onFinish follows at
 * once if the request was refused; otherwise it comes after the input method answers and a further
 * 300 ms task has run.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void hideSoftInput(Activity activity, KeyboardCallback callback) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs only when the input method reports back, so it drives onFinish for the
        // accepted-request path.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                AsyncUtils.Options param = new AsyncUtils.Options();
                param.showProgress = false;
                // Progress display is off for this task; the 300 ms sleep sits in doInBackground
                // and onFinish is called from onPostExecute.
                AsyncUtils.execute(activity, param, new AsyncUtils.Task() {

                    @Override
                    public Object doInBackground(AsyncUtils.TaskContext param) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }

                });
            }
        };
        boolean hideResult = imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
        // With no accepted request, onFinish is called here directly instead of waiting for the
        // receiver.
        if (!hideResult) {
            if (callback != null) {
                callback.onResult(false);
                callback.onFinish();
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    public static void showSoftInput(Activity activity, View view) {
        // Focus is requested first because the input method works with the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * onResult is optional; onFinish must be implemented and is the completion signal in both
     * paths.
     */
    public static abstract class KeyboardCallback {

        public void onResult(boolean hideResult) {}

        public abstract void onFinish();
    }
}
