/*
 * Checks the contract of AsyncUtils.execute with an Activity and a message option. A progress
 * dialog must show as soon as execute returns, and doInBackground must run on a thread other than
 * the main one. Its return value must then reach onPostExecute on the main thread, after which the
 * dialog is closed.
 */
package com.jalriro.common.util;

import com.jalriro.vidcat.VidcatApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class AsyncUtilsTest {

    @Test
    public void resultReachesOnPostExecuteOnMainThreadAndDialogCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AtomicReference holders let the worker thread publish what it saw to the test thread.
        AtomicReference<Thread> workerThread = new AtomicReference<>();
        AtomicReference<Thread> postThread = new AtomicReference<>();
        AtomicReference<Object> delivered = new AtomicReference<>();
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.message = "working";

        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext context) {
                workerThread.set(Thread.currentThread());
                return "result";
            }

            @Override
            public void onPostExecute(Object result) {
                postThread.set(Thread.currentThread());
                delivered.set(result);
            }
        });
        // The dialog is checked before the main looper is idled, so it must already be showing
        // when execute returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // onPostExecute only runs when the main looper is drained, so the loop idles it every 10
        // ms until a result arrives. It gives up after 5000 ms, so a lost result fails the asserts
        // below instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (delivered.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("result", delivered.get());
        assertSame(Looper.getMainLooper().getThread(), postThread.get());
        assertNotSame(Looper.getMainLooper().getThread(), workerThread.get());
        assertFalse(dialog.isShowing());
    }
}
