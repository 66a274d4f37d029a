/*
 * Plays a list of videos in an ExoPlayer shown by a StyledPlayerView and wraps it with touch
 * gestures, a control bar, an A-B range panel, subtitles and a media notification. setPlayList
 * loads the list, dispatchTouchEvent lets four gesture listeners take a touch before the views
 * underneath, and onControl routes each control-bar click by its ControlType. The player's
 * listener refreshes the notification on play state and item changes. The shared flags locked and
 * fullScreen change what touches, controls and back do. release ends the session and sets player
 * to null, after which touches go to the views and the notification is no longer posted.
 */
package com.jalriro.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.jalriro.cast.CastButton;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.player.component.PlayerNotificationReceiver;
import com.jalriro.player.component.SubtitleDelayHelper;
import com.jalriro.player.component.SubtitleSearchActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.ArrayList;
import java.util.List;

import app.player.ui.BrightnessGestureListener;
import app.player.ui.LayoutIds;
import app.player.ui.MediaSourceBuilder;
import app.player.ui.SeekGestureListener;
import app.player.ui.TimeRangeView;
import app.player.ui.ViewIds;
import app.player.ui.VolumeGestureListener;
import app.player.ui.ZoomGestureListener;
import base.BaseActivity;

/**
 * The player screen's content: an ExoPlayer in a zoomable StyledPlayerView, the brightness,
 * volume, seek and zoom gestures, a control bar with one view per {@link ControlType}, the A-B
 * range panel, loaded subtitles and the media notification.
 */
