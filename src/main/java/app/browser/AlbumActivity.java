/*
 * Shows the videos of one album, named by the "album" intent extra, as a list and plays a video
 * when its row is tapped. start puts the name into the intent, and onCreate reads it back, sets it
 * as the title, wires the click handler and calls loadAlbumItems. loadAlbumItems asks AlbumLoader
 * for the album's videos and hands the result to showAlbumItems, which fills the list with JSON
 * rows.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.List;

import app.core.ProxyActivity;
import res.Ids;
import res.Layouts;
import media.AlbumLoader;

public final class AlbumActivity extends ProxyActivity {
    private JListView albumList;
    private String albumName;

    private void loadAlbumItems() {
        AlbumLoader.AlbumRequest request = new AlbumLoader.AlbumRequest();
        request.album = albumName;
        // The list is filled only when queryVideos calls this callback, not when this method
        // returns.
        AlbumLoader.queryVideos(getActivity(), request, album -> showAlbumItems(album));
    }

    /**
     * The items are turned into a JSON string and parsed back, so the rows become JSON objects
     * that the click handler can read by key, such as "uri". The list is cleared first so that a
     * repeated load does not append duplicate rows.
     */
    private void showAlbumItems(List album) {
        albumList.getAdapter().clearItems(false);
        albumList.addItems(JSON.parseArray(JSON.toJSONString(album)), Layouts.itemAlbum, true);
    }

    public static void start(Context context, String album) {
        // The extra key "album" must match the key that onCreate reads.
        Intent intent = ProxyComponent.createIntent(context, AlbumActivity.class);
        intent.putExtra("album", album);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityAlbum);
        this.albumName = getIntent().getStringExtra("album");
        getView(Ids.albumTitle, TextView.class).setText(albumName);
        this.albumList = getView(Ids.listView, JListView.class);
        albumList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject item, int position) {
                // Only the tapped video goes into the playlist, so the player starts at index 0 of
                // a one-item list.
                VideoPlayListItem playListItem = new VideoPlayListItem();
                playListItem.videoUri = item.getString("uri");
                VideoPlayerActivity.start(getActivity(), List.of(playListItem), 0, null);
            }
        });
        loadAlbumItems();
    }
}
