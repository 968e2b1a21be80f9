/*
 * Drives each library tab of MainActivity through the harness and checks three things: the rows
 * shown, the queue copied into PlaybackService's lists, and the track the player holds. It covers
 * tap-to-play, the long-press menu (entry 0 plays or appends, entry 1 deletes a playlist), a tab
 * returning to its top list when shown again, search, and refusing to append while shuffle is on.
 */
package com.lantanor.truesymphonymusicplayer;

import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class LibraryTabsTest extends AppHarness {

    @Test
    public void albumsTabListsAlbumsOpensOneAndPlaysFromTheTappedTrack() {
        start();
        AlbumFragment albums = showTab(0);
        ListView list = albums.listView;
        // Albums are listed by name.
        assertEquals(Arrays.asList("First Steps", "Harbour", "Northbound"), rows(list));

        // Northbound's two songs have no track number (stubs/media.tsv): each keeps its row
        click(list, 2);
        assertEquals("Northbound", albums.header.getText().toString());
        assertEquals(Arrays.asList("Lantern", "Cold Coast"), rows(list));

        // Tapping a track loads the whole open album into the queue and starts at the tapped row.
        click(list, 1);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST), PlaybackService.trackList);
        assertEquals(Arrays.asList("Lantern", "Cold Coast"), PlaybackService.trackListTitle);
        assertEquals(Arrays.asList("Ben Ostrow", "Ben Ostrow"), PlaybackService.trackListArtist);
        // Media ids are kept as strings.
        assertEquals(Arrays.asList("4", "5"), PlaybackService.trackListId);
        assertPlaying(COLD_COAST);

        // Switching away and back sends that tab's refresh broadcast, which returns the Albums tab
        // from an open album to its album list.
        showTab(1);
        showTab(0);
        assertEquals("Albums List", albums.header.getText().toString());
        assertEquals(Arrays.asList("First Steps", "Harbour", "Northbound"), rows(list));
    }

    @Test
    public void albumLongPressPlaysWhenNothingIsLoadedElseAppends() {
        start();
        ListView list = ((AlbumFragment) showTab(0)).listView;
        // With an empty queue, menu entry 0 on Harbour loads it and starts playback.
        longClick(list, 1, 0);
        assertEquals(Collections.singletonList(PAPER_BOATS), PlaybackService.trackList);
        assertPlaying(PAPER_BOATS);

        // Once a queue exists, entry 0 only appends: First Steps adds two tracks, then Cold Coast
        // from the opened Northbound adds one, and Paper Boats keeps playing.
        longClick(list, 0, 0);
        click(list, 2);
        longClick(list, 1, 0);
        assertEquals(Arrays.asList(PAPER_BOATS, ADA_FIRST_STEPS[0], ADA_FIRST_STEPS[1], COLD_COAST), PlaybackService.trackList);
        assertEquals(Arrays.asList("Paper Boats", "Morning Light", "Blue Hour", "Cold Coast"), PlaybackService.trackListTitle);
        assertEquals(Arrays.asList("Ada Vale", "Ada Vale", "Ada Vale", "Ben Ostrow"), PlaybackService.trackListArtist);
        assertPlaying(PAPER_BOATS);
    }

    @Test
    public void tracksTabListsEveryAudioTrackByTitlePlaysFromTheTapAndAddsOnLongPress() {
        start();
        TrackFragment tracks = showTab(1);
        // Every audio row appears, including a notification sound, sorted by title.
        assertEquals(Arrays.asList("Alarm Tone", "Blue Hour", "Cold Coast", "Lantern", "Morning Light", "Paper Boats"), rows(tracks.listView));
        TextView artist = tracks.listView.getAdapter().getView(3, null, tracks.listView).findViewById(R.id.itemArrayAdapter2);
        assertEquals("Ben Ostrow", artist.getText().toString());

        click(tracks.listView, 3);
        // A tap queues all six tracks, and the selected index equals the tapped row.
        assertEquals(6, PlaybackService.trackList.size());
        assertEquals(3, PlaybackService.songIndexSelected);
        assertPlaying(LANTERN);
        String alarmTone = "/sdcard/Notifications/Alarm Tone.ogg";
        click(tracks.listView, 0);
        assertPlaying(alarmTone);

        longClick(tracks.listView, 1, 0);
        // The long-pressed track is appended at index 6; the current track does not change.
        assertEquals(7, PlaybackService.trackList.size());
        assertEquals("Blue Hour", PlaybackService.trackListTitle.get(6));
        assertPlaying(alarmTone);
    }

    @Test
    public void playlistsTabOpensAPlaylistInPlayOrderPlaysAndDeletes() {
        newPlaylist("Road Trip", 5, 1);
        newPlaylist("calm", 3);
        start();
        PlaylistFragment playlists = showTab(2);
        ListView list = playlists.listView;
        // "calm" comes before "Road Trip", so names are ordered without regard to case.
        assertEquals(Arrays.asList("calm", "Road Trip"), rows(list));

        click(list, 1);
        assertEquals("Road Trip", playlists.header.getText().toString());
        assertEquals(Arrays.asList("Cold Coast", "Morning Light"), rows(list));
        click(list, 1);
        assertEquals(Arrays.asList(COLD_COAST, ADA_FIRST_STEPS[0]), PlaybackService.trackList);
        assertEquals(1, PlaybackService.songIndexSelected);
        assertPlaying(ADA_FIRST_STEPS[0]);
        // Long-pressing a track inside the open playlist appends that track to the queue.
        longClick(list, 0, 0);
        assertEquals(Arrays.asList(COLD_COAST, ADA_FIRST_STEPS[0], COLD_COAST), PlaybackService.trackList);

        showTab(0);
        showTab(2);
        assertEquals(Arrays.asList("calm", "Road Trip"), rows(list));
        // "calm" holds only audio 3 (Paper Boats), which is appended at index 3.
        longClick(list, 0, 0);
        assertEquals(PAPER_BOATS, PlaybackService.trackList.get(3));

        // Menu entry 1 deletes the playlist, and the list drops it at once.
        longClick(list, 1, 1);
        assertEquals("Playlist deleted", toast());
        assertEquals(Collections.singletonList("calm"), rows(list));
    }

    @Test
    public void searchListsMatchesOnArtistTitleOrAlbumAndPlaysThem() {
        start();
        SearchFragment search = showTab(3);
        search("ostrow", search);
        assertEquals(Arrays.asList("Lantern", "Cold Coast"), rows(search.listView));
        click(search.listView, 1);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST), PlaybackService.trackList);
        assertPlaying(COLD_COAST);

        search("harb", search);
        assertEquals(Collections.singletonList("Paper Boats"), rows(search.listView));
        longClick(search.listView, 0, 0);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST, PAPER_BOATS), PlaybackService.trackList);

        // An empty query clears the results; the search after it shows they are rebuilt.
        search("", search);
        assertEquals(0, search.listView.getCount());
        search("harb", search);
        assertEquals(Collections.singletonList("Paper Boats"), rows(search.listView));
    }

    @Test
    public void addingToTheQueueIsRefusedWhileShuffleIsOn() {
        newPlaylist("Road Trip", 5);
        start();
        // Builds a six-track queue before shuffle is turned on.
        playTracksFrom(0);
        press(R.id.btnShuffle);
        ListView albums = ((AlbumFragment) showTab(0)).listView;
        ListView tracks = ((TrackFragment) showTab(1)).listView;
        ListView playlists = ((PlaylistFragment) showTab(2)).listView;
        SearchFragment search = showTab(3);
        search("lantern", search);

        // Tries every append path (album, album track, track, playlist, playlist track, search
        // result); both lists still hold 6 entries afterwards, so none of the appends went
        // through.
        longClick(albums, 0, 0);
        click(albums, 0);
        longClick(albums, 0, 0);
        longClick(tracks, 0, 0);
        longClick(playlists, 0, 0);
        click(playlists, 0);
        longClick(playlists, 0, 0);
        longClick(search.listView, 0, 0);
        // Only the latest toast is checked.
        assertEquals("Turn off shuffle mode first !", toast());
        assertEquals(6, PlaybackService.trackList.size());
        assertEquals(6, PlaybackService.trackListOri.size());
    }

    private void search(String text, SearchFragment search) {
        search.editTextSearch.setText(text);
        // The search runs from the keyboard's search action, not from text changes.
        search.editTextSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run();
    }
}
