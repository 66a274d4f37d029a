/*
 * Lets the user choose how a task is merged, then opens MergeActivity with the task id and a mode
 * string: hardware, software or without-transcoding. The last mode is allowed only for plan types
 * 2 and 3, the types MergeActivity sends to its M3U8 merger.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.download.core.Plan;

import res.Layouts;

public final class TranscodeChoiceActivity extends ProxyComponent {

    private long taskId;

    public static void start(Context context, long taskId) {
        Intent intent = ProxyComponent.createIntent(context, TranscodeChoiceActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }

    public void hardware(View view) {
        MergeActivity.start(getActivity(), taskId, "hardware");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activity_transcode_choice);

        // A missing extra gives 0, which is passed on unchanged.
        taskId = getIntent().getLongExtra("taskId", 0);
    }

    public void software(View view) {
        MergeActivity.start(getActivity(), taskId, "software");
    }

    public void withoutTranscoding(View view) {
        //仅m3u8任务支持不转码合并
        Plan plan = Plan.getPlan(taskId);
        // Types 5 and 6 get the mpd message, and so does any other type.
        if (plan.type == 2 || plan.type == 3) {
            MergeActivity.start(getActivity(), taskId, "without-transcoding");
        } else {
            Toast.makeText(getContext(), "mpd not support", Toast.LENGTH_SHORT).show();
        }
    }
}
