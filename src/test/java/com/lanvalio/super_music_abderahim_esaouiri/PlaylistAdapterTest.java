/*
 * Builds a PlaylistAdapter over screen Audio591620's three tracks inside a plain RecyclerView and
 * checks what its rows show and what they pass on. With simple_list_item_1 as the row layout, each
 * row is a single TextView. The current track's row is marked activated, and a tap reports the
 * row's position. A long press hands the row's context menu and position to the screen's listener,
 * after the adapter has added its own cache items for any track that can be downloaded.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTitlesAndHandOnTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        Playlist playlist = expander.fromResources(activity, R.array.Audio591620_track_files,
                R.array.Audio591620_track_titles, R.array.Audio591620_track_descriptions,
                R.array.Audio591620_track_types).build();
        // Index 1 is made current, so its row, and only its row, is activated.
        playlist.setCurrentIndex(1);
        final List<Integer> selected = new ArrayList<>();
        final List<ContextMenu> menus = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(int position) {
                selected.add(position);
            }
        }, new PlaylistAdapter.OnTrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(menu);
                // The item goes in group 6 with the position as its item id, so a chosen item
                // tells which row it came from.
                menu.add(6, position, 0, "info");
            }
        }, playlist, android.R.layout.simple_list_item_1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(0, 0);
        // An 800-pixel-high layout leaves room for all three rows, so each child index equals its
        // list position.
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(1)).getText().toString());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        list.getChildAt(2).performClick();
        assertEquals(2, (int) selected.get(0));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(2).createContextMenu(menu);
        assertSame(menu, menus.get(0));
        // On the live stream's row, the listener's item is the first item and carries id 2, the
        // row's position.
        assertEquals(2, menu.getItem(0).getItemId());
        // The live stream's menu has only the screen's item; the web track's the cache groups first.
        assertEquals(1, menu.size());
        ContextMenuBuilder webMenu = new ContextMenuBuilder(activity);
        list.getChildAt(1).createContextMenu(webMenu);
        // The web track's menu holds nine cache items plus the screen's one item; groups 11 to 19
        // each hold one item whose id is the row, 1.
        assertEquals(10, webMenu.size());
        for (int i = 0; i < 9; ++i) {
            assertEquals(11 + i, webMenu.getItem(i).getGroupId());
            assertEquals(1, webMenu.getItem(i).getItemId());
        }
        // The adapter returns the playlist's own item object for a position.
        assertSame(playlist.getItem(2), adapter.getItem(2));
    }
}
