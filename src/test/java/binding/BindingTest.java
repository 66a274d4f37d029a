/*
 * Checks the data binding of the juicer views under Robolectric. JsonValues lookups must tolerate
 * missing data and read booleans loosely. android:onClick names must reach a ProxyComponent
 * through the layout factory. List rows are bound from JSONObject data by key attributes, with
 * clicks carrying the row's own object, and an image view must drop an earlier load when rebound.
 * Views are built in code with attribute sets from attrs() instead of XML, and layout() sizes a
 * list so its rows exist as child views.
 */
package binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.download.R;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JShapeableImageView;
import com.jalriro.juicer.view.JTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.jalriro.vidcat.VidcatApplication;
import javax.imageio.ImageIO;
import testing.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BindingTest {

    @Test
    public void jsonValuesToleratesMissingDataAndReadsBooleansLoosely() {
        JSONObject data = JSONObject.of("name", "a", "zero", 0, "two", 2, "yes", "TRUE", "one", "1",
                "no", "no", "object", new JSONObject());
        // get falls back to the default when the key is absent, when the object is null, and when
        // the key is null.
        assertEquals("a", JsonValues.get(data, "name", "d"));
        assertEquals("d", JsonValues.get(data, "missing", "d"));
        assertEquals("d", JsonValues.get(null, "name", "d"));
        assertEquals("d", JsonValues.get(data, null, "d"));

        // Number 0 reads false and 2 true. The texts TRUE and 1 read true, no reads false, and an
        // object reads true. A missing key gives the default.
        assertFalse(JsonValues.getBoolean(data, "zero", true));
        assertTrue(JsonValues.getBoolean(data, "two", false));
        assertTrue(JsonValues.getBoolean(data, "yes", false));
        assertTrue(JsonValues.getBoolean(data, "one", false));
        assertFalse(JsonValues.getBoolean(data, "no", true));
        assertTrue(JsonValues.getBoolean(data, "object", false));
        assertTrue(JsonValues.getBoolean(data, "missing", true));
    }

    /** A screen run by ProxyActivity whose views name its methods in android:onClick. */
    public static class ClickScreen extends ProxyComponent {
        /**
         * Set in onCreate so the test can reach the instance that ProxyActivity created.
         */
        static ClickScreen last;
        /**
         * Records each handler call in order, so a duplicate or foreign call shows up.
         */
        final List<String> calls = new ArrayList<>();
        View backView;
        View tapView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            last = this;
            Activity activity = getActivity();
            // What the LayoutInflater does for each tag of a layout.
            LayoutInflater.Factory2 factory = LayoutInflater.from(activity).getFactory2();
            LinearLayout layout = new LinearLayout(activity);
            // Each attribute set names the handler in android:onClick, as an inflated XML layout
            // would.
            backView = factory.onCreateView(layout, "Button", activity, attrs(android.R.attr.onClick, "back"));
            tapView = factory.onCreateView(layout, "View", activity, attrs(android.R.attr.onClick, "tap"));
            layout.addView(backView);
            layout.addView(tapView);
            activity.setContentView(layout);
            // vm is an inherited field. bindTo(this) directs the bound clicks to this component.
            vm = new ViewBinder(activity);
            vm.bindTo(this);
        }

        // ProxyActivity has a back(View) too: only this one may run.
        public void back(View view) {
            calls.add("back");
        }

        public void tap(View view) {
            calls.add("tap");
        }
    }

    @Test
    public void layoutOnClickReachesTheProxyComponentOnce() {
        Context context = RuntimeEnvironment.getApplication();
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class,
                ProxyComponent.createIntent(context, ClickScreen.class)).setup().get();
        ClickScreen screen = ClickScreen.last;

        // Each view is clicked once, and the expected list shows each handler ran exactly once.
        screen.backView.performClick();
        screen.tapView.performClick();

        assertEquals(List.of("back", "tap"), screen.calls);
        // Had ProxyActivity's own back run, the activity would be finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void listRowsAreBoundAndClicksCarryTheRowData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with no attributes, and given a code-built inflater through its adapter.
        JListView list = new JListView(activity, null);
        // Row layouts built in code: 1 is a title with a delete child shown by canDelete, 2 a label.
        list.getAdapter().inflater = new LayoutInflater(activity) {
            @Override
            public LayoutInflater cloneInContext(Context newContext) {
                // Clones return this, so every row is still built by the inflate below.
                return this;
            }

            @Override
            public View inflate(int resource, ViewGroup root) {
                LinearLayout row = new LinearLayout(activity);
                if (resource == 1) {
                    row.addView(new JTextView(activity, attrs(R.attr.key, "title")));
                    // Clickable and long-clickable, so its taps go to the child callbacks. Its
                    // visibility follows the row's canDelete value.
                    row.addView(new JTextView(activity, Robolectric.buildAttributeSet()
                            .addAttribute(R.attr.clickable, "true")
                            .addAttribute(R.attr.longClickable, "true")
                            .addAttribute(R.attr.visibleKey, "canDelete").build()));
                } else {
                    row.addView(new JTextView(activity, attrs(R.attr.key, "label")));
                }
                return row;
            }
        };
        List<JSONObject> clicks = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                kinds.add("item " + position);
                clicks.add(data);
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                kinds.add("child " + position);
                clicks.add(data);
            }

            @Override
            public void onItemLongClick(View view, JSONObject data, int position) {
                kinds.add("long item " + position);
            }

            @Override
            public void onChildLongClick(View view, JSONObject data, int position) {
                kinds.add("long child " + position);
            }
        });
        // second has no canDelete key, so its delete child should be gone.
        JSONObject first = JSONObject.of("title", "First", "canDelete", true);
        JSONObject label = JSONObject.of("label", "more");
        JSONObject second = JSONObject.of("title", "Second");
        list.addItem(first, 1, false);
        list.addItem(label, 2, false);
        list.addItem(second, 1, true);
        // Rows only become child views of the list after measure and layout.
        layout(list);

        assertEquals("First", text(list, 0, 0));
        assertEquals(View.VISIBLE, child(list, 0, 1).getVisibility());
        assertEquals("more", text(list, 1, 0));
        assertEquals("Second", text(list, 2, 0));
        assertEquals(View.GONE, child(list, 2, 1).getVisibility());

        child(list, 0, 1).performClick();
        // Row 2 is clicked as an item, carrying the second object.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(List.of("child 0", "item 2"), kinds);
        assertSame(first, clicks.get(0));
        // assertSame shows the callbacks get the same objects that were added, not copies.
        assertSame(second, clicks.get(1));
        // a long press on a child is the child's alone, in lists and grids: no click follows it
        assertTrue(child(list, 0, 1).performLongClick());
        assertEquals(List.of("child 0", "item 2", "long child 0"), kinds);
        JGridView grid = new JGridView(activity, null);
        grid.getAdapter().inflater = list.getAdapter().inflater;
        // The grid listener overrides nothing, yet the child's long press below still reports it
        // was handled.
        grid.setOnGridClickListener(new JGridView.OnGridClickListener() { });
        grid.addItem(first, 1, true);
        assertTrue(((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(1).performLongClick());

        // Rebinding recycles rows by layout: the label row must not turn up for a title item.
        list.getAdapter().clearItems(false);
        list.addItem(label, 2, false);
        list.addItem(second, 1, false);
        list.addItem(first, 1, true);
        layout(list);
        // The rows now follow the new order: label, second, first.
        assertEquals("more", text(list, 0, 0));
        assertEquals("Second", text(list, 1, 0));
        // Row 2 now holds first, so its delete child is visible again.
        assertEquals(View.VISIBLE, child(list, 2, 1).getVisibility());
        // Asking past the last item gives null rather than an exception.
        assertNull(list.getAdapter().getItem(3));
    }

    @Test
    public void aReboundImageDropsItsEarlierLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 4 by 4 PNG passed inline as a data URI.
        JSONObject icon = JSONObject.of("icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        JShapeableImageView recycled = new JShapeableImageView(activity, attrs(R.attr.key, "icon"));
        JShapeableImageView loaded = new JShapeableImageView(activity, attrs(R.attr.key, "icon"));
        for (JShapeableImageView image : List.of(recycled, loaded)) {
            image.setLayoutParams(new ViewGroup.LayoutParams(8, 8));
            image.bindData(icon);
        }
        // recycled is rebound to data with no icon right after its first bind.
        recycled.bindData(new JSONObject());
        assertTrue(StandIn.await(() -> loaded.getDrawable() != null));
        // Once loaded has its image, recycled must still be empty, which shows its earlier load
        // never landed.
        assertNull(recycled.getDrawable());
    }

    private static AttributeSet attrs(int attr, String value) {
        // One attribute with one value, standing in for a single XML attribute.
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private static void layout(JListView list) {
        // Exact 480 by 800 specs. Without measure and layout the list has no children for
        // getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static View child(JListView list, int row, int index) {
        // Row is a child index of the list, which matches the item position here because every row
        // fits on screen.
        return ((ViewGroup) list.getChildAt(row)).getChildAt(index);
    }

    private static String text(JListView list, int row, int index) {
        // The cast assumes the child is a JTextView, as in the code-built rows.
        return ((JTextView) child(list, row, index)).getText().toString();
    }
}
