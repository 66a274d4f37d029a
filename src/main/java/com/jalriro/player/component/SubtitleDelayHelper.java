/*
 * Lets the user shift a subtitle's timing in 100 ms steps from a dialog and writes the shifted
 * copy to a private file. showDelayDialog keeps the running offset as a Long in the delay
 * TextView's tag. Pressing OK passes that view to saveSubtitle, which parses the subtitle off the
 * main thread with SubtitleShifter, applies the offset and hands the new file's Uri to the
 * caller's consumer. The dialog closes after a save whether it succeeded or failed, and cancel
 * closes it without saving.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.FileUtil;

import java.io.File;
import java.util.function.Consumer;

import app.player.ui.LayoutIds;
import app.player.ui.SubtitleShifter;
import app.player.ui.ViewIds;

import org.apache.commons.io.FileUtils;

import base.BaseActivity;

public class SubtitleDelayHelper {

    private BaseActivity activity;
    private Uri subtitleUri;

    public SubtitleDelayHelper(BaseActivity activity, Uri subtitleUri) {
        this.activity = activity;
        this.subtitleUri = subtitleUri;
    }

    /**
     * The background task returns either a Uri or the caught Exception, and onPostExecute tells
     * the two apart by type.
     */
    private void saveSubtitle(TextView delayTextView, Dialog dialog, Consumer<Uri> consumer,
                              View v) {
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.showProgress = true;
        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {

            @Override
            public Object doInBackground(AsyncUtils.TaskContext progress) {
                try {
                    // The tag always holds the Long set by showDelayDialog; 0 means no shift.
                    long delay = (Long) delayTextView.getTag();
                    SubtitleShifter shifter = SubtitleShifter.parse(activity, subtitleUri);
                    shifter.setOffset(delay);
                    // The same file name is used on every save, and the old file is deleted first,
                    // so each save replaces the previous shifted copy.
                    File subtitleFile = activity.getFileStreamPath("subtitle");
                    FileUtil.delete(subtitleFile);
                    FileUtils.writeStringToFile(subtitleFile, shifter.toString(), "utf-8",
                            false);
                    return Uri.fromFile(subtitleFile);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                DialogUtil.dismiss(dialog);
                // On failure the message is shown and the consumer is not called.
                if (result instanceof Exception) {
                    Exception exception = (Exception) result;
                    Toast.makeText(activity, "parse subtitle error: " + exception.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                consumer.accept((Uri) result);
            }
        });
    }

    public void showDelayDialog(Consumer<Uri> consumer) {
        // No dialog opens until a subtitle Uri exists.
        if (subtitleUri == null) {
            Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = DialogUtil.createDialog(activity, LayoutIds.subtitleDelayDialog);
        DialogUtil.show(dialog);
        View dialogView = dialog.getWindow().getDecorView().getRootView();
        TextView delayTextView = dialogView.findViewById(ViewIds.delayText);
        // The offset restarts at 0 each time the dialog opens; the text only updates after the
        // first tap.
        delayTextView.setTag(0L);
        dialogView.findViewById(ViewIds.minus).setOnClickListener(v -> {
            long delay = (long) delayTextView.getTag();
            // Three minus taps from 0 give -300 ms, shown as "-300ms".
            delay -= 100;
            delayTextView.setTag(delay);
            delayTextView.setText(delay + "ms");

        });
        dialogView.findViewById(ViewIds.plus).setOnClickListener(v -> {
            long delay = (long) delayTextView.getTag();
            delay += 100;
            delayTextView.setTag(delay);
            delayTextView.setText(delay + "ms");

        });
        dialogView.findViewById(ViewIds.cancel).setOnClickListener(v -> {
            DialogUtil.dismiss(dialog);
        });
        dialogView.findViewById(ViewIds.ok).setOnClickListener(v -> {
            saveSubtitle(delayTextView, dialog, consumer, v);
        });
    }
}
