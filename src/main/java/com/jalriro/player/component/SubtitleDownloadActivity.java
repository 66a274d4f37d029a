/*
 * Lists subtitle search results and lets the user either use one in the player or save it
 * elsewhere. pickSubtitle launches the activity with the results as a JSON string; onCreate parses
 * them into the private Subtitle shape, and each row keeps its Subtitle under "obj" so a tap can
 * recover it. "Download" fetches the file through SubtitleService and returns its file Uri and
 * name as a SubtitleUri result. "Save As" fetches it as well and copies it to a document the user
 * picks, leaving the activity open.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.FileUtil;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;

import subtitle.service.SubtitleService;

import base.ActivityResultContract;
import base.BaseActivity;

public final class SubtitleDownloadActivity extends ProxyComponent {
    private JListView subtitleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleDownload);
        subtitleList = getView(ViewIds.listView, JListView.class);
        subtitleList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                showActionDialog(item.getObject("obj", Subtitle.class));
            }
        });
        // Each entry written by pickSubtitle is read into a Subtitle, so Subtitle's field names
        // must match the JSON keys produced from SubtitleInfo.
        JSON.parseArray(getIntent().getStringExtra("subtitleInfoList"), Subtitle.class)
                .forEach(item -> {
                    addSubtitleItem(item);
                });
        // A single notify after the loop shows all the added rows.
        subtitleList.getAdapter().notifyDataSetChanged();
    }

    private void addSubtitleItem(Subtitle subtitle) {
        JSONObject item = new JSONObject();
        item.put("title", subtitle.fileName);
        // Row texts are built for display, for example a rating of 8.5 becomes "rating 8.5" and
        // the format row reads like "srt/" followed by the formatted size.
        item.put("rating", "rating " + subtitle.subtitleRating);
        item.put("downloadNum", "download " + subtitle.downloadsNo);
        item.put("format", subtitle.format + "/" + FileSizeUtils.formatSize(subtitle.subtitleSize));
        item.put("obj", subtitle);
        subtitleList.addItem(item, LayoutIds.subtitleItem, false);
    }

    private void showActionDialog(Subtitle subtitle) {
        DialogUtil.showSingleChoice(getActivity(), null, new String[]{"Download", "Save As"},
                index -> downloadSubtitle(subtitle, index));
    }

    private void downloadSubtitle(Subtitle subtitle, Integer type) {
        SubtitleService.downloadSubtitle(getActivity(), true, subtitle.zipDownloadLink, res -> {
            handleDownloadedFile(type, subtitle, res);
        });
    }

    private void handleDownloadedFile(Integer type, Subtitle subtitle, File res) {
        // Type 0 returns the file to the caller; any other type goes to the save-as path.
        if (type == 0) {
            SubtitleUri subtitleUri = new SubtitleUri();
            // The result travels as a Serializable extra under "subtitleUri", the key both
            // parseResult methods read.
            subtitleUri.uri = Uri.fromFile(res).toString();
            subtitleUri.name = subtitle.fileName;
            Intent intent = new Intent();
            intent.putExtra("subtitleUri", subtitleUri);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // The mime type is taken from the file name, and the copy starts only after the user
            // has chosen a destination.
            DocumentPicker.createDocument(getActivity(),
                    FileUtil.getMimeType(subtitle.fileName),
                    subtitle.fileName, (saveUri) -> saveFileTo(res, saveUri));
        }
    }

    /**
     * A failed copy is reported in a toast and the activity stays open.
     */
    private void saveFileTo(File subtitleFile, Uri saveUri) {
        try {
            FileUtil.copyToUri(getActivity(), subtitleFile, saveUri, null);
            Toast.makeText(getActivity(), "save success",
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only used here, as the target for parsing the JSON list.
     */
    private static class Subtitle implements Serializable {
        public String language;
        public String fileName;
        public double subtitleRating;
        public int downloadsNo;
        public int subtitleSize;
        public String format;
        public String zipDownloadLink;
    }

    /**
     * Result type shared with SubtitleSearchActivity, which forwards it unchanged to its own
     * caller.
     */
    public static class SubtitleUri implements Serializable {
        public String name;
        public String uri;
    }

    public static void pickSubtitle(BaseActivity activity, List<SubtitleInfo> subtitleInfoList, Consumer<SubtitleUri> onResult) {
        // onResult runs only on success, so backing out of the list delivers no callback.
        activity.startForResult(new ActivityResultContract<SubtitleUri>() {
            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyComponent.createIntent(context, SubtitleDownloadActivity.class);
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleInfoList));
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, SubtitleUri result) {
                if (success) {
                    onResult.accept(result);
                }
            }
        });
    }
}
