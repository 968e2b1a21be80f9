/*
 * Stand-in for the picture embedded in an audio file, which Robolectric's MediaMetadataRetriever
 * shadow does not have: getEmbeddedPicture() returns the bytes of stubs/<title>.png for the data
 * source last set, by the title tag that StubDevice gives it from stubs/media.tsv, and null for a
 * track with no such file. Registered in src/test/resources/robolectric.properties.
 */
package com.lantanor.truesymphonymusicplayer.stubs;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaMetadataRetriever.class)
public class StubMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    protected byte[] getEmbeddedPicture() throws IOException {
        String title = extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        try (InputStream picture = title == null ? null : StubMetadataRetriever.class.getResourceAsStream("/" + title + ".png")) {
            return picture == null ? null : picture.readAllBytes();
        }
    }
}
