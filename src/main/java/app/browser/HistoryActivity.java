/*
 * Shows browsing history grouped under date headers. The user can filter it with the search box,
 * delete one entry or all of them, and send a chosen URL back to the caller. loadHistory is the
 * single refresh path: it fetches up to 500 entries off the UI thread, filtered by the current
 * search text, and rebuilds the whole list. Every search, delete and clear ends by calling it.
 * startActivity launches the screen for a result and passes the returned URL to a callback only
 * when the contract reports success.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.DateUtil;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.KeyboardUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.entity.History;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.res.IdRes;
import app.res.LayoutRes2;

import app.core.ProxyActivity;

import base.BaseActivity;
import base.ActivityResultContract;

public final class HistoryActivity extends ProxyActivity {

    private EditText searchInput;

    private JListView listView;

    /**
     * searchInput is read inside doInBackground, so the query uses whatever text is present when
     * the task runs. clearItems(false) and addItem(..., false) defer redrawing to the single
     * notifyDataSetChanged at the end.
     */
    private void loadHistory() {
        AsyncUtils.execute(this.getActivity(), new AsyncUtils.Options(), new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext input) {
                return History.getHistory(500, searchInput.getText().toString().trim());
            }

            @Override
            public void onPostExecute(Object o) {
                List<History> list = (List<History>) o;
                listView.getAdapter().clearItems(false);
                // A header row is added whenever the day string changes, so only consecutive
                // entries from the same day share a header. For example, three entries from day A
                // followed by two from day B give header A, three rows, header B, two rows. This
                // relies on the order History.getHistory returns.
                String lastTime = null;
                for (History item : list) {
                    String itemTime = DateUtil.format(item.time, "yyyy-MM-dd");
                    if (!itemTime.equals(lastTime)) {
                        JSONObject indexData = new JSONObject();
                        indexData.put("title", itemTime);
                        listView.addItem(indexData, LayoutRes2.historyDateItem, false);
                        lastTime = itemTime;
                    }
                    // Round-trips the entity through JSON to get a mutable map for the row. The
                    // time field is then replaced with a clock-only form, because the date already
                    // appears in the header.
                    JSONObject recordData = JSON.parseObject(JSON.toJSONString(item));
                    recordData.put("time", DateUtil.format(item.time, "HH:mm"));
                    listView.addItem(recordData, LayoutRes2.historyItem, false);
                }
                listView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Only a confirmed dialog clears anything. The reload afterwards redraws the list as empty.
     */
    private void onClearConfirmed(Boolean result) {
        if (result) {
            History.clear();
            loadHistory();
        }
    }

    /**
     * parseResult reads the "url" extra. The consumer is called only when the flag passed to
     * onActivityResult is true.
     */
    public static void startActivity(BaseActivity activity, Consumer<String> consumer) {
        activity.startForResult(new ActivityResultContract<String>() {
            @Override
            public void onActivityResult(boolean b, String url) {
                if (b) {
                    consumer.accept(url);
                }
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public Intent createIntent(Context context) {
                return ProxyComponent.createIntent(context, HistoryActivity.class);
            }
        });
    }

    public void clear(View view) {
        DialogUtil.showConfirm(this.getActivity(), "Sure to delete all history?", (result) -> {
            onClearConfirmed(result);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.historyActivity);
        this.searchInput = this.findViewById(IdRes.searchInput);
        // Only the IME search action reloads, and the reload waits until the keyboard-hide
        // callback fires. Other actions return false so their default handling still runs.
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtil.hideSoftInput(getActivity(), new KeyboardUtil.KeyboardCallback() {
                        @Override
                        public void onFinish() {
                            loadHistory();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        this.listView = this.findViewById(IdRes.listView);
        listView.setOnListClickListener(new JListView.OnListClickListener() {

            // Narrows the list to the entry's host by putting it into the search box, which
            // loadHistory then reads. Rows without a url are ignored.
            private void searchSite(JSONObject data) {
                String url = data.getString("url");
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                searchInput.setText(Uri.parse(url).getHost());
                loadHistory();
            }

            private void deleteEntry(JSONObject data) {
                // Deletes by the id field, which was copied from the History entity into the row
                // data, then reloads so the row disappears.
                History.delete(data.getLongValue("id"));
                loadHistory();
            }

            @Override
            public void onItemClick(View view, JSONObject data, int i) {
                // Date header rows carry no url, so tapping them does nothing. A row with a url is
                // returned under the "url" extra that parseResult reads, and the screen closes.
                String url = data.getString("url");
                if (StringUtils.isNotEmpty(url)) {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onChildClick(View view, JSONObject data, int i) {
                // Only the row's more button opens the popup menu. Clicks on any other child view
                // are ignored.
                if (view.getId() != IdRes.moreButton) {
                    return;
                }

                DialogUtil.PopupMenu menu = DialogUtil.showPopupMenu(getActivity(), view);

                menu.addItem("More from this Site", () -> {
                    searchSite(data);
                });

                menu.addItem("Delete this History", () -> {
                    deleteEntry(data);
                });

                menu.show();
            }
        });

        // First load, with empty search text.
        loadHistory();
    }
}
