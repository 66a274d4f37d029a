/*
 * Shows a panel for marking start and end points in the current media and then looping playback
 * between them. The mark buttons store the player's position and show it as HH:mm:ss. Play checks
 * the range, hides the panel and starts a background thread. Every 500 ms that thread sends the
 * player back to the start if it has left the range. OK stops the thread and calls the finish
 * listener.
 */
package app.player.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.jalriro.common.util.ActivityRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeRangeView extends FrameLayout {

    private static final String TAG = "h";
    /**
     * Milliseconds; both stay 0 until marked.
     */
    private long startPosition, endPosition;
    private Player player;
    /**
     * Set by the click handlers and stopMonitoring, and read by the monitor thread's loop;
     * volatile lets the loop see each change.
     */
    private volatile boolean monitoring = false;
    private Runnable finishListener;

    public TimeRangeView(Context context, Player player) {
        super(context);
        // In the layout editor preview, the panel stays empty and player stays null.
        if (!isInEditMode()) {
            this.player = player;
            View view = LayoutInflater.from(context).inflate(LayoutIds.playerRangePanel, null);
            this.addView(view);
            view.findViewById(ViewIds.rangeCancel).setOnClickListener((v) -> onCancelClick(v));
            view.findViewById(ViewIds.rangeOk).setOnClickListener((v) -> onOkClick(v));
            view.findViewById(ViewIds.rangePlay).setOnClickListener((v) -> onPlayClick(player, v));
            view.findViewById(ViewIds.rangeMarkStart).setOnClickListener((v) -> onMarkStart(player, v));
            view.findViewById(ViewIds.rangeMarkEnd).setOnClickListener((v) -> onMarkEnd(player, v));
        }
    }

    /**
     * For example, 3725000 ms formats as 01:02:05. Because HH is the hour of the day, times wrap
     * after 24 hours.
     */
    private String formatTime(long position) {
        Date ts = new Date();
        ts.setTime(position);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // a playback position is a duration, not a local time of day
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(ts);
    }

    private void onCancelClick(View triggerView) {
        // Hides the panel only; a running monitor thread keeps looping the range.
        this.setVisibility(GONE);
    }

    private void onOkClick(View triggerView) {
        this.stopMonitoring();
        this.setVisibility(GONE);
        if (finishListener != null) {
            finishListener.run();
        }
    }

    private void onPlayClick(Player player, View triggerView) {
        // Both positions start at 0, so pressing Play before marking an end shows the toast.
        if (endPosition <= startPosition) {
            Toast.makeText(getContext(), "end point cannot be less than start point", Toast.LENGTH_SHORT).show();
            return;
        }
        this.setVisibility(GONE);
        // While one thread runs, another press does not start a second one.
        if (!monitoring) {
            monitoring = true;
            Thread monitorThread = new Thread(() -> monitorLoop(player));
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
            Log.d(TAG, "开始监控播放进度");
        }
    }

    /**
     * Player calls are passed to ActivityRunner.run with the hosting Activity rather than made on
     * this thread, so the view's context must be an Activity.
     */
    private void monitorLoop(Player player) {
        while (monitoring) {
            ActivityRunner.run((Activity)this.getContext(), () ->keepInRange(player));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.d(TAG, "结束监控播放进度");
    }

    private void keepInRange(Player player) {
        long current = player.getCurrentPosition();
        // Checked every 500 ms, so playback can run past endPosition by up to about that long.
        // With a range of 10000 to 20000, a reading of 20300 seeks back to 10000.
        if (current < startPosition || current > endPosition){
            player.seekTo(startPosition);
        }
    }

    private void onMarkStart(Player player, View triggerView) {
        // The clicked mark button is itself the TextView that then shows the time.
        startPosition = player.getCurrentPosition();
        ((TextView)triggerView).setText(formatTime(startPosition));
    }

    private void onMarkEnd(Player player, View triggerView) {
        endPosition = player.getCurrentPosition();
        ((TextView)triggerView).setText(formatTime(endPosition));
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setFinishListener(Runnable finishListener) {
        this.finishListener = finishListener;
    }

    public void stopMonitoring() {
        // The loop sees the change after its current sleep and exits.
        this.monitoring = false;
    }
}
