/*
 * Pinch-zooms and pans the inherited zoomView. A second finger going down records the span between
 * fingers. Each two-finger move multiplies the scale by the span ratio, never going below 1. It
 * also recentres the view and records the scaled size. Once zoomed in, a one-finger move pans the
 * view within the overflow of that scaled size.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.GestureListener;

public class ZoomGestureListener extends GestureListener {

    /**
     * lastX and lastY hold the previous finger position for panning; contentWidth and
     * contentHeight hold the scaled view size from the last pinch.
     */
    private float startSpan, lastX, lastY;
    private float contentWidth, contentHeight;

    public ZoomGestureListener(View eventView, StyledPlayerView playerView, ExoPlayer mediaPlayer) {
        super(eventView, playerView, mediaPlayer);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The span is taken between both fingers where they are now.
                startSpan = Geometry.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_MOVE:
                // single finger
                if (isSingleFinger(event) && isZoomedIn()) {
                    float curX = event.getX();
                    float curY = event.getY();
                    if (contentWidth > playerView.getWidth()) {
                        float shiftX = zoomView.getTranslationX() + curX - lastX;
                        // Half the overflow, because the scaled view extends equally on both
                        // sides. Content 2000 px wide in a 1000 px player allows a shift smaller
                        // than 500 either way. A move past the limit is dropped, not clamped.
                        float shiftXLimit = (contentWidth - playerView.getWidth()) / 2;
                        if (Math.abs(shiftX) < shiftXLimit) {
                            zoomView.setTranslationX(shiftX);
                        }
                    }
                    if (contentHeight > playerView.getHeight()) {
                        float shiftY = zoomView.getTranslationY() + curY - lastY;
                        float shiftYLimit = (contentHeight - playerView.getHeight()) / 2;
                        if (Math.abs(shiftY) < shiftYLimit) {
                            zoomView.setTranslationY(shiftY);
                        }
                    }
                    // Updated even when a shift was dropped, so the next move is measured from
                    // here.
                    lastX = curX;
                    lastY = curY;
                    gestureDone = true;
                }
                // double fingers
                if (isDoubleFinger(event)) {
                    float curSpan = Geometry.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // The ratio is incremental: at scale 1.5, a span growing from 200 to 240 px
                    // gives 1.5 × 1.2 = 1.8. Shrinking to 1 or below snaps back to unscaled.
                    float scale = zoomView.getScaleX() * curSpan / startSpan;
                    if (scale <= 1) {
                        scale = 1;
                        zoomView.setTranslationX(0);
                        zoomView.setTranslationY(0);
                    }
                    zoomView.setScaleX(scale);
                    zoomView.setScaleY(scale);
                    contentWidth = zoomView.getWidth() * zoomView.getScaleX();
                    contentHeight = zoomView.getHeight() * zoomView.getScaleY();
                    // Translation is reset on every pinch step, so zooming always recentres the
                    // view and any pan must be redone.
                    zoomView.setTranslationX(0);
                    zoomView.setTranslationY(0);
                    // Becomes the base for the next step's ratio.
                    startSpan = curSpan;
                    gestureDone = true;
                }
                break;
        }
        return false;
    }
}
