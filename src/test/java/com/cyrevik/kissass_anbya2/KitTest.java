/*
 * Tests small helpers: the time formatter, the blink ticker, the theme colour lookups and the
 * track list adapter. Timed behaviour is driven by advancing the main looper. The adapter test
 * builds a real RecyclerView in a Robolectric activity, forces layout passes with layOut, and
 * reads row views back by adapter position through text and bold.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KitTest {

    @Test
    public void timesAreMinutesAndPaddedSeconds() {
        // 999 ms gives 0:00, so partial seconds are dropped rather than rounded; 65000 ms is one
        // minute and five seconds; 4,500,000 ms is 75 minutes, with no hours field.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("75:00", TimeFormatter.format(4_500_000));
    }

    @Test
    public void blinkTicksEveryHalfSecondUntilStoppedAndARestartAddsNoTick() {
        // An array so that the anonymous Runnable, which can only capture effectively final
        // locals, can still increment the count.
        final int[] ticks = {0};
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        // A second start while running must not add a second tick chain; with two chains the
        // one-second idle below would count 4 ticks instead of 2.
        blink.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second at a tick every half second gives exactly 2 ticks.
        assertEquals(2, ticks[0]);
        blink.stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After stop, another second passes with no further ticks.
        assertEquals(2, ticks[0]);
    }

    @Test
    public void iconColorsComeFromTheToolbarThemeWithTheActiveOneAsFallback() {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The app theme's toolbar_theme attribute must resolve to ToolbarTheme.
        int style = ThemeUtils.getAttributeResourceId(app, R.attr.toolbar_theme);
        assertEquals(R.style.ToolbarTheme, style);
        Context toolbar = ThemeUtils.resolveTheme(app, style);
        int active = app.getResources().getColor(R.color.icon_active);
        // The toolbar theme's primary colour equals icon_active, and its secondary text colour
        // equals icon_inactive even though icon_active is passed as the fallback.
        assertEquals(active, ThemeUtils.getPrimaryColor(toolbar));
        assertEquals(app.getResources().getColor(R.color.icon_inactive),
                ThemeUtils.getSecondaryTextColor(toolbar, active));
        // A context whose theme is a fresh, empty theme, so no attribute resolves and the lookup
        // must return the caller's fallback, here 42.
        Context bare = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), 0) {
            @Override
            public Resources.Theme getTheme() {
                return getResources().newTheme();
            }
        };
        assertEquals(42, ThemeUtils.getSecondaryTextColor(bare, 42));
    }

    @Test
    public void adapterShowsTheTracksBoldensTheCurrentOneAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.name = "Audio23994/playlist_234847_62321_23994";
        Playlist playlist = expander.fromResources(activity, R.array.Audio23994_track_files,
                R.array.Audio23994_track_titles, R.array.Audio23994_track_descriptions,
                R.array.Audio23994_track_types).build();
        // Index 1 is made current before the adapter exists, so the first bind must already bold
        // row 1.
        playlist.setCurrentIndex(1);
        // tapped[0] receives the clicked position and tapped[1] the long-pressed one; both stay -1
        // until their listener runs.
        final int[] tapped = {-1, -1};
        TrackListAdapter adapter = new TrackListAdapter(activity, new TrackListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                tapped[0] = position;
            }
        }, new TrackListAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                tapped[1] = position;
            }
        }, playlist, R.layout.audio_list_row_audio23994);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // RecyclerView creates view holders only during layout; without this pass
        // findViewHolderForAdapterPosition returns null.
        layOut(list);
        assertEquals("Morning tone 1", text(list, 0, R.id.row_title));
        assertEquals("A short morning tone", text(list, 0, R.id.row_description));
        assertFalse(bold(list, 0));
        assertTrue(bold(list, 1));

        playlist.setCurrentIndex(0);
        // Changing the current index does not rebind rows by itself; notifyDataSetChanged plus a
        // new layout pass moves the bold title to row 0.
        adapter.notifyDataSetChanged();
        layOut(list);
        assertTrue(bold(list, 0));
        assertFalse(bold(list, 1));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A long press reaches the ContextMenuListener with the row's position, as the click
        // reaches the ItemClickListener.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(1, tapped[0]);
        assertEquals(0, tapped[1]);
    }

    private static void layOut(RecyclerView list) {
        // Gives the list an exact 800 by 800 size, so measuring and laying out do not depend on
        // any parent.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 800, 800);
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        Typeface face = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A null typeface counts as not bold; any style with the BOLD bit, including bold italic,
        // counts as bold.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }
}
