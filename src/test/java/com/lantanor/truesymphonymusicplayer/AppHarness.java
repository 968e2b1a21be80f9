/*
 * Base class for the Robolectric UI tests. Before each test it empties PlaybackService's static
 * queue lists, resets its index, flag and player and MainActivity's two modes, because static
 * state survives from one test to the next in the same JVM; it then calls StubDevice.install().
 * start grants storage access so onCreate builds the tabs immediately, then takes the activity
 * through setup. Every helper that acts like a user (press, click, longClick, showTab,
 * pressMediaKey) ends with run(), so posted work and service steps finish before a test asserts.
 * After each test the activity is destroyed.
 */
package com.lantanor.truesymphonymusicplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lantanor.truesymphonymusicplayer.stubs.StubDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as MainActivity joins it, on the stand-ins of stubs/, and drives it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Media paths that the tests compare with the queue and with the player's data source.
     */
    static final String[] ADA_FIRST_STEPS = {"/sdcard/Music/Ada Vale/First Steps/01 Morning Light.mp3",
            "/sdcard/Music/Ada Vale/First Steps/02 Blue Hour.mp3"};
    static final String PAPER_BOATS = "/sdcard/Music/Ada Vale/Harbour/01 Paper Boats.mp3";
    static final String LANTERN = "/sdcard/Music/Ben Ostrow/Northbound/01 Lantern.mp3";
    static final String COLD_COAST = "/sdcard/Music/Ben Ostrow/Northbound/02 Cold Coast.mp3";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetSharedState() {
        // Each list is cleared in place, because the app and the tests read these same static list
        // objects.
        for (List<String> list : Arrays.asList(PlaybackService.trackList, PlaybackService.trackListTitle,
                PlaybackService.trackListArtist, PlaybackService.trackListId, PlaybackService.trackListOri,
                PlaybackService.trackListTitleOri, PlaybackService.trackListArtistOri, PlaybackService.trackListIdOri)) {
            list.clear();
        }
        PlaybackService.songIndexSelected = 0;
        PlaybackService.isData = false;
        PlaybackService.currentPlayedTrack = null;
        // Returns the shared player to its idle state, so neither a data source nor a playing flag
        // carries over from the previous test.
        PlaybackService.mediaPlayer.reset();
        MainActivity.repeatMode = 0;
        MainActivity.shuffleMode = 0;
        StubDevice.install();
    }

    /** The activity's receivers live on in the shared LocalBroadcastManager unless it is destroyed. */
    @After
    public void destroyActivity() {
        if (controller != null) {
            controller.destroy();
        }
    }

    MainActivity start() {
        // Granting the permission before setup makes onCreate take the setupLibrary branch rather
        // than the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // onCreate already posts work and starts the service; run lets it finish before the test
        // starts.
        run();
        return activity;
    }

    void press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        run();
    }

    String label(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Plays the Tracks tab from one row: Alarm Tone, Blue Hour, Cold Coast, Lantern, Morning Light, Paper Boats. */
    void playTracksFrom(int row) {
        TrackFragment tracks = showTab(1);
        click(tracks.listView, row);
    }

    /** A headset or media key press, handed to the service's media session as the system does. */
    void pressMediaKey(int keyCode) throws Exception {
        // session is private, so it is read through reflection from the service instance that
        // run() returns.
        Field field = PlaybackService.class.getDeclaredField("session");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(run())).getMediaSession();
        // dispatchMediaButton is not public; calling it through reflection with a RemoteUserInfo
        // sender imitates a key arriving from outside the app.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("headset", 1, 1),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        run();
    }

    /** Lets the main looper and the service take every pending step. */
    PlaybackService run() {
        return StubDevice.run();
    }

    /** Lets playback time pass. */
    PlaybackService play(long millis) {
        // idleFor moves the main looper's clock forward, firing delayed posts such as
        // seekRunnable; run then lets the service react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return run();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T showTab(int position) {
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        viewPager.setCurrentItem(position);
        run();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Lookup
        // succeeds for every tab because the offscreen limit keeps all of them created; a tab that
        // was never created would give null.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row is freshly inflated (null convertView) and only the first text view is
            // read, so two-line rows report their titles only.
            TextView text = listView.getAdapter().getView(i, null, listView).findViewById(R.id.itemArrayAdapter1);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    void click(ListView listView, int position) {
        // No row view is passed; the id given equals the position.
        listView.performItemClick(null, position, position);
        run();
    }

    /** Long-presses a row and picks an entry of the menu that it opens. */
    void longClick(ListView listView, int position, int menuItem) {
        // Calls the listener directly, then takes the newest AlertDialog as the menu the fragment
        // opened; menuItem indexes that dialog's items.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(menuItem);
        run();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A playlist already in the media store, its members in the given order. */
    static void newPlaylist(String name, long... audioIds) {
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        // The inserted row's URI ends with the new playlist's id, which the member rows are placed
        // under.
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            // PLAY_ORDER follows argument order: newPlaylist("Road Trip", 5, 1) puts audio 5 first
            // and audio 1 second.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void assertPlaying(String path) {
        // Both conditions are required: the player holds this path and is currently playing.
        assertEquals(DataSource.toDataSource(path), shadowOf(PlaybackService.mediaPlayer).getDataSource());
        assertTrue(PlaybackService.mediaPlayer.isPlaying());
    }
}
