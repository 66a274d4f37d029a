/*
 * Seeks playback with a one-finger horizontal drag on an unzoomed player. Touch-down records the
 * position as seekBase. Each move turns the drag distance into a whole-second offset from that
 * base and shows it in the indicator. For file or content media the move also pauses playback and
 * seeks at once. For other media the seek is issued once, on release.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DensityUtils;
import com.jalriro.player.GestureListener;

public class SeekGestureListener extends GestureListener {

    /**
     * Position in ms at touch-down. Every offset is added to this value, not to the position
     * reached by earlier moves.
     */
    private long seekBase = 0;
    /**
     * Signed offset in seconds; negative for a leftward drag.
     */
    private long seekStep;
    private TextView seekText;
    private View indicator;
    private ImageView arrowIcon;

    public SeekGestureListener(View eventView, StyledPlayerView playerView, ExoPlayer mediaPlayer) {
        super(eventView, playerView, mediaPlayer);
        indicator = eventView.findViewById(ViewIds.seekIndicator);
        arrowIcon = eventView.findViewById(ViewIds.seekArrow);
        seekText = eventView.findViewById(ViewIds.seekText);
        indicator.setVisibility(View.GONE);
    }

    private boolean hasLocalMedia() {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) {
            return false;
        }
        String url = mediaItem.localConfiguration.uri.toString();
        return url.startsWith("file://") || url.startsWith("content://");
    }

    private void applySeek() {
        // Skipped for a zero offset and whenever the player is not in STATE_READY, for example
        // while buffering.
        if (seekStep != 0 && player.getPlaybackState() == ExoPlayer.STATE_READY) {
            // With seekBase 60000 ms and seekStep -15, the target is 45000 ms.
            long target = seekBase + seekStep * 1000;
            player.seekTo(target);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        final int action = event.getAction();
        float curX;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Resetting the step means a later release without movement seeks nowhere.
                seekBase = player.getCurrentPosition();
                seekStep = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleFinger(event) && "horizontal".equals(direction) && !isZoomedIn()) {
                    if (hasLocalMedia() && player.isPlaying()) {
                        player.pause();
                    }
                    curX = event.getX();
                    int diff = (int) (curX - startX);
                    // One second per 3 dp, truncated by integer division: a 100 dp drag to the
                    // right gives 33.
                    seekStep = DensityUtils.pxToDp(v.getContext(), diff) / 3;
                    if (curX > startX) {
                        arrowIcon.setRotation(0);
                        // Within 5 ms of the content end, a forward drag only shows +0 and does
                        // not seek.
                        if (player.getCurrentPosition() < player.getContentDuration() - 5L) {
                            seekText.setText("+" + seekStep);
                            if (hasLocalMedia()) {
                                applySeek();
                            }
                        } else {
                            seekText.setText("+0");
                        }
                    } else {
                        arrowIcon.setRotation(180);
                        if (player.getCurrentPosition() > 0) {
                            // A negative seekStep already carries its minus sign, so no prefix is
                            // added.
                            seekText.setText("" + seekStep);
                            if (hasLocalMedia()) {
                                applySeek();
                            }
                        } else {
                            seekText.setText("-0");
                        }
                    }
                    indicator.setVisibility(View.VISIBLE);
                    gestureDone = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                indicator.setVisibility(View.GONE);
                // Local media was already seeked while moving, so release after a drag only
                // resumes; it plays even if it was paused before the drag. A tap leaves it as is.
                if (hasLocalMedia()) {
                    if (gestureDone) {
                        player.play();
                    }
                } else {
                    // Non-local media gets its single seek here; after a tap seekStep is 0, so
                    // nothing happens.
                    applySeek();
                }
        }
        return false;
    }
}
