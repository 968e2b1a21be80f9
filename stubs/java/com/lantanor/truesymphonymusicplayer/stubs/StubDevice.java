/*
 * Stand-in for the parts of a phone that Robolectric leaves out: it registers MediaStoreProvider as
 * the media store, tells Robolectric's MediaPlayer and MediaMetadataRetriever shadows each audio
 * file's duration, title, artist and album from that store (the audio device), decodes pictures as
 * the device does (bytes that hold no picture decode to null), runs AsyncTasks in place, and delivers the intents that the app starts PlaybackService with to one live service, as
 * the system would.
 */
package com.lantanor.truesymphonymusicplayer.stubs;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;

import com.lantanor.truesymphonymusicplayer.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public class StubDevice {
    private static MediaStoreProvider store;
    private static ServiceController<PlaybackService> service;
    private static int startId;

    public static void install() {
        if (store != null) {
            store.shutdown();
        }
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        service = null;
        Application app = RuntimeEnvironment.getApplication();
        String[] columns = {"_data", "duration", "title", "artist", "album"};
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, cursor.getString(2));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, cursor.getString(3));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, cursor.getString(4));
            }
        }
    }

    /**
     * Runs the main looper and hands every started PlaybackService intent to the one service,
     * creating it on the first and destroying it once it stops itself. Returns the live service,
     * or null when there is none.
     */
    public static PlaybackService run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (service == null) {
                service = Robolectric.buildService(PlaybackService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service == null ? null : service.get();
    }
}
