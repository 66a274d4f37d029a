/*
 * Classifies each touch on the player as a one- or two-finger gesture and, for one finger, as a
 * horizontal or vertical swipe. ACTION_DOWN resets the state and records the start point, a second
 * pointer switches the mode to two fingers, and ACTION_MOVE fixes the direction once the finger
 * has travelled far enough. The fields are protected so subclasses can read the start point,
 * direction and flags that this class keeps. onTouch always returns false, so the view's own touch
 * handling still runs.
 */
package com.jalriro.player;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DensityUtils;

import app.player.ui.Geometry;
import app.player.ui.ViewIds;

public class GestureListener implements View.OnTouchListener {
    protected Activity activity;
    protected ExoPlayer player;
    protected StyledPlayerView playerView;
    protected View zoomView;
    protected float startX, startY;
    protected String direction;
    /**
     * "single" after ACTION_DOWN and "double" after ACTION_POINTER_DOWN; it is null before the
     * first touch, so both finger checks are false then.
     */
    private String gestureMode;
    /**
     * Reset to false on every ACTION_DOWN.
     */
    protected boolean gestureDone;

    public GestureListener(View container, StyledPlayerView playerView, ExoPlayer player) {
        this.activity = (Activity) playerView.getContext();
        this.player = player;
        this.playerView = playerView;
        this.zoomView = container.findViewById(ViewIds.zoomLayout);
    }

    protected boolean isDoubleFinger(MotionEvent event) {
        // Needs both the mode and exactly two pointers, so a third finger makes this false while
        // the mode stays "double".
        return "double".equals(gestureMode) && event.getPointerCount() == 2;
    }

    protected boolean isZoomedIn() {
        // Zoomed in once the zoom layout's horizontal scale reaches 1.1; a scale of 1.05 counts as
        // not zoomed.
        return this.zoomView.getScaleX() >= 1.1F;
    }

    protected boolean isSingleFinger(MotionEvent event) {
        return "single".equals(gestureMode) && event.getPointerCount() == 1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN matches whichever finger
        // went down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // The null check means the direction is chosen once per gesture; later moves in
                // the same gesture never change it.
                if (isSingleFinger(event) && direction == null) {
                    float nowX = event.getX();
                    float nowY = event.getY();
                    float distance = Geometry.distance(startX, startY, nowX, nowY);
                    // decide the swipe direction once the finger has moved far enough
                    if (DensityUtils.pxToDp(v.getContext(), distance) >= 20) {
                        // Ties go to vertical: moving 30 px right and 30 px down gives "vertical".
                        if (Math.abs(nowX - startX) > Math.abs(nowY - startY)) {
                            direction = "horizontal";
                        } else {
                            direction = "vertical";
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                direction = null;
                gestureMode = "single";
                gestureDone = false;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // No case handles a finger being lifted, so the mode stays "double" until the next
                // ACTION_DOWN.
                gestureMode = "double";
                break;
            default:
        }
        return false;
    }
}
