package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Task's doInBackground on a worker thread and hands its result to onPostExecute on the
 * main thread, with an optional progress dialog in between.
 */
public final class AsyncUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each task an idle or new thread, so tasks run side by side rather than
     * queuing.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private AsyncUtils() {
    }

    /**
     * Must be called on the main thread when options.showProgress is set. A cancelled dialog
     * marks the context cancelled and onPostExecute is then skipped.
     */
    public static void execute(Activity activity, Options options, Task task) {
        TaskContext context = new TaskContext();
        Dialog dialog = null;
        if (options.showProgress) {
            // Cancelling only sets the flag; doInBackground keeps running unless it checks
            // context.cancelled.
            dialog = DialogUtil.createProgress(activity, options.message, options.cancelable, d -> context.cancelled = true);
            ((ProgressDialog) dialog).setIndeterminate(options.indeterminate);
            DialogUtil.show(dialog);
        }
        // An effectively final copy of the dialog for the lambdas below.
        Dialog shown = dialog;
        WORKERS.execute(() -> {
            Object result = task.doInBackground(context);
            MAIN.post(() -> {
                // Runs on the main thread even when cancelled; dismiss skips a dialog that is null
                // or already closed.
                DialogUtil.dismiss(shown);
                if (!context.cancelled) {
                    task.onPostExecute(result);
                }
            });
        });
    }

    /**
     * How a task is shown: a progress dialog (on by default) with message, cancelable and
     * indeterminate.
     */
    public static class Options {
        public boolean showProgress = true;
        public boolean cancelable;
        public boolean indeterminate;
        public String message;
    }

    /**
     * Handed to doInBackground; notes whether the user cancelled the progress dialog.
     */
    public static class TaskContext {
        volatile boolean cancelled;
    }

    public abstract static class Task {
        /**
         * Runs on a worker thread; the return value goes to onPostExecute.
         */
        public abstract Object doInBackground(TaskContext context);

        /**
         * Runs on the main thread with doInBackground's result.
         */
        public void onPostExecute(Object result) {
        }
    }
}
