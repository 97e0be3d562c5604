/*
 * Launches MainActivity and reads the list that is its only content view. The list holds nine
 * screen titles, row 4 being Audio591619's, and a tap on row 0 starts the Audio591612 activity in
 * the same package.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsNineScreensAndATapOpensOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, rows.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio591619_activity_title), rows.getAdapter().getItem(4));

        shadowOf(rows).performItemClick(0);
        // This is the intent the tap passed to startActivity; no activity is actually run.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Audio591612", started.getComponent().getClassName());
    }
}
