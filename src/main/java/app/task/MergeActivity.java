/*
 * Merges the downloaded pieces of one task into a single file and saves it to the location the
 * task's plan names. onCreate builds the task's working directory from the task id and lists its
 * files, numbered and sorted. audioCodec stores the chosen codec as the text of the audio_codec
 * view, and forceMerge reads it back from there. forceMerge picks the M3U8 or MPD merger from the
 * plan type. Its callback then either copies the merged output into the plan's document tree in a
 * background task, or offers to open LogActivity on the same directory. One progress dialog is
 * opened per merge and dismissed on each outcome handled here.
 */
package app.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.ActivityRunner;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.FileUtil;
import com.jalriro.download.api.MergeResult;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.M3U8Store;
import com.jalriro.download.core.MPDTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.juicer.view.JListView;

import res.Ids;
import res.Layouts;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import m3u8.M3U8Merger;
import mpd.MPDMerger;

public final class MergeActivity extends ProxyComponent {

    /**
     * Falls back to 0 when the intent carries no taskId extra.
     */
    private long taskId;
    /**
     * One of the mode strings TranscodeChoiceActivity sends (hardware, software or
     * without-transcoding), passed unchanged to the merger.
     */
    private String mergeType;
    /**
     * Absolute path of the task's working directory, set only in onCreate and ending in a slash;
     * LogActivity appends the log file name to it directly.
     */
    private String taskDir;
    private JListView fileList;

    /**
     * Rebuilds the list from disk each call; clearItems(false) and addItem(..., false) defer the redraw
     * so the single notifyDataSetChanged at the end repaints once.
     */
    private void refreshFileList() {
        fileList.getAdapter().clearItems(false);
        File root = new File(taskDir);
        if (root.exists()) {
            File[] files = root.listFiles();
            if (files != null) {
                // Orders only by name length, shorter first. Arrays.sort on objects is stable, so
                // names of equal length keep the order listFiles returned. For example 9.ts sorts
                // before 10.ts, which a plain string compare would reverse.
                Arrays.sort(files, (f1, f2) -> {
                    if (f1.getName().length() > f2.getName().length()) return 1;
                    if (f1.getName().length() < f2.getName().length()) return -1;
                    return 0;
                });
                for (File file : files) {
                    // Subdirectories are skipped, so they neither appear nor take a number.
                    if (file.isFile()) {
                        JSONObject data = new JSONObject();
                        // The number is the count of items already added plus one, so after the
                        // clear the first file gets "1. " and the second "2. ".
                        data.put("index", fileList.getAdapter().getItems().size() + 1 + ". ");
                        data.put("title", file.getName());
                        data.put("size", FileSizeUtils.formatSize(file.length()));
                        // This absolute path is what the item click handler in onCreate opens.
                        data.put("path", file.getAbsolutePath());
                        fileList.addItem(data, Layouts.item_merge_file, false);
                    }
                }
            }
        }
        fileList.getAdapter().notifyDataSetChanged();
    }

    /**
     * index comes from the single-choice dialog and indexes into the same array the dialog was
     * built from.
     */
    private void showChoice(String[] choices, Integer index) {
        getView(Ids.audio_codec, TextView.class).setText(choices[index]);
    }

