/*
 * Shows the device's videos grouped into albums in a grid, after checking storage permission.
 * loadAlbums runs on every resume: without permission it shows the permission layout instead of
 * the grid, and auth asks for permission and calls loadAlbums again on success. The video query's
 * callback feeds showAlbums, which groups videos by album name and rebuilds the grid. Tapping a
 * cell opens that album by its name.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.PermissionUtil;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.vidcat.core.video.AlbumDTO;
import com.jalriro.vidcat.core.video.VideoDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.browser.AlbumActivity;
import app.res.IdRes;
import app.res.LayoutRes2;

import binding.ViewBinder;

import media.AlbumLoader;

import base.BaseActivity;

public class AlbumFragment extends Fragment {

    private ViewBinder binder;
    private JGridView albumGrid;
    private View permissionView;
    private View contentView;

    private void onPermissionResult(Boolean success) {
        if (!success) {
            Toast.makeText(getContext(), "please allow permission", Toast.LENGTH_SHORT).show();
            return;
        }
        loadAlbums();
    }

    private void showAlbums(List<VideoDTO> videoList) {
        // A TreeMap keeps albums sorted by name, so the grid order is alphabetical. The first
        // video seen for an album becomes its cover, and each later one only adds to the count,
        // e.g. videos in albums B, A, B give A (1 video) then B (2 videos).
        Map<String, AlbumDTO> map = new TreeMap<>();
        for (VideoDTO video : videoList) {
            AlbumDTO album = map.get(video.album);
            if (album == null) {
                album = new AlbumDTO();
                album.name = video.album;
                album.cover = video.uri;
                album.videoCount = 1;
                map.put(album.name, album);
            } else {
                album.videoCount = album.videoCount + 1;
            }
        }

        // Items are cleared and added with false, and the single notifyDataSetChanged at the end
        // redraws the grid once.
        albumGrid.getAdapter().clearItems(false);
        Set<String> keys = map.keySet();
        for (String key : keys) {
            AlbumDTO album = map.get(key);
            // Each album is turned into a JSONObject by a JSON round trip because addItem takes a
            // JSONObject; the count label is added on top of the copied fields.
            JSONObject j = JSON.parseObject(JSON.toJSONString(album));
            j.put("label", album.videoCount + " videos");
            albumGrid.addItem(j, LayoutRes2.itemAlbum, false);
        }
        albumGrid.getAdapter().notifyDataSetChanged();
    }

    public static AlbumFragment newInstance() {
        Bundle args = new Bundle();
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void auth(View view) {
        PermissionUtil.requestStoragePermission((BaseActivity) getActivity(), success -> onPermissionResult(success));
    }

    /**
     * Runs both from onResume and after a granted request, so the switch between the permission
     * layout and the content is redone each time.
     */
    public void loadAlbums() {
        if (!PermissionUtil.hasStoragePermission((BaseActivity) getActivity())) {
            contentView.setVisibility(View.GONE);
            permissionView.setVisibility(View.VISIBLE);
            return;
        }
        contentView.setVisibility(View.VISIBLE);
        permissionView.setVisibility(View.GONE);

        AlbumLoader.queryVideos(getActivity(), new AlbumLoader.AlbumRequest(), videoList -> showAlbums(videoList));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInst) {
        binder = new ViewBinder(inflater.getContext(), LayoutRes2.fragmentAlbum);
        binder.bindTo(this);

        permissionView = binder.findView(IdRes.permissionLayout);
        contentView = binder.findView(IdRes.contentLayout);

        albumGrid = binder.findTypedView(IdRes.gridView, JGridView.class);

        albumGrid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject data, int position) {
                AlbumActivity.start(getActivity(), data.getString("name"));
            }
        });

        return binder.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlbums();
    }

}
