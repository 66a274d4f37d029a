/*
 * Changes screen brightness while one finger drags vertically on the left half of an unzoomed
 * player. Touch-down fixes the drag's base level. Each move adds half the upward drag distance in
 * dp, clamps the result and writes it to the progress bar and to the Activity through ScreenUtils.
 * Release hides the indicator. currentBrightness carries over between gestures, so a new drag
 * starts where the last one ended.
 */
package app.player.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DensityUtils;
import com.jalriro.common.util.ScreenUtils;
import com.jalriro.player.GestureListener;

public class BrightnessGestureListener extends GestureListener {

    private ProgressBar progressBar;
    private View indicator;
    private int startBrightness;
    private int currentBrightness;

    public BrightnessGestureListener(View eventView, StyledPlayerView playerView, ExoPlayer mediaPlayer) {
        super(eventView, playerView, mediaPlayer);
        indicator = eventView.findViewById(ViewIds.brightnessIndicator);
        progressBar = eventView.findViewById(ViewIds.brightnessProgress);
        indicator.setVisibility(View.GONE);
        // Read from the system only here; afterwards the level is tracked in currentBrightness
        // alone.
        currentBrightness = ScreenUtils.getBrightness(playerView.getContext());
        startBrightness = currentBrightness;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startBrightness = currentBrightness;
                progressBar.setProgress(currentBrightness);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleFinger(event) && "vertical".equals(direction) && !isZoomedIn()) {
                    int mid = playerView.getWidth() / 2;
                    float curY = event.getY();
                    // Only drags that began left of the midpoint count; VolumeGestureListener
                    // takes drags that begin right of it.
                    if (startX < mid) {
                        // Moving up makes curY - startY negative, so negating it raises
                        // brightness: from 100, a 60 dp upward drag gives 100 + 60 / 2 = 130.
                        currentBrightness = startBrightness + DensityUtils.pxToDp(v.getContext(), (int) ((curY - startY) * -1)) / 2;
                        // Clamped to 1..255; the lower bound is 1, not 0.
                        if (currentBrightness < 1) {
                            currentBrightness = 1;
                        }
                        if (currentBrightness > 255) {
                            currentBrightness = 255;
                        }
                        progressBar.setProgress(currentBrightness);
                        ScreenUtils.setBrightness((Activity) playerView.getContext(), currentBrightness);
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
