/*
 * Collects the settings of a new download and returns them as a DownloadInfo to a caller that
 * started it through startForResult. onCreate prefills the form from the passed DownloadInfo. When
 * that object has a url, onCreate also requests the response headers so applyResponseHeaders can
 * suggest a size, a file name and the parallel switch. ok validates the form and writes it back
 * into downloadInfo, then returns at once or first fetches the content length to set the parallel
 * flag. The magnet, m3u8 and torrent actions build their own DownloadInfo instead; each path that
 * returns a result passes through saveAndFinish, which checks the chosen directory before setting
 * the result and finishing.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.ActivityRunner;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.FileUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.torrent.TorrentMeta;

import res.Ids;
import res.Layouts;

import app.download.Downloader;
import app.download.StorageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import base.BaseActivity;
import base.ActivityResultContract;

public class NewTaskActivity extends ProxyComponent {

    /**
     * Read from the intent and used only to show or hide local_layout.
     */
    private boolean enableLocal;
    /**
     * When false the parallel rows are hidden, the header callback leaves the switch alone, and ok
     * always sends parallel=false whatever the switch holds.
     */
    private boolean enableParallel;
    /**
     * The object received from the caller. ok and applyParallelAndSave fill it in place, and it is
     * what the form path returns.
     */
    private DownloadInfo downloadInfo;
    /**
     * Starts as StorageHelper's default download directory and is replaced by selectLocation;
     * saveAndFinish refuses to return while it is null.
     */
    private DocumentFile locationDir;

    private EditText urlInput;
    private EditText filenameInput;
    private EditText headersInput;
    private TextView headersPreview;
    private TextView sizeText;
    private TextView locationText;
    private TextView taskTypeText;
    private SwitchCompat parallelSwitch;

    /**
     * Runs only when downloadInfo has a url. Values already in the object are shown first. The
     * header fetch may later overwrite the size, but it sets the name only if the field is still
     * empty.
     */
    private void fillFromInfo() {
        //填充文件长度
        if (downloadInfo.fileLength > 0) {
            sizeText.setText(FileSizeUtils.formatSize(downloadInfo.fileLength));
        }

        //填充文件名
        if (StringUtils.isNotEmpty(downloadInfo.fileName)) {
            filenameInput.setText(downloadInfo.fileName);
        }

        //触发请求填充必要的信息
        FileDownloader.fetchHeaders(downloadInfo.url, downloadInfo.headers, (headers) -> applyHeadersOnUi(headers));
    }

    //根据链接填充任务类型
    private void updateTaskType() {
        // Runs on every edit of the url field. The label written here is later read by ok and
        // turned back into a TaskType after spaces become underscores, so FLV_Live shows as "FLV
        // Live" and round-trips.
        String url = urlInput.getText().toString().trim();
        if (StringUtils.isEmpty(url)) {
            taskTypeText.setText(TaskType.Automatic.name());
        } else if (Downloader.getHost().isFlvLive(url)) {
            taskTypeText.setText(TaskType.FLV_Live.name().replace("_", " "));
        } else if (Downloader.getHost().isTsLive(url)) {
            taskTypeText.setText(TaskType.TS_Live.name().replace("_", " "));
        } else {
            taskTypeText.setText(TaskType.Automatic.name());
        }
    }

    //ui线程
    private void applyHeadersOnUi(Map<String, String> headers) {
        ActivityRunner.run(getActivity(), () -> applyResponseHeaders(headers));
    }

    //提取响应头中的必要信息，如文件大小、文件名
    private void applyResponseHeaders(Map<String, String> headers) {
        try {
            // Guards the header callback against running without the form widgets bound.
            if (filenameInput == null) {
                return;
            }
            String contentType = null;
            String disposition = null;

            //遍历提取必要的响应头的值
            for (String key : headers.keySet()) {
                if ("content-type".equals(key.toLowerCase())) {
                    contentType = headers.get(key).trim();
                } else if ("content-disposition".equals(key.toLowerCase())) {
                    //attachment; filename="xxxx"
                    /*
                    比如
                    Content-Disposition:
                    attachment; filename="FOO.mp4"
                    inline; filename="FOO.html"
                    */
                    String[] arr = headers.get(key).split(";");
                    for (String item : arr) {
                        if (item.toLowerCase().trim().startsWith("filename=")) {
                            // Splits on '=' and keeps the second piece, so filename="FOO.mp4"
                            // yields FOO.mp4 once the quotes are stripped. A later filename= part
                            // overwrites an earlier one.
                            disposition = item.trim().split("=")[1].trim().replace("\"", "").replace("'", "");
                        }
                    }
                } else if ("content-length".equals(key.toLowerCase())) {
                    // A non-numeric value throws here into the outer catch, which also ends the
                    // file-name step below.
                    long fileLength = Long.parseLong(headers.get(key).trim());
                    sizeText.setText(FileSizeUtils.formatSize(fileLength));

                    if (enableParallel) {
                        // The switch turns on only for lengths above 52428800 bytes (50 MiB), so
                        // exactly 52428800 leaves it off; the user can still flip it.
                        parallelSwitch.setChecked(fileLength > 52428800L);
                    }
                }
            }

            // A name already in the field, typed or set by fillFromInfo, is never replaced. The
            // size and switch have been updated by this point regardless.
            if (StringUtils.isNotEmpty(filenameInput.getText().toString())) {
                return;
            }

            //主动填写文件名
            if (StringUtils.isNotEmpty(disposition)) {
                //在disposition响应头中提取文件名。(m3u8/mpd内容，返回默认文件名)
                if (disposition.endsWith(".m3u8") || disposition.endsWith(".mpd")) {
                    filenameInput.setText("video.mp4");
                } else {
                    filenameInput.setText(disposition);
                }
            } else {
                //通过url截取文件名，截掉?号及之后的部分，再截掉#号及之后的部分
                String[] arr = downloadInfo.url.split("\\?")[0].split("#")[0].split("/");
                String name = arr[arr.length - 1];

                //比如链接：http://www.example.com/xxxx/.m3u8，这种情况就设置默认的名字
                if (name.contains(".m3u8") || name.contains(".mp4") || name.contains(".mpd")) {
                    filenameInput.setText("video.mp4");
                } else if (name.contains(".flv") && Downloader.getHost().isFlvLive(downloadInfo.url)) {
                    //flv直播，使用默认文件名
                    filenameInput.setText("video.mp4");
                } else {
                    //优先使用响应头提供的content-type值获取扩展名
                    String ext = FileUtil.getExtension(contentType);

                    //没有响应头提供的content-type或者没有对应的文件扩展名，则使用mimeType获取扩展名
                    if (StringUtils.isEmpty(ext)) {
                        ext = FileUtil.getExtension(downloadInfo.mimeType);
                    }

                    //文件名没有该扩展名时追加扩展名(.html除外)
                    if (StringUtils.isNotEmpty(ext) && !name.endsWith(ext) && !ext.equals(".html")) {
                        // For example a name download with extension .zip becomes download.zip,
                        // while index with .html stays index.
                        name = name + ext;
                    }
                    filenameInput.setText(name);
                }
            }
        } catch (Exception e) {
            // A failure keeps whatever fields were already set before it occurred.
            e.printStackTrace();
        }
    }

    //ui线程
    private void checkLengthOnUi(Dialog dialog, Long length) {
        ActivityRunner.run(getActivity(), () -> applyParallelAndSave(dialog, length));
    }

    //判断文件长度是否支持并行下载，以做出正确的选择
    private void applyParallelAndSave(Dialog dialog, Long length) {
        DialogUtil.dismiss(dialog);

        // Zero or less means the size could not be read. The dialog is already closed and the user
        // stays on the form to turn parallel off.
        if (length <= 0) {
            Toast.makeText(getContext(), "fail to read content length, disable parallel and try again", Toast.LENGTH_LONG).show();
        } else {
            //文件长度不小于50M时使用并行下载
            if (length >= 52428800L) {
                // Unlike the switch default in applyResponseHeaders, exactly 52428800 bytes counts
                // as parallel here. A file below that size gets parallel=false even when the user
                // switched it on.
                downloadInfo.parallel = true;
            } else {
                downloadInfo.parallel = false;
            }

            //返回到调用方
            saveAndFinish(downloadInfo);
        }
    }

    private void setLocation(DocumentFile documentFile) {
        // Keeps the picked directory; saveAndFinish checks it again when the result is returned.
        locationDir = documentFile;
        locationText.setText(StorageHelper.getDirName(documentFile));
    }

    private void setTaskType(String[] choices, Integer index) {
        taskTypeText.setText(choices[index]);
    }

    private Map<String, String> parseHeaders(String headers) {
        if (StringUtils.isEmpty(headers)) {
            return new HashMap<>();
        }
        Map<String, String> map = new HashMap<>();
        for (String line : headers.split("\n")) {
            int index = line.indexOf(":");
            if (index > 0) {
                map.put(line.split(":")[0].trim(), line.substring(index + 1).trim());
            }
        }
        return map;
    }

    /**
     * Every route that produces a result ends here. The directory must exist, be a directory and
     * be writable before its URI string goes into location and the object is returned in the
     * downloadInfo extra.
     */
    private void saveAndFinish(DownloadInfo downloadInfo) {
        if (locationDir == null) {
            Toast.makeText(getContext(), "please select location directory to save file", Toast.LENGTH_LONG).show();
            return;
        }
        if (!locationDir.exists() || !locationDir.isDirectory()) {
            Toast.makeText(getContext(), "location directory is not exists", Toast.LENGTH_LONG).show();
            return;
        }
        if (!locationDir.canWrite()) {
            Toast.makeText(getContext(), "location directory does not have write permission", Toast.LENGTH_LONG).show();
            return;
        }
        downloadInfo.location = locationDir.getUri().toString();

        Intent intent = new Intent();
        intent.putExtra("downloadInfo", downloadInfo);
        // RESULT_OK is what startForResult's handler needs before it calls back.
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static void startForResult(BaseActivity activity, DownloadInfo info, boolean enableLocal, boolean enableParallel, Consumer<DownloadInfo> callback) {
        activity.startForResult(new ActivityResultContract<DownloadInfo>() {
            @Override
            public DownloadInfo parseResult(int respCode, Intent intent) {
                // Reads the same downloadInfo extra that saveAndFinish puts into the result
                // intent.
                return (DownloadInfo) intent.getSerializableExtra("downloadInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                // The two flags and the info become the extras that onCreate reads.
                Intent intent = ProxyComponent.createIntent(activity, NewTaskActivity.class);
                intent.putExtra("enableLocal", enableLocal);
                intent.putExtra("enableParallel", enableParallel);
                intent.putExtra("downloadInfo", info);
                return intent;
            }

            @Override
            public void onActivityResult(boolean respCode, DownloadInfo result) {
                // Only an OK result reaches callback; leaving the screen another way produces no
                // call.
                if (respCode) {
                    callback.accept(result);
                }
            }
        });
    }

    public void magnetLink(View v) {
        String defValue = SystemUtils.getClipboardText(getContext());
        // Clipboard text is offered as the default only when it starts with magnet:; otherwise the
        // input starts empty.
        if (StringUtils.isNotEmpty(defValue) && defValue.startsWith("magnet:")) {
        } else {
            defValue = null;
        }

        DialogUtil.showInputDialog(getActivity(), "input magnet link", defValue, new DialogUtil.InputCallback() {

            private void acceptInfo(DownloadInfo info) {
                saveAndFinish(info);
            }

            @Override
            public void onResult(boolean ok, String result) {
                if (ok) {
                    // The DownloadInfo delivered by fetchMagnetInfo goes to saveAndFinish without
                    // the form's url, name or header checks.
                    Downloader.fetchMagnetInfo(getActivity(), result, (info) -> acceptInfo(info));
                }
            }
        });
    }

    public void ok(View v) {
        String url = urlInput.getText().toString().trim();
        String filename = filenameInput.getText().toString().trim();
        String taskType = taskTypeText.getText().toString().trim();
        String headers = headersInput.getText().toString().trim();

        //检查链接和文件名
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "url is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            Toast.makeText(getContext(), "filename is null", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a dot is required, so a.b passes while video is rejected.
        if (!filename.contains(".")) {
            Toast.makeText(getContext(), "error filename without extension", Toast.LENGTH_LONG).show();
            return;
        }

        //检查链接，对于没有http前缀的链接进行补全
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        //指定下载任务的参数
        downloadInfo.url = url;
        downloadInfo.fileName = filename;
        downloadInfo.headers = parseHeaders(headers);
        // Reverses the space-for-underscore change made for display; a label that names no
        // TaskType makes valueOf throw.
        downloadInfo.taskType = TaskType.valueOf(taskType.replace(" ", "_"));

        // With the option hidden or the switch off, no size probe is made and the result is
        // returned immediately.
        if (!enableParallel || !parallelSwitch.isChecked()) {
            downloadInfo.parallel = false;
            saveAndFinish(downloadInfo);
        } else {
            //弹出进度提示框，提示正在检查文件长度
            final Dialog dialog = DialogUtil.createProgress(getActivity(), null, false, null);
            DialogUtil.show(dialog);

            //检查文件长度，用于判断是否支持并行下载
            FileDownloader.fetchSize(downloadInfo.url, downloadInfo.headers, (length) -> checkLengthOnUi(dialog, length));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activity_new_task);

        //首先读取参数
        downloadInfo = (DownloadInfo) getIntent().getSerializableExtra("downloadInfo");
        enableLocal = getIntent().getBooleanExtra("enableLocal", false);
        enableParallel = getIntent().getBooleanExtra("enableParallel", false);

        //找到控件，保存到成员变量
        urlInput = getView(Ids.url, EditText.class);
        filenameInput = getView(Ids.file_name, EditText.class);
        headersInput = getView(Ids.headers, EditText.class);
        headersPreview = getView(Ids.headers_preview, TextView.class);
        sizeText = getView(Ids.file_size, TextView.class);
        locationText = getView(Ids.location, TextView.class);
        taskTypeText = getView(Ids.task_type, TextView.class);
        parallelSwitch = getView(Ids.parallel, SwitchCompat.class);

        // The two flags only change visibility here.
        getView(Ids.local_layout).setVisibility(enableLocal ? View.VISIBLE : View.GONE);
        getView(Ids.parallel_layout).setVisibility(enableParallel ? View.VISIBLE : View.GONE);
        getView(Ids.parallel_tip).setVisibility(enableParallel ? View.VISIBLE : View.GONE);

        //初始化Downloader
        Downloader.getHost().setUpHeadersField(getActivity());

        //设置默认位置
        locationDir = StorageHelper.getDownloadDir(getContext());
        locationText.setText(StorageHelper.getDirName(locationDir));

        //监听url输入变化
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke and also on the setText below, so a prefilled url is
                // classified too.
                updateTaskType();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //填充数据
        if (StringUtils.isEmpty(downloadInfo.url)) {
            // With no url to start from, the header prefill and header fetch are skipped.
            return;
        }
        // Setting the text after the watcher is attached already runs updateTaskType; the explicit
        // call at the end repeats it with the same result.
        urlInput.setText(downloadInfo.url);

        //填充header信息
        if (downloadInfo.headers != null) {
            StringBuilder builder = new StringBuilder();
            for (String key : downloadInfo.headers.keySet()) {
                // A Range header from the caller is left out of the editable text. ok rebuilds the
                // headers from that text, so Range is dropped from the saved task.
                if (key.trim().toLowerCase().equals("range")) {
                    continue;
                }
                builder.append(key.trim()).append(":").append(downloadInfo.headers.get(key).trim()).append("\n");
            }
            headersInput.setText(builder.toString());
            headersPreview.setText(builder.toString());
        }

        //填充其它信息
        fillFromInfo();

        //更新任务类型
        updateTaskType();
    }

    public void selectLocation(View v) {
        // The picked directory replaces locationDir and its name is shown.
        StorageHelper.pickDownloadDir(getActivity(), false, (documentFile) -> setLocation(documentFile));
    }

    public void selectM3u8(View v) {
        DocumentPicker.openDocument(getActivity(), null, new DocumentPicker.DocumentCallback() {
            @Override
            public void onPicked(Uri uri, String name, long length) {
                //检查m3u8文件
                if (!name.endsWith(".m3u8")) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Playlists over 5242880 bytes (5 MiB) get the same message as a wrong extension.
                if (length > 5242880L) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }

                //返回到调用方
                DownloadInfo info = new DownloadInfo(null, uri.toString());
                info.fileName = "video.mp4";
                saveAndFinish(info);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void selectTaskType(View v) {
        // These are the same labels updateTaskType writes, so ok can turn any of them back into a
        // TaskType.
        final String[] choices = new String[]{TaskType.Automatic.name(), TaskType.FLV_Live.name().replace("_", " "), TaskType.TS_Live.name().replace("_", " ")};
        DialogUtil.showSingleChoice(getActivity(),
                "Select Task Type",
                choices,
                (index) -> setTaskType(choices, index));
    }

    public void selectTorrent(View v) {
        DocumentPicker.openDocument(getActivity(), null, new DocumentPicker.DocumentCallback() {
            @Override
            public void onPicked(Uri uri, String name, long length) {
                if (!name.endsWith(".torrent")) {
                    Toast.makeText(getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }

                //显示文件列表，选择文件下载
                TorrentDialog.show(getActivity(), uri.toString(), (priorities) -> {
                    TorrentMeta meta = new TorrentMeta();
                    meta.torrentUri = uri.toString();
                    meta.priorities = priorities;

                    DownloadInfo info = new DownloadInfo(null, uri.toString());
                    // The torrent URI and priorities are serialized to JSON and wrapped in a
                    // second JSON object tagged Extral_Type_TorrentId, stored as a string in
                    // info.extral.
                    JSONObject extral = new JSONObject();
                    extral.put("type", "Extral_Type_TorrentId");
                    extral.put("data", JSON.toJSONString(meta));
                    info.extral = extral.toJSONString();

                    saveAndFinish(info);
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
