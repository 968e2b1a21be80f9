/*
 * Tests PlaybackService from the outside: the foreground notification and its action intents,
 * headset and media keys, audio focus loss, the ends of the queue under each repeat mode, and
 * shuffling a list that is clicked while shuffle is on. run() hands back the live service so that
 * its shadow can report the last foreground notification, and it gives null once the service has
 * stopped. The track lengths in the constants let play() run a track to its end.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackServiceTest extends AppHarness {
    /**
     * Track lengths in milliseconds; playing for exactly this long carries a track to its end and
     * into the app's completion handling.
     */
    private static final int MORNING_LIGHT_MS = 181000;
    private static final int BLUE_HOUR_MS = 204000;

    @Test
    public void notificationShowsTheTrackItsActionsDriveThePlayerAndExitEndsIt() throws Exception {
        start();
        playTracksFrom(3);
        PlaybackService service = run();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lantern", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben Ostrow", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Northbound", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The middle action is titled Play even while the track plays; it toggles, since sending
        // it below pauses the player.
        assertEquals("Prev", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Next", notification.actions[2].title);

        // Actions from the first notification still work after it is replaced: Next moves from
        // Lantern to Morning Light, and the notification is reissued for the new track.
        notification.actions[2].actionIntent.send();
        run();
        assertPlaying(ADA_FIRST_STEPS[0]);
        assertEquals("Morning Light", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        notification.actions[1].actionIntent.send();
        run();
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        notification.actions[0].actionIntent.send();
        run();
        assertPlaying(LANTERN);

        // Exit takes the service out of the foreground and removes its notification; the service
        // stops itself, so run() gives null, the activity finishes, the static queue is emptied
        // and isData becomes false.
        press(R.id.btnExit);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull(run());
        assertTrue(activity.isFinishing());
        assertTrue(PlaybackService.trackList.isEmpty());
        assertFalse(PlaybackService.isData);
    }

    @Test
    public void notificationNamesMissingTagsUnknown() {
        // A playlist named Alarms holds audio id 6, Alarm Tone, whose artist and album tags are
        // missing.
        newPlaylist("Alarms", 6);
        start();
        ListView playlists = ((PlaylistFragment) showTab(2)).listView;
        // The first click opens the playlist and the second plays its first track.
        click(playlists, 0);
        click(playlists, 0);
        Notification notification = shadowOf(run()).getLastForegroundNotification();
        assertEquals("Alarm Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unknown Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Unknown Album", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void headsetHookCountsPressesMediaKeysActAndFocusLossPauses() throws Exception {
        start();
        playTracksFrom(2);
        // Hook presses are counted as a group, and play(500) lets the group end and be acted on:
        // one press toggles pause, two skip ahead (Cold Coast to Lantern) and three go back
        // (Lantern to Cold Coast).
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        play(500);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        play(500);
        assertPlaying(COLD_COAST);
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        play(500);
        assertPlaying(LANTERN);
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        play(500);
        assertPlaying(COLD_COAST);

        // The dedicated media keys act at once: Next, Previous, Pause and Play each take effect
        // with no play() call in between.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(LANTERN);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(COLD_COAST);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying(COLD_COAST);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app gave with its audio focus request receives a permanent loss, after
        // which the player must pause and the button must go back to Play.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        run();
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        assertEquals("Play", label(R.id.btnPlay));
    }

    @Test
    public void withoutRepeatSkipsStopAtTheEndsAndTheLastTrackEndsStoppedOnTheFirst() {
        // Blue Hour is the last of two tracks, so Next with repeat off stays at index 1.
        ListView album = playFirstSteps(1);
        press(R.id.btnNext);
        assertEquals(1, PlaybackService.songIndexSelected);
        // Running Blue Hour to its end moves to index 0, Morning Light, but leaves the player
        // stopped with the Play label showing.
        play(BLUE_HOUR_MS);
        assertEquals(0, PlaybackService.songIndexSelected);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        assertEquals("Play", label(R.id.btnPlay));
        assertEquals("Morning Light", label(R.id.txtTitle));

        // Row 0 plays Morning Light, and Prev from the first track stays at 0; when that track
        // ends, playback carries on into Blue Hour.
        click(album, 0);
        press(R.id.btnPrev);
        assertEquals(0, PlaybackService.songIndexSelected);
        play(MORNING_LIGHT_MS);
        assertPlaying(ADA_FIRST_STEPS[1]);
    }

    @Test
    public void repeatAllWrapsBothWays() {
        playFirstSteps(1);
        // One press sets Repeat All: Next from the last track wraps to index 0, Prev from the
        // first wraps to the last, and the end of Blue Hour leads to Morning Light.
        press(R.id.btnRepeat);
        press(R.id.btnNext);
        assertPlaying(ADA_FIRST_STEPS[0]);
        press(R.id.btnPrev);
        assertPlaying(ADA_FIRST_STEPS[1]);
        play(BLUE_HOUR_MS);
        assertPlaying(ADA_FIRST_STEPS[0]);
    }

    @Test
    public void repeatSingleRestartsTheSameTrack() {
        playFirstSteps(0);
        // Two presses set Repeat One: the track restarts at its end, and after Next and Prev the
        // index is still 0 with the position back under a second.
        press(R.id.btnRepeat);
        press(R.id.btnRepeat);
        play(MORNING_LIGHT_MS);
        assertPlaying(ADA_FIRST_STEPS[0]);
        press(R.id.btnNext);
        press(R.id.btnPrev);
        assertEquals(0, PlaybackService.songIndexSelected);
        assertPlaying(ADA_FIRST_STEPS[0]);
        assertTrue(PlaybackService.mediaPlayer.getCurrentPosition() < 1000);
    }

    @Test
    public void aListClickedWhileShuffleIsOnIsShuffledAgain() {
        start();
        playTracksFrom(0);
        press(R.id.btnShuffle);
        ListView album = ((AlbumFragment) showTab(0)).listView;
        // Album row 2 opens Northbound and its row 1 plays Cold Coast while shuffle is on;
        // trackListOri keeps the clicked list in album order.
        click(album, 2);
        click(album, 1);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST), PlaybackService.trackListOri);
        assertEquals(COLD_COAST, PlaybackService.trackList.get(PlaybackService.songIndexSelected));
        assertPlaying(COLD_COAST);

        // Turning shuffle off restores that album order, with Cold Coast at index 1.
        press(R.id.btnShuffle);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST), PlaybackService.trackList);
        assertEquals(1, PlaybackService.songIndexSelected);
    }

    /** Plays the album First Steps (Morning Light, Blue Hour) from one of its tracks. */
    private ListView playFirstSteps(int track) {
        start();
        ListView album = ((AlbumFragment) showTab(0)).listView;
        click(album, 0);
        click(album, track);
        return album;
    }
}
