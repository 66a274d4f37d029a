/*
 * Sets the music stream volume while one finger drags vertically on the right half of an unzoomed
 * player. The progress bar's maximum is the stream maximum, and the current volume is read only at
 * construction. Afterwards currentVolume carries over from drag to drag, so volume changes made
 * elsewhere are not seen. Each move adds the upward distance in dp divided by 20 to the volume
 * held at touch-down. The result is clamped and applied without showing the system volume panel.
 */
package app.player.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DensityUtils;
import com.jalriro.player.GestureListener;

public class VolumeGestureListener extends GestureListener {

    private ProgressBar progressBar;
    private View indicator;
    private int startVolume;
    private int currentVolume;
    private AudioManager audioManager;

    public VolumeGestureListener(View eventView, StyledPlayerView playerView, ExoPlayer mediaPlayer) {
        super(eventView, playerView, mediaPlayer);
        indicator = eventView.findViewById(ViewIds.volumeIndicator);
        progressBar = eventView.findViewById(ViewIds.volumeProgress);
        indicator.setVisibility(View.GONE);
        audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
        progressBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume = startVolume;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startVolume = currentVolume;
                progressBar.setProgress(currentVolume);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleFinger(event) && "vertical".equals(direction) && !isZoomedIn()) {
                    int mid = playerView.getWidth() / 2;
                    float curY = event.getY();
                    // Strictly right of the midpoint; a drag that starts exactly at mid changes
                    // neither volume nor brightness.
                    if (startX > mid) {
                        // Integer division by 20: from volume 5, a 70 dp upward drag adds 3,
                        // giving 8.
                        currentVolume = startVolume + DensityUtils.pxToDp(playerView.getContext(), (int) ((curY - startY) * -1)) / 20;
                        if (currentVolume < 0) {
                            currentVolume = 0;
                        }
                        // The upper bound is the stream maximum stored in the bar at construction.
                        if (currentVolume > progressBar.getMax()) {
                            currentVolume = progressBar.getMax();
                        }
                        progressBar.setProgress(currentVolume);
                        // Flags 0 means no system volume UI is shown and no sound is played.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                        indicator.setVisibility(View.VISIBLE);
                        gestureDone = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                indicator.setVisibility(View.GONE);
        }
        return false;
    }
}
