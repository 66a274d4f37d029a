/*
 * Hosts a VideoPlayerView and feeds it a playlist taken from the launching intent. start
 * serializes the list to JSON along with an index and a setting; handleIntent prefers a single URI
 * from the intent data or shared text and otherwise parses that JSON list. onCreate assigns
 * playerView and a fallback setting before handleIntent runs, because handleIntent writes to the
 * view and onPause reads setting. The lifecycle callbacks pause playback when the activity leaves
 * the foreground, unless background play or picture-in-picture applies, and release the view on
 * destroy.
 */
package com.jalriro.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.LinkedList;
import java.util.List;

import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;

import org.apache.commons.lang3.StringUtils;

import base.ActivityHelper;
import base.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {
    // intent play list param
    public static final String PARAM_PLAY_LIST = "playList";
    public static final String PARAM_PLAY_LIST_INDEX = "playListIndex";
    public static final String PARAM_PLAY_SETTING = "setting";

    private VideoPlayerView playerView;
    private VideoPlayerSetting setting;

    public static void start(Context activity, List<VideoPlayListItem> playList, int playListIndex,
                             VideoPlayerSetting setting) {
        playList.forEach(item -> {
            if (item.videoUri.startsWith("/")) {
                item.videoUri = "file://" + item.videoUri;
            }
        });
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(PARAM_PLAY_LIST, JSON.toJSONString(playList));
        intent.putExtra(PARAM_PLAY_LIST_INDEX, playListIndex);
        // Read back with getSerializableExtra in onCreate and handleIntent.
        intent.putExtra(PARAM_PLAY_SETTING, setting);
        activity.startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        String videoUrl;
        List<VideoPlayListItem> playList = new LinkedList<>();
        int playListIndex = 0;
        Uri data = intent.getData();
        // Without a data URI, shared text in EXTRA_TEXT is tried as the video address.
        if (data == null) {
            try {
                videoUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (StringUtils.isNotEmpty(videoUrl)) {
                    data = Uri.parse(videoUrl);
                }
            } catch (Exception e) {
                Toast.makeText(this, "error video url", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // A single URI takes precedence over any playlist extra and always plays with the default
        // setting, replacing whatever onCreate read.
        if (data != null) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = data.toString();
            playList.add(item);
            setting = VideoPlayerSetting.getDefault();
        } else {
            String playListValue = intent.getStringExtra(PARAM_PLAY_LIST);
            if (StringUtils.isNotEmpty(playListValue)) {
                // The start index defaults to 0 when the extra is absent.
                playListIndex = intent.getIntExtra(PARAM_PLAY_LIST_INDEX, 0);
                playList = JSON.parseArray(playListValue, VideoPlayListItem.class);
                // A list that comes with its own setting plays with it.
                VideoPlayerSetting listSetting = (VideoPlayerSetting) intent.getSerializableExtra(PARAM_PLAY_SETTING);
                if (listSetting != null) {
                    setting = listSetting;
                }
            }
        }
        // Nothing to play when there is no data, no text and no list, so the view keeps its
        // current content.
        if (playList.isEmpty()) {
            return;
        }
        // Playback starts at position 0 ms of the chosen item.
        playerView.setPlayList(playList, playListIndex, 0L, setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHelper.of(this).apply();
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityVideoPlayer);
        WindowUtils.setupWindow(this, false);

        playerView = findViewById(ViewIds.videoPlayerView);
        // Read here so a list without its own setting still has one. On a later onNewIntent, such
        // a list keeps the setting already in use.
        setting = (VideoPlayerSetting) getIntent().getSerializableExtra(PARAM_PLAY_SETTING);
        if (setting == null) {
            setting = VideoPlayerSetting.getDefault();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Skipped once onDestroy has cleared the view.
        if (playerView != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback keeps running in picture-in-picture mode or when the setting allows background
        // play.
        if (!isInPictureInPictureMode() && !setting.backgroundPlay) {
            if (playerView != null && playerView.getPlayer() != null) {
                playerView.getPlayer().pause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping while in picture-in-picture mode ends the activity.
        if (isInPictureInPictureMode()) {
            finish();
        }
    }

    @Override
    public void onBack() {
        // handleBack returning true means the view used the back press; only false falls through
        // to the default, and nothing happens once playerView is null.
        if (playerView != null && !playerView.handleBack()) {
            super.onBack();
        }
    }
}
