/*
 * Shows the stored bookmarks in a list, lets the user pick one and returns its url as the activity
 * result, and offers per-row and screen-wide menus to rename, edit, delete, import, export or
 * clear bookmarks. Each row is a JSONObject built in loadBookmarks, and the click handlers read
 * its "id", "url" and "title" keys back. Every change to the store is followed by a full reload of
 * the list. Callers launch the screen through startActivity, whose contract reads the "url" extra
 * that onItemClick sets.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.ImageDecoder;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.entity.Bookmark;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.res.DrawableRes;
import app.res.IdRes;
import res.LayoutRes;

import app.core.ProxyActivity;

import browser.BookmarkHelper;

import base.ActivityResultContract;
import base.BaseActivity;

public final class BookmarkActivity extends ProxyActivity
{
    /**
     * Rows in this list are JSONObjects with keys "id", "url", "title" and "icon", and the
     * listener below depends on those keys.
     */
    private JListView bookmarkList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_bookmark);
        bookmarkList = findViewById(IdRes.list);
        bookmarkList.setEmptyView(getView(IdRes.empty));
        // The listener is attached before the first load, so rows are clickable as soon as they
        // appear.
        bookmarkList.setOnListClickListener(new BookmarkListListener());
        loadBookmarks();
    }

    /**
     * Rebuilds the whole list from Bookmark.getBookmarkList() instead of patching single rows, and
     * notifies the adapter once after the loop. The rename, edit, delete, import and clear paths
     * all rely on this to show their changes.
     */
    private void loadBookmarks() {
        bookmarkList.getAdapter().clearItems(false);
        for (final Bookmark bookmark : Bookmark.getBookmarkList()) {
            JSONObject row = new JSONObject();
            row.put("id", bookmark.getId());
            row.put("url", bookmark.url);
            row.put("title", bookmark.title);
            // The default icon is set first, so a row keeps it when the stored icon string is
            // empty or when decoding it throws.
            row.put("icon", DrawableRes.default_icon);
            if (!StringUtils.isEmpty(bookmark.icon)) {
                try {
                    row.put("icon", ImageDecoder.decode(bookmark.icon));
                }
                catch (Exception e) {
                    row.put("icon", DrawableRes.default_icon);
                }
            }
            bookmarkList.addItem(row, LayoutRes.item_bookmark, false);
        }
        bookmarkList.getAdapter().notifyDataSetChanged();
    }

    class BookmarkListListener extends JListView.OnListClickListener {
        @Override
        public void onItemClick(View view, JSONObject data, int position) {
            // The url goes back under the "url" extra with RESULT_OK, which is the key parseResult
            // in startActivity reads.
            Intent intent = new Intent();
            String url = data.getString("url");
            intent.putExtra("url", url);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        public void onChildClick(View view, final JSONObject data, int position) {
            // Only the view with id "more" opens the row menu; any other child click is ignored.
            if (view.getId() == IdRes.more) {
                DialogUtil.PopupMenu menu = DialogUtil.showPopupMenu(getActivity(), view);
                menu.addItem("Rename", () -> {
                    String title = data.getString("title");
                    DialogUtil.showInputDialog(getActivity(), "input new title", title, new DialogUtil.InputCallback() {
                        @Override
                        public void onResult(boolean confirmed, String text) {
                            if (confirmed) {
                                // The id was stored through bookmark.getId() and is read back as a
                                // long. The entered text is saved as given, including an empty
                                // string, and the reload shows the new title.
                                Bookmark.updateTitle(data.getLongValue("id"), text);
                                loadBookmarks();
                            }
                        }
                    });
                });
                menu.addItem("Edit Url", () -> {
                    String url = data.getString("url");
                    DialogUtil.showInputDialog(getActivity(), "input url", url, new DialogUtil.InputCallback() {
                        @Override
                        public void onResult(boolean confirmed, String text) {
                            if (confirmed) {
                                Bookmark.updateUrl(data.getLongValue("id"), text);
                                loadBookmarks();
                            }
                        }
                    });
                });
                menu.addItem("Delete", () -> {
                    // Deletion happens only after the user confirms; cancelling leaves both the
                    // store and the list unchanged.
                    DialogUtil.showConfirm(getActivity(), "Delete this bookmark?", confirm -> {
                        if (confirm) {
                            Bookmark.deleteBookmark(data.getLongValue("id"));
                            loadBookmarks();
                        }
                    });
                });
                menu.show();
            }
        }
    }

    /**
     * Launches the screen for a result. onSelect runs only when hasResult is true, so backing out
     * without picking a bookmark never calls it.
     */
    public static void startActivity(BaseActivity iActivity, final Consumer<String> onSelect) {
        iActivity.startForResult(new ActivityResultContract<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ProxyComponent.createIntent(context, BookmarkActivity.class);
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public void onActivityResult(boolean hasResult, String result) {
                if (hasResult) {
                    onSelect.accept(result);
                }
            }
        });
    }

    /**
     * Screen-level menu. Import reloads the list in its completion callback, export leaves the
     * list as it is, and Delete All clears the store only after confirmation.
     */
    public void more(android.view.View view) {
        DialogUtil.PopupMenu menu = DialogUtil.showPopupMenu(getActivity(), view);
        menu.addItem("Import (compatible with chrome)", () -> {
            BookmarkHelper.importBookmarks(getActivity(), () -> {
                loadBookmarks();
            });
        });
        menu.addItem("Export (compatible with chrome)", () -> {
            BookmarkHelper.exportBookmarks(getActivity());
        });
        menu.addItem("Delete All", () -> {
            DialogUtil.showConfirm(getActivity(), "Clear all bookmarks?", confirmed -> {
                if (confirmed) {
                    Bookmark.clear();
                    loadBookmarks();
                }
            });
        });
        menu.show();
    }
}
