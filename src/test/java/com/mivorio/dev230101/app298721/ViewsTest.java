/*
 * Robolectric tests check custom views and setup on a fixed 360x640 dp, xxhdpi screen. They cover
 * the grid's column count with auto-fit on and off, the recycler view dropping its adapter when
 * its activity is destroyed, the sliding panel's duration attribute and fade animation, the
 * checkbox preference's wrapping title, and Glide's decode format. Private fields are read through
 * reflection where the classes expose no getter.
 */
package com.mivorio.dev230101.app298721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Fixes density at xxhdpi, three pixels per dp, so the 1600 px width below is about 533 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The auto-fit preference is committed synchronously, so it is stored before the activity and
     * the grid are built.
     */
    private int columnsAt1600Pixels(boolean autoFit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DisplayUtils.PREF_GRID_AUTO_FIT, autoFit).commit();
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The grid starts with 3 columns; the tests expect 3 with auto-fit off and 4 with it on.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root, new ViewGroup.LayoutParams(1600, 800));
        // Attached a second time, the grid keeps the count that it picked the first time.
        for (int attached = 0; attached < 2; attached++) {
            root.removeAllViews();
            root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
            // Measure, layout and the global-layout dispatch are run by hand so each attach gives
            // the grid a laid-out 1600x800 view.
            root.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1600, 800);
            root.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridPicksTheColumnCountClosestToTheBaseIconSize() {
        // At 1600 px, about 533 dp wide, auto-fit is expected to choose 4 columns.
        assertEquals(4, columnsAt1600Pixels(true));
    }

    @Test
    public void gridKeepsItsColumnCountWithAutoFitOff() {
        assertEquals(3, columnsAt1600Pixels(false));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWithItsActivity() {
        // setup() takes the activity through create, start and resume, so it is live when the view
        // is attached.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(controller.get());
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recyclerView.setAdapter(adapter);
        controller.get().setContentView(recyclerView);
        assertSame(adapter, recyclerView.getAdapter());
        // The adapter is still set before destroy; afterwards getAdapter must return null.
        controller.pause().stop().destroy();
        assertNull(recyclerView.getAdapter());
    }

    private static int duration(SlidingPanel panel) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationAndFade() throws Exception {
        // An explicit duration attribute of 500 is read as is; without the attribute the panel
        // falls back to 300.
        AttributeSet withDuration = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        assertEquals(500, duration(new SlidingPanel(context, withDuration)));
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, duration(plain));
        Field fade = SlidingPanel.class.getDeclaredField("fadeAnimation");
        fade.setAccessible(true);
        assertTrue(fade.get(plain) instanceof AlphaAnimation);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = new TextView(context);
        // The title gets android.R.id.title and starts as single-line, so the test can see the
        // preference lift the limit to Integer.MAX_VALUE.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(context);
        item.addView(title);
        // The preference is built on a context wrapped in the support library's preference theme
        // overlay.
        Context themed = new android.view.ContextThemeWrapper(context,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        new CustomCheckboxPreference(themed).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideDecodesArgb8888ThroughTheManifestModule() throws Exception {
        // Glide.get(context) returns the Glide instance, and the test reads its private
        // decodeFormat field.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