public class VideoPlayerView extends FrameLayout {
    /**
     * Choices of the Speed dialog, shown as "0.5x" to "2x"; the picked index selects the rate.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
    /**
     * The order in which ScaleType cycles, matching its labels Fit, Fill and Zoom.
     */
    private static final int[] SCALE_MODES = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};

    private ExoPlayer player;
    private StyledPlayerView playerView;
    private TimeRangeView rangeView;
    private CastButton castButton;
    private MediaSessionCompat mediaSession;
    private final List<GestureListener> gestures = new ArrayList<>();
    /**
     * Copy of the list last given to setPlayList; the PlayList dialog builds its names from it by
     * index.
     */
    private List<VideoPlayListItem> playList = new ArrayList<>();
    private VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
    /**
     * Last subtitle loaded; it is kept when subtitles are hidden so Shift timing still has a file
     * to work on, and setPlayList clears it.
     */
    private Uri subtitleUri;
    private boolean locked;
    /**
     * Set once a gesture acts during the current touch, so the views below get only one cancel
     * event for it; reset on each ACTION_DOWN.
     */
    private boolean gestureOwnsTouch;
    private boolean fullScreen;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview gets only the empty frame, without a player.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater.from(context).inflate(LayoutIds.videoPlayerView, this, true);
        player = new ExoPlayer.Builder(context).setMediaSourceFactory(new MediaSourceBuilder(context)).build();
        playerView = findViewById(ViewIds.exoPlayerView);
        playerView.setPlayer(player);

        // Every listener gets every touch event, in this order; see dispatchTouchEvent.
        gestures.add(new BrightnessGestureListener(this, playerView, player));
        gestures.add(new VolumeGestureListener(this, playerView, player));
        gestures.add(new SeekGestureListener(this, playerView, player));
        gestures.add(new ZoomGestureListener(this, playerView, player));

        // The A-B panel starts hidden at the bottom and is shown by the ABRepeat control.
        rangeView = new TimeRangeView(context, player);
        rangeView.setVisibility(GONE);
        addView(rangeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));

        castButton = findViewById(ViewIds.cast);
        // The cast button asks for the current item's URI when it needs one, so it follows item
        // changes.
        castButton.setMediaProvider(this::getCurrentUri);
        for (ControlType type : ControlType.values()) {
            // Every control but Cast gets onControl as its click handler; the cast button is only
            // given its media provider here.
            if (type != ControlType.Cast) {
                findViewById(type.getViewId()).setOnClickListener(v -> onControl(type, v));
            }
        }

        mediaSession = new MediaSessionCompat(context, "VideoPlayer");
        // The notification receiver gets this screen's activity class with the player; release
        // clears both.
        PlayerNotificationReceiver.setPlayer(context.getClass(), player);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                showNotification();
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                showNotification();
            }
        });
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Plays the list from the item at index, starting at positionMs.
     */
    public void setPlayList(List<VideoPlayListItem> list, int index, long positionMs, VideoPlayerSetting setting) {
        // Copied so later changes to the caller's list do not shift the indexes the PlayList
        // dialog uses.
        this.playList = new ArrayList<>(list);
        this.setting = setting != null ? setting : VideoPlayerSetting.getDefault();
        // A subtitle belongs to the previous list, so Shift timing starts with none.
        subtitleUri = null;
        List<MediaItem> items = new ArrayList<>();
        for (VideoPlayListItem item : playList) {
            // Each media item carries its list entry as its tag.
            items.add(new MediaItem.Builder().setUri(item.videoUri).setTag(item).build());
        }
        // index picks the starting item and positionMs the offset into it; prepare and play then
        // start playback at once.
        player.setMediaItems(items, index, positionMs);
        player.prepare();
        player.play();
    }

    /**
     * Back closes the range panel, stays while locked, leaves full screen, or (with background
     * play) moves the task to the back; false lets the screen close.
     */
    public boolean handleBack() {
        // The checks run in order and the first that applies consumes back: an open range panel
        // closes even while locked, and full screen is left before background play is considered.
        // Example: locked in full screen, back shows the toast and keeps both states.
        if (rangeView.getVisibility() == VISIBLE) {
            rangeView.setVisibility(GONE);
            return true;
        }
        if (locked) {
            Toast.makeText(getContext(), "unlock the player first", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (fullScreen) {
            setFullScreen(false);
            return true;
        }
        if (setting.backgroundPlay) {
            ((Activity) getContext()).moveTaskToBack(true);
            return true;
        }
        return false;
    }

    public void release() {
        // A second call returns here; the null player also sends later touches straight to the
        // views.
        if (player == null) {
            return;
        }
        rangeView.stopMonitoring();
        castButton.release();
        PlayerNotificationReceiver.setPlayer(null, null);
        PlayerNotificationReceiver.cancelNotification(getContext());
        mediaSession.release();
        player.release();
        player = null;
    }

    private String getCurrentUri() {
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    private String getTitle() {
        String uri = getCurrentUri();
        // Example: a URI ending in /movies/clip.mp4 gives "clip.mp4"; no current item or no path
        // segment gives "Video".
        String name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "Video";
    }

    private void showNotification() {
        if (player != null && player.getCurrentMediaItem() != null) {
            // The second line is the 1-based place in the list, e.g. index 2 of 5 items gives "3 /
            // 5".
            PlayerNotificationReceiver.createNotification(getContext(), getTitle(),
                    (player.getCurrentMediaItemIndex() + 1) + " / " + player.getMediaItemCount(), mediaSession);
        }
    }

    /**
     * Hands each touch to every gesture before the views below see it; once a gesture acts, the
     * rest of the touch is its own and the views get it cancelled (so a drag is no tap or click).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While locked, or after release, touches take only the normal view dispatch.
        if (player == null || locked) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            gestureOwnsTouch = false;
        }
        boolean done = false;
        // The loop does not stop at the first gesture that acts, so every listener keeps seeing
        // the whole touch.
        for (GestureListener gesture : gestures) {
            gesture.onTouch(playerView, event);
            done |= gesture.gestureDone;
        }
        if (!done) {
            return super.dispatchTouchEvent(event);
        }
        // A copy of the event turned into ACTION_CANCEL tells the views below to drop any pending
        // press; it goes out once per touch and is then recycled.
        if (!gestureOwnsTouch) {
            gestureOwnsTouch = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        // Consuming the event keeps it from the views for the rest of the touch.
        return true;
    }

    private void onControl(ControlType type, View view) {
        Activity activity = (Activity) getContext();
        switch (type) {
            case Close:
                activity.finish();
                break;
            case ABRepeat:
                rangeView.setVisibility(VISIBLE);
                break;
            case AudioTrack:
                chooseTrack(C.TRACK_TYPE_AUDIO);
                break;
            case Subtitle:
                chooseSubtitle();
                break;
            case PlayList:
                String[] names = new String[playList.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = (i + 1) + ". " + Uri.parse(playList.get(i).videoUri).getLastPathSegment();
                }
                // The chosen entry plays from its beginning; names are 1-based and use the last
                // path segment of each URI.
                DialogUtil.showSingleChoice(activity, "Play list", names, i -> player.seekTo(i, 0));
                break;
            case PictureInPicture:
                activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
                break;
            case RepeatType:
                // Cycles the player's repeat modes off (0), one (1) and all (2); the label array
                // is indexed by the same number.
                int mode = (player.getRepeatMode() + 1) % 3;
                player.setRepeatMode(mode);
                ((TextView) view).setText(new String[]{"Repeat", "Repeat one", "Repeat all"}[mode]);
                break;
            case Shuffle:
                player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
                view.setSelected(player.getShuffleModeEnabled());
                break;
            case Speed:
                String[] speeds = new String[SPEEDS.length];
                for (int i = 0; i < speeds.length; i++) {
                    speeds[i] = SPEEDS[i] + "x";
                }
                // Example: picking "1.5x" (index 4) sets the rate to 1.5.
                DialogUtil.showSingleChoice(activity, "Speed", speeds, i -> player.setPlaybackSpeed(SPEEDS[i]));
                break;
            case ScaleType:
                // If the current mode is not in SCALE_MODES, next stays 0 and Fit is set. Example:
                // Fill at index 1 moves to Zoom at 2, and Zoom wraps to Fit.
                int next = 0;
                for (int i = 0; i < SCALE_MODES.length; i++) {
                    if (SCALE_MODES[i] == playerView.getResizeMode()) {
                        next = (i + 1) % SCALE_MODES.length;
                    }
                }
                playerView.setResizeMode(SCALE_MODES[next]);
                ((TextView) view).setText(new String[]{"Fit", "Fill", "Zoom"}[next]);
                break;
            case Mute:
                // Any volume above 0 mutes; a muted player returns to full volume 1, and the
                // button shows selected while muted.
                player.setVolume(player.getVolume() > 0 ? 0f : 1f);
                view.setSelected(player.getVolume() == 0);
                break;
            case Lock:
                setLocked(!locked);
                break;
            case Previous:
                player.seekToPreviousMediaItem();
                break;
            case Next:
                player.seekToNextMediaItem();
                break;
            case FullScreen:
                setFullScreen(!fullScreen);
                break;
            default:
        }
    }

    /**
     * While locked only the lock control shows and neither gestures nor the player's own
     * controller respond.
     */
    private void setLocked(boolean locked) {
        this.locked = locked;
        for (ControlType type : ControlType.values()) {
            if (type != ControlType.Lock) {
                // Cast is hidden too, since only Lock is skipped.
                findViewById(type.getViewId()).setVisibility(locked ? GONE : VISIBLE);
            }
        }
        findViewById(ViewIds.lock).setSelected(locked);
        // With the controller off, taps no longer bring up the player's own controls while locked.
        playerView.setUseController(!locked);
    }

    private void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        Activity activity = (Activity) getContext();
        findViewById(ViewIds.fullScreen).setSelected(fullScreen);
        // Full screen forces landscape by sensor; leaving it hands orientation back to the system.
        activity.setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (fullScreen) {
            WindowUtils.setupWindow(activity, true);
        } else {
            // Setting SYSTEM_UI_FLAG_VISIBLE, which is zero, clears every system UI flag on the
            // decor view.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Lists the playable tracks of the type; picking one overrides the player's choice.
     */
    private void chooseTrack(int trackType) {
        // The three lists grow together, so dialog choice i names track indexes.get(i) of
        // groups.get(i).
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    Format format = group.getTrackFormat(i);
                    groups.add(group);
                    indexes.add(i);
                    // A label falls back from the track's label to its language to its MIME type,
                    // and the track now in use is marked " (playing)".
                    names.add((names.size() + 1) + ". " + (format.label != null ? format.label
                            : format.language != null ? format.language : format.sampleMimeType)
                            + (group.isTrackSelected(i) ? " (playing)" : ""));
                }
            }
        }
        if (names.isEmpty()) {
            Toast.makeText(getContext(), "no track to choose", Toast.LENGTH_SHORT).show();
            return;
        }
        // The override for this track type replaces any earlier override for the same type, and
        // the other track selection parameters are kept.
        DialogUtil.showSingleChoice((Activity) getContext(), "Audio track", names.toArray(new String[0]), i ->
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(groups.get(i).getMediaTrackGroup(), indexes.get(i)))
                        .build()));
    }

    private void chooseSubtitle() {
        BaseActivity activity = (BaseActivity) getContext();
        DialogUtil.showSingleChoice(activity, "Subtitle", new String[]{"Search online", "Shift timing", "Hide"}, i -> {
            // Search online passes the found file's URI to setSubtitle; Shift timing hands the
            // last loaded subtitle to SubtitleDelayHelper, whose result goes to setSubtitle; Hide
            // passes null.
            if (i == 0) {
                SubtitleSearchActivity.requestSubtitle(activity, getTitle(), res -> setSubtitle(Uri.parse(res.uri)));
            } else if (i == 1) {
                new SubtitleDelayHelper(activity, subtitleUri).showDelayDialog(this::setSubtitle);
            } else {
                setSubtitle(null);
            }
        });
    }

    /**
     * Shows the SubRip file with the current item (none for null), from the current position.
     */
    private void setSubtitle(Uri uri) {
        MediaItem current = player.getCurrentMediaItem();
        // With no current item there is nothing to attach a subtitle to, and subtitleUri stays as
        // it was.
        if (current == null) {
            return;
        }
        // A null uri hides subtitles but keeps the last file for later timing shifts.
        if (uri != null) {
            subtitleUri = uri;
        }
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        if (uri != null) {
            // Marked default so the player's track selection prefers this text track without the
            // user picking it.
            subtitles.add(new MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build());
        }
        // Position and index are read before the item is replaced and sought back to afterwards,
        // so playback resumes where it was; only the current item gets the subtitle.
        long position = player.getCurrentPosition();
        int index = player.getCurrentMediaItemIndex();
        player.replaceMediaItem(index, current.buildUpon().setSubtitleConfigurations(subtitles).build());
        player.seekTo(index, position);
    }
}
