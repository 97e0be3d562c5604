/*
 * Builds a plain ListView from the parallel SCREENS and TITLES arrays and starts the chosen
 * activity by class name when a row is tapped.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the nine audio screens by title, and a tap opens that screen. It is the
 * parent that each screen's Up returns to (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String[] SCREENS = {"Audio591612", "Audio591614", "Audio591615", "Audio591616", "Audio591619",
            "Audio591620", "Audio591621", "Audio591622", "Audio591623"};
    /**
     * TITLES[i] is the title shown for SCREENS[i]; both arrays must keep the same length and
     * order, or onCreate indexes past TITLES or rows open the wrong screen.
     */
    static final int[] TITLES = {R.string.Audio591612_activity_title, R.string.Audio591614_activity_title,
            R.string.Audio591615_activity_title, R.string.Audio591616_activity_title,
            R.string.Audio591619_activity_title, R.string.Audio591620_activity_title,
            R.string.Audio591621_activity_title, R.string.Audio591622_activity_title,
            R.string.Audio591623_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, and a row's position in the list equals its index in
        // SCREENS, which onItemClick relies on.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is the app's package name plus the entry, so each screen must be an
        // activity class of that name declared in the manifest, or startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
