package com.lantanor.truesymphonymusicplayer;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LibraryTabsTest extends AppHarness {

    @Test
    public void albumsTabListsAlbumsOpensOneAndPlaysFromTheTappedTrack() {
        start();
        AlbumFragment albums = showTab(0);
        ListView list = albums.listView;
        assertEquals(Arrays.asList("First Steps", "Harbour", "Northbound"), rows(list));

        click(list, 2);
        assertEquals("Northbound", albums.header.getText().toString());
        assertEquals(Arrays.asList("Lantern", "Cold Coast"), rows(list));

        click(list, 1);
        assertEquals(Arrays.asList(LANTERN, COLD_COAST), PlaybackService.trackList);
        assertEquals(1, PlaybackService.songIndexSelected);
        assertPlaying(COLD_COAST);
        assertEquals("Cold Coast", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        showTab(1);
        showTab(0);
        assertEquals("Albums List", albums.header.getText().toString());
        assertEquals(Arrays.asList("First Steps", "Harbour", "Northbound"), rows(list));
    }
}
