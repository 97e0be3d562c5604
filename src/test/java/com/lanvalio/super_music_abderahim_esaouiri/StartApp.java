/*
 * Starts the app the way a launcher would: finds the activity that answers the launcher intent for
 * this package, builds it through Robolectric's full lifecycle setup, and prints its title
 * followed by every item of the list that is the first child of the content view.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -q test -Dtest=StartApp): launches the app under Robolectric from the
 * manifest's launcher intent and prints what its first screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is used; with no launcher activity, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(activity.getTitle());
        // The casts require the screen's root view to be a ListView; any other layout throws
        // ClassCastException.
        ListView rows = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            System.out.println("  " + rows.getAdapter().getItem(i));
        }
    }
}
