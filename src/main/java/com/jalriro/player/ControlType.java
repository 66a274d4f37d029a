/*
 * Maps each player control to the id of the view that shows it, so code holding a ControlType can
 * find that control's view through getViewId.
 */
package com.jalriro.player;

import app.player.ui.ViewIds;

public enum ControlType {
    Close(ViewIds.close), ABRepeat(ViewIds.abRepeat), Cast(ViewIds.cast), AudioTrack(ViewIds.audioTrack),
    Subtitle(ViewIds.subtitle), PlayList(ViewIds.playList), PictureInPicture(ViewIds.pictureInPicture), RepeatType(ViewIds.repeatType),
    Shuffle(ViewIds.shuffle), Speed(ViewIds.speed), ScaleType(ViewIds.scaleType), Mute(ViewIds.mute), Lock(ViewIds.lock),
    Previous(ViewIds.previous), Next(ViewIds.next), FullScreen(ViewIds.fullScreen);
    /**
     * Set once per constant by the constructor and never changed.
     */
    private final int viewId;

    ControlType(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }
}