    public static void start(Context context, long taskId, String mergeType) {
        Intent intent = ProxyComponent.createIntent(context, MergeActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("mergeType", mergeType);
        context.startActivity(intent);
    }

    public void audioCodec(View v) {
        // In without-transcoding mode the picker is refused, so forceMerge sends whatever text the
        // audio_codec view already holds.
        if (mergeType.equals("without-transcoding")) {
            Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] choices = new String[]{"copy", "aac"};
        DialogUtil.showSingleChoice(getActivity(),
                "Select Audio Codec", choices, (index) -> showChoice(choices, index));
    }

    public void forceMerge(View v) {
        final Dialog dialog = DialogUtil.createProgress(getActivity(), "merging", false, null);
        DialogUtil.show(dialog);

        // Plan type selects the loader: 2 and 3 go to the M3U8 merger, 5 and 6 to the MPD merger.
        // Any other type throws, which closes the dialog with a message.
        final Plan plan = Plan.getPlan(taskId);
        // The codec is taken from the view text rather than a field, so it is whatever showChoice
        // last wrote or the layout's initial text.
        final String audioCodec = getView(Ids.audio_codec, TextView.class).getText().toString();
        final Context context = getContext();
        final Consumer<MergeResult> callback = new Consumer<MergeResult>() {

            //确定是否要查看日志
            private void askToSeeLogs(Dialog dialog) {
                // On failure this is the only place the merge progress dialog is closed, so it is
                // dismissed before the confirm is shown.
                DialogUtil.dismiss(dialog);
                DialogUtil.showConfirm(getActivity(), "Merge failed, go to see logs?", (ok) -> openLogs(ok));
            }

            //查看日志
            private void openLogs(Boolean ok) {
                if (ok) {
                    // taskDir ends in a slash, so LogActivity reads the file named log directly
                    // inside the task's working directory.
                    LogActivity.start(getActivity(), taskDir);
                }
            }

            @Override
            public void accept(MergeResult result) {
                // result.targetFile holds the merged output, which still has to be copied to the
                // user's location; on failure nothing is copied.
                if (result.success) {
                    //保存合并后的文件
                    AsyncUtils.execute(MergeActivity.this.getActivity(), new AsyncUtils.Options(), new AsyncUtils.Task() {
                        @Override
                        public Object doInBackground(AsyncUtils.TaskContext handle) {
                            try {
                                // The plan's locationUri is parsed as a document tree URI, and the
                                // output is created at its root under plan.fileName, with a MIME
                                // type derived from that name.
                                DocumentFile root = DocumentFile.fromTreeUri(MergeActivity.this.getContext(), Uri.parse(plan.locationUri));
                                String fileName = plan.fileName;
                                DocumentFile file = root.createFile(FileUtil.getMimeType(fileName), fileName);
                                // createFile can return null; turning that into an IOException
                                // sends it to the same error toast as a failed copy.
                                if (file == null) {
                                    throw new IOException("cannot create " + fileName);
                                }
                                FileUtil.copyToUri(MergeActivity.this.getContext(), result.targetFile, file.getUri(), null);
                                // The merged file is deleted only after the copy returns, so a
                                // copy that throws leaves it in place.
                                FileUtil.delete(result.targetFile);
                                return null;
                            } catch (IOException e) {
                                // The exception is returned rather than thrown so onPostExecute
                                // can tell it apart from the null that means success.
                                return e;
                            }
                        }

                        @Override
                        public void onPostExecute(Object result1) {
                            //关闭对话框
                            DialogUtil.dismiss(dialog);

                            //不发生异常则显示合并成功的信息
                            if (result1 == null || !(result1 instanceof IOException)) {
                                DialogUtil.showMessage(getActivity(), "Merge finish");
                            } else {
                                IOException e = (IOException) result1;
                                Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    //提示是否查看日志
                    ActivityRunner.run(getActivity(), () -> askToSeeLogs(dialog));
                }
            }
        };

        //合并文件
        try {
            switch (plan.type) {
                case 2: {
                    // Plain M3U8 tasks load their merge data through M3U8Store and live ones
                    // through M3U8LiveTask. Both get the plan attached before merging so the
                    // success path can read locationUri and fileName from it.
                    M3U8MergeData data = M3U8Store.loadMergeData(taskId, taskDir);
                    data.plan = plan;
                    M3U8Merger.merge(context, data, mergeType, audioCodec, callback);
                    break;
                }
                case 3: {
                    M3U8MergeData data = M3U8LiveTask.loadMergeData(taskId, taskDir);
                    data.plan = plan;
                    M3U8Merger.merge(context, data, mergeType, audioCodec, callback);
                    break;
                }
                case 6: {
                    MPDMergeData data = MPDTask.loadMergeData(taskId, taskDir);
                    data.plan = plan;
                    MPDMerger.merge(context, data, mergeType, audioCodec, callback);
                    break;
                }
                case 5: {
                    MPDMergeData data = MPDTask.loadMergeData(taskId, taskDir);
                    data.plan = plan;
                    MPDMerger.merge(context, data, mergeType, audioCodec, callback);
                    break;
                }
                default:
                    throw new IllegalStateException("nothing to merge for this task");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.dismiss(dialog);
            Toast.makeText(context, "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activity_merge);

        taskId = getIntent().getLongExtra("taskId", 0);
        mergeType = getIntent().getStringExtra("mergeType");
        // For taskId 42 this gives <downloads>/.tasks/42/, and the trailing slash lets file names
        // be appended without a separator.
        taskDir = AppInfo.getPublicDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";
        getView(Ids.task_dir, TextView.class).setText(taskDir);
        getView(Ids.merge_type, TextView.class).setText(mergeType);

        fileList = getView(Ids.file_list, JListView.class);
        fileList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View instance, JSONObject holder, int position) {
                // Opens the file at the absolute path refreshFileList stored in the row's data.
                SystemUtils.openFile(getContext(), holder.getString("path"));
            }
        });

        refreshFileList();
    }
}
