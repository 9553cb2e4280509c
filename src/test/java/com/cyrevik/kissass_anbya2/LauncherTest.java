/*
 * Opens the Activity000 launcher, checks that its list holds nine screen titles in order, and taps
 * each row to check that the matching screen activity is started.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheNineScreensByTitleAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher's list is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio23994_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio24003_activity_title), list.getAdapter().getItem(8));
        for (int i = 0; i < 9; i++) {
            list.performItemClick(null, i, i);
            // Each call consumes one recorded start, so every tap is checked against its own
            // activity.
            Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
            assertEquals(launcher.screens.get(i).getName(), started.getComponent().getClassName());
        }
    }
}
