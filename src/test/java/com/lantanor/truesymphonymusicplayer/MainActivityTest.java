/*
 * Drives MainActivity through Robolectric on the AppHarness base: each test builds or starts the
 * activity and acts through its buttons, tabs and seek bar. It then checks both the widgets and
 * the static state that PlaybackService and MainActivity expose: trackList and its parallel title,
 * artist and id lists, songIndexSelected, mediaPlayer, shuffleMode and repeatMode. The tests cover
 * the storage permission gate, the transport buttons, shuffle and repeat, and the Now Playing
 * panel with its seek bar and background art.
 */
package com.lantanor.truesymphonymusicplayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {

    @Test
    public void startAsksForStorageAndFillsTheFiveTabsOnceGranted() {
        // The activity is built here rather than through start() so the test can read the storage
        // request it makes during setup; request code 1 is the code the deny and grant calls below
        // answer with.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        ViewPager viewPager = activity.findViewById(R.id.viewPager);

        // A denial must leave the pager without an adapter, so no tab is filled, and must show a
        // toast.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(viewPager.getAdapter());
        assertTrue(toast().startsWith("Permission denied"));

        // onRequestPermissionsResult alone does not change what Robolectric reports to permission
        // checks, so the grant is also recorded on the shadow application before the granted
        // result is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        PagerAdapter tabs = viewPager.getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are collected in adapter order so the test checks the order of the tabs as well
        // as their presence.
        for (int i = 0; i < tabs.getCount(); i++) {
            titles.add(tabs.getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("Albums", "Tracks", "Playlists", "Search", "Now Playing"), titles);
        AlbumFragment albums = showTab(0);
        // The Albums tab must list three album rows once loading has run.
        assertEquals(3, albums.listView.getCount());
    }

    @Test
    public void transportButtonsPlayPauseAndSkip() {
        start();
        // With no queue loaded, Play only answers with a toast.
        press(R.id.btnPlay);
        assertEquals("No song selected", toast());

        // Index 1 of the six tracks (Alarm Tone, Blue Hour, Cold Coast, Lantern, Morning Light,
        // Paper Boats) is Blue Hour.
        playTracksFrom(1);
        assertEquals("Pause", label(R.id.btnPlay));
        // The Play button toggles, and its label names the action it will take next: Pause while
        // playing, Play while paused.
        press(R.id.btnPlay);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        assertEquals("Play", label(R.id.btnPlay));
        press(R.id.btnPlay);
        assertEquals("Pause", label(R.id.btnPlay));

        // Next moves the index from 1 to 2, Cold Coast, and Prev brings it back to 1; the title
        // label follows each step.
        press(R.id.btnNext);
        assertPlaying(COLD_COAST);
        assertEquals("Cold Coast", label(R.id.txtTitle));
        press(R.id.btnPrev);
        assertEquals(1, PlaybackService.songIndexSelected);
        assertEquals("Blue Hour", label(R.id.txtTitle));
    }

    @Test
    public void shuffleKeepsTheTrackAndTheListsTogetherAndRepeatCycles() {
        start();
        // Index 3 is Lantern.
        playTracksFrom(3);
        List<String> paths = new ArrayList<>(PlaybackService.trackList);
        // rowOf keys each path to its title, artist and id, so the check after shuffling can show
        // that the four parallel lists were permuted together and not each on its own.
        Map<String, String> rowOf = new HashMap<>();
        for (int i = 0; i < paths.size(); i++) {
            rowOf.put(paths.get(i), PlaybackService.trackListTitle.get(i) + "|" + PlaybackService.trackListArtist.get(i)
                    + "|" + PlaybackService.trackListId.get(i));
        }

        press(R.id.btnShuffle);
        assertEquals(1, MainActivity.shuffleMode);
        assertEquals("Shuffle On", label(R.id.btnShuffle));
        // Shuffling keeps the playing track: songIndexSelected is moved to wherever Lantern
        // landed, and the player still plays it.
        assertEquals(LANTERN, PlaybackService.trackList.get(PlaybackService.songIndexSelected));
        assertPlaying(LANTERN);
        assertTrue(PlaybackService.trackList.containsAll(paths));
        for (int i = 0; i < paths.size(); i++) {
            assertEquals(rowOf.get(PlaybackService.trackList.get(i)), PlaybackService.trackListTitle.get(i) + "|"
                    + PlaybackService.trackListArtist.get(i) + "|" + PlaybackService.trackListId.get(i));
        }

        press(R.id.btnShuffle);
        assertEquals("Shuffle Off", label(R.id.btnShuffle));
        // Turning shuffle off restores the original order, and the index returns to Lantern's
        // original position, 3.
        assertEquals(paths, PlaybackService.trackList);
        assertEquals(3, PlaybackService.songIndexSelected);

        // Repeat cycles from 0 (off) to 1 (all) to 2 (one) and back to 0, and the label names the
        // current mode.
        press(R.id.btnRepeat);
        assertEquals("Repeat All", label(R.id.btnRepeat));
        assertEquals(1, MainActivity.repeatMode);
        press(R.id.btnRepeat);
        assertEquals("Repeat One", label(R.id.btnRepeat));
        assertEquals(2, MainActivity.repeatMode);
        press(R.id.btnRepeat);
        assertEquals("Repeat Off", label(R.id.btnRepeat));
        assertEquals(0, MainActivity.repeatMode);
    }

    @Test
    public void nowPlayingPanelShowsTheTrackFollowsAndSeeksThePlayer() {
        start();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar stays disabled until a track is loaded.
        assertFalse(seekBar.isEnabled());
        playTracksFrom(3);
        assertEquals("Lantern", label(R.id.txtTitle));
        assertEquals("Ben Ostrow", label(R.id.txtArtist));
        assertTrue(seekBar.isEnabled());
        // The bar's maximum is the track length in milliseconds: Lantern lasts 232000 ms, which is
        // 3 min 52 s.
        assertEquals(232000, seekBar.getMax());

        play(5000);
        // After 5000 ms of play the bar only has to reach 4000, which lets it trail the player by
        // up to a second.
        assertTrue(seekBar.getProgress() >= 4000);
        // A call with fromUser true is what a drag on the bar delivers, and the app must seek the
        // player to that position, here 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        run();
        assertEquals(60000, PlaybackService.mediaPlayer.getCurrentPosition());

        // Lantern's file holds a picture (stubs/Lantern.png): both backgrounds show it; the next track has none, and
        // Paper Boats' picture does not decode (stubs/Paper Boats.png): grey
        for (int background : new int[]{R.id.libraryBg, R.id.backgroundArt}) {
            assertTrue(((ImageView) activity.findViewById(background)).getDrawable() instanceof BitmapDrawable);
        }
        // From Lantern at index 3, Next reaches Morning Light and then Paper Boats; each must
        // clear the image on both backgrounds, so Lantern's picture does not linger.
        for (String title : new String[]{"Morning Light", "Paper Boats"}) {
            press(R.id.btnNext);
            assertEquals(title, label(R.id.txtTitle));
            for (int background : new int[]{R.id.libraryBg, R.id.backgroundArt}) {
                assertNull(((ImageView) activity.findViewById(background)).getDrawable());
                assertEquals(Color.rgb(48, 48, 48), ((ColorDrawable) activity.findViewById(background).getBackground()).getColor());
            }
        }
    }
}
