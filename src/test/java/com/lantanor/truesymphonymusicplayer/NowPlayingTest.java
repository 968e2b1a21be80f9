/*
 * Exercises the Now Playing tab's queue, a RecyclerView over the static PlaybackService lists,
 * together with the header dialog that saves the queue as a playlist. Drags and swipes are
 * delivered by calling the queue's ItemTouchHelper callback directly, which is found by
 * reflection. Each call follows a fixed 320 by 1000 layout so that view holders exist for the
 * rows. Every action is checked at three levels: the rows shown, the parallel trackList,
 * trackListTitle and trackListId lists with songIndexSelected, and what the player plays. Saved
 * playlists are read back through the content resolver by name, with their members in play_order.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NowPlayingTest extends AppHarness {

    @Test
    public void queueShowsTitlesAndArtistsPlaysATapAndDragKeepsThePlayingTrack() throws Exception {
        start();
        playTracksFrom(0);
        RecyclerView queue = nowPlaying().listView;
        // itemArrayAdapter1 holds each row's title and itemArrayAdapter2 its artist; row 3,
        // Lantern, is by Ben Ostrow.
        assertEquals(Arrays.asList("Alarm Tone", "Blue Hour", "Cold Coast", "Lantern", "Morning Light", "Paper Boats"), rows(queue, R.id.itemArrayAdapter1));
        assertEquals("Ben Ostrow", rows(queue, R.id.itemArrayAdapter2).get(3));

        // The queue must be laid out before findViewHolderForAdapterPosition can return a holder;
        // row 4 is Morning Light.
        layout(queue);
        queue.findViewHolderForAdapterPosition(4).itemView.performClick();
        run();
        assertPlaying(ADA_FIRST_STEPS[0]);
        assertEquals(4, PlaybackService.songIndexSelected);

        // a track added from another tab shows when the user scrolls the queue down to it
        longClick(((TrackFragment) showTab(1)).listView, 5, 0);
        showTab(4);
        play(1000);
        // Scrolling down makes sure that row 6, the appended one, is bound before it is read.
        queue.scrollBy(0, 2000);
        assertEquals("Paper Boats", ((TextView) queue.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.itemArrayAdapter1)).getText().toString());

        // onMove swaps the two rows rather than shifting the rows between them: dragging 4 onto 2
        // trades Morning Light and Cold Coast and leaves Lantern at 3.
        drag(queue, 4, 2);
        assertEquals(Arrays.asList("Alarm Tone", "Blue Hour", "Morning Light", "Lantern", "Cold Coast", "Paper Boats", "Paper Boats"),
                PlaybackService.trackListTitle);
        assertEquals(ADA_FIRST_STEPS[0], PlaybackService.trackList.get(2));
        // The playing index follows its track from 4 to 2, so the move does not disturb playback.
        assertEquals(2, PlaybackService.songIndexSelected);
        assertPlaying(ADA_FIRST_STEPS[0]);
    }

    @Test
    public void swipeRemovesRowsButNeverThePlayingOne() throws Exception {
        start();
        playTracksFrom(3);
        RecyclerView queue = nowPlaying().listView;

        // Row 3 is the playing Lantern, so the swipe is refused with a toast and the queue keeps
        // six rows.
        swipe(queue, 3);
        assertEquals("Cannot delete currently played track !", toast());
        assertEquals(6, PlaybackService.trackList.size());

        // Removing a row after the playing one leaves the index at 3.
        swipe(queue, 5);
        assertEquals(Arrays.asList("Alarm Tone", "Blue Hour", "Cold Coast", "Lantern", "Morning Light"), PlaybackService.trackListTitle);
        assertEquals(3, PlaybackService.songIndexSelected);

        // Removing a row before the playing one shifts the index down from 3 to 2, and all four
        // lists lose the same entry; 2, 5, 4 and 1 are the media ids of Blue Hour, Cold Coast,
        // Lantern and Morning Light.
        swipe(queue, 0);
        assertEquals(Arrays.asList("Blue Hour", "Cold Coast", "Lantern", "Morning Light"), PlaybackService.trackListTitle);
        assertEquals(Arrays.asList(ADA_FIRST_STEPS[1], COLD_COAST, LANTERN, ADA_FIRST_STEPS[0]), PlaybackService.trackList);
        assertEquals(Arrays.asList("2", "5", "4", "1"), PlaybackService.trackListId);
        assertEquals(2, PlaybackService.songIndexSelected);
        assertEquals(Arrays.asList("Blue Hour", "Cold Coast", "Lantern", "Morning Light"), rows(queue, R.id.itemArrayAdapter1));

        // Next from the new index 2 reaches Morning Light at 3, which shows the index still
        // pointed at Lantern.
        press(R.id.btnNext);
        assertPlaying(ADA_FIRST_STEPS[0]);
    }

    @Test
    public void saveAsPlaylistStoresTheQueueInOrderAndShowsIt() {
        start();
        NowPlayingFragment nowPlaying = nowPlaying();
        // Before any queue exists, a header click answers with a toast.
        nowPlaying.header.performClick();
        run();
        assertEquals("Please Load Music First", toast());

        playTracksFrom(3);
        saveAs("Evening");
        assertEquals("Save Completed", toast());
        // Members come back in play_order as the queue's ids, from Alarm Tone (6) through Paper
        // Boats (3), so the playlist keeps queue order rather than id order.
        assertEquals(Arrays.asList("6", "2", "5", "4", "1", "3"), members("Evening"));
        PlaylistFragment playlists = showTab(2);
        assertEquals(Collections.singletonList("Evening"), AppHarness.rows(playlists.listView));
    }

    @Test
    public void saveRejectsBadNamesAndReplacesAPlaylistOfTheSameName() {
        start();
        ListView albums = ((AlbumFragment) showTab(0)).listView;
        // Album row 2 opens Northbound and its row 0 plays Lantern, so the queue holds
        // Northbound's tracks.
        click(albums, 2);
        click(albums, 0);
        // An empty name and names with a space at either end are each refused with their own
        // toast, and no playlist row is written.
        saveAs("");
        assertEquals("Please input playlist name before saving playlist !", toast());
        saveAs(" Evening");
        assertEquals("You cannot use space as first character for playlist name !", toast());
        saveAs("Evening ");
        assertEquals("You cannot use space as last character for playlist name !", toast());
        assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));

        saveAs("Evening");
        showTab(0);
        // Back on the album list, row 0 opens First Steps and its row 1 plays Blue Hour, which
        // gives a queue of ids 1 and 2; saving it as Evening again leaves a single playlist
        // holding only the new members.
        click(albums, 0);
        click(albums, 1);
        saveAs("Evening");
        assertEquals(1, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
        assertEquals(Arrays.asList("1", "2"), members("Evening"));
    }

    private NowPlayingFragment nowPlaying() {
        NowPlayingFragment fragment = showTab(4);
        play(1000);
        return fragment;
    }

    /** Opens the dialog from the Now Playing header and saves under the given name. */
    private void saveAs(String name) {
        nowPlaying().header.performClick();
        run();
        // The dialog is taken as the latest one shown, so each save must first open its own dialog
        // from the header.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistname)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    private static List<String> members(String playlist) {
        List<String> ids = new ArrayList<>();
        // The playlist must exist, because moveToFirst on an empty cursor leaves no row for
        // getLong; column 0 of the unprojected row is read as the playlist's _id.
        try (Cursor cursor = resolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{playlist}, null)) {
            cursor.moveToFirst();
            // Members are read in play_order, so the list matches the order in which they were
            // saved.
            try (Cursor members = resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(0)),
                    new String[]{"audio_id"}, null, null, "play_order")) {
                while (members.moveToNext()) {
                    ids.add(members.getString(0));
                }
            }
        }
        return ids;
    }

    private static int count(android.net.Uri uri) {
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void layout(RecyclerView queue) {
        // Measuring, laying out at 320 by 1000 pixels and running pending work gives the rows in
        // view their holders; findViewHolderForAdapterPosition returns null for any row that is
        // not bound.
        queue.measure(0, 0);
        queue.layout(0, 0, 320, 1000);
        run();
    }

    private List<String> rows(RecyclerView queue, int textId) {
        layout(queue);
        List<String> rows = new ArrayList<>();
        // Every row in adapter order must be bound after layout, otherwise the null holder makes
        // this call fail.
        for (int i = 0; i < queue.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) queue.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView queue) throws Exception {
        // ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so it is
        // searched for among the decorations and its private mCallback field is read by
        // reflection, which depends on that field name in the support library.
        for (int i = 0; i < queue.getItemDecorationCount(); i++) {
            if (queue.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(queue.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper on the queue");
    }

    /** What ItemTouchHelper calls when the user drags a row over another and lets go. */
    private void drag(RecyclerView queue, int from, int to) throws Exception {
        layout(queue);
        ItemTouchHelper.Callback callback = touchCallback(queue);
        RecyclerView.ViewHolder dragged = queue.findViewHolderForAdapterPosition(from);
        // The layout between onMove and clearView rebinds the holders after the move; clearView is
        // the call ItemTouchHelper makes when the row is dropped, so the app's end-of-drag
        // handling runs last.
        callback.onMove(queue, dragged, queue.findViewHolderForAdapterPosition(to));
        layout(queue);
        callback.clearView(queue, dragged);
        run();
    }

    /** What ItemTouchHelper calls when the user swipes a row away to the left. */
    private void swipe(RecyclerView queue, int position) throws Exception {
        layout(queue);
        // LEFT is passed as the swipe direction, as a swipe to the left would report.
        touchCallback(queue).onSwiped(queue.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        run();
    }
}
