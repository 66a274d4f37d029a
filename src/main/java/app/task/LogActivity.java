/*
 * Shows the text of a task's log file and lets the user copy it to the clipboard. start passes a
 * directory path as an extra. onCreate reads the file named log inside that directory as UTF-8 and
 * puts it in logView. copy takes whatever logView currently holds.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.SystemUtils;

import res.Ids;
import res.Layouts;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class LogActivity extends ProxyComponent {

    private TextView logView;

    public static void start(Context context, String downloadDir) {
        Intent intent = ProxyComponent.createIntent(context, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        context.startActivity(intent);
    }

    public void copy(View v) {
        SystemUtils.copyToClipboard(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activity_log);

        logView = getView(Ids.log_text, TextView.class);

        try {
            String downloadDir = getIntent().getStringExtra("downloadDir");
            // No separator is inserted, so the directory must keep its trailing slash:
            // <downloads>/.tasks/42/ becomes <downloads>/.tasks/42/log.
            File file = new File(downloadDir + "log");
            if (file.exists()) {
                String content = FileUtils.readFileToString(file, "utf-8");
                logView.setText(content);
            } else {
                Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A read failure is only printed, so the view stays empty and no toast appears.
            e.printStackTrace();
        }
    }
}
