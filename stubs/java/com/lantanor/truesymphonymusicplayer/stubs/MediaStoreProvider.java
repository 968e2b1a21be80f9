/*
 * Stand-in for the system media store, which Robolectric does not have: a ContentProvider for the
 * authority "media" backed by an in-memory SQLite database, filled from stubs/media.tsv (an empty
 * field is a tag the file lacks, stored as NULL). It serves only what the app calls: audio rows,
 * playlists and playlist members. Like the platform, it puts the caller's selection inside
 * WHERE ( ... ), so the app's ") GROUP BY (" and ") AND (" selections work as written.
 */
package com.lantanor.truesymphonymusicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int PLAYLISTS = 2;
    private static final int MEMBERS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, track INTEGER, _data TEXT, is_music INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                + " m.play_order AS play_order, a.title AS title, a.artist AS artist, a.album AS album, a._data AS _data"
                + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MediaStoreProvider.class.getResourceAsStream("/media.tsv"), StandardCharsets.UTF_8))) {
            String[] columns = reader.readLine().split("\t");
            String[] marks = new String[columns.length];
            Arrays.fill(marks, "?");
            String insert = "INSERT INTO audio (" + TextUtils.join(", ", columns) + ") VALUES (" + TextUtils.join(", ", marks) + ")";
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] values = line.split("\t", -1);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].isEmpty() ? null : values[i];
                }
                db.execSQL(insert, values);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = selection == null ? null : "(" + selection + ")";
        String[] args = selectionArgs;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                table = "audio";
                break;
            case PLAYLISTS:
                table = "audio_playlists";
                break;
            case MEMBERS:
                table = "members";
                where = "playlist_id = ?" + (where == null ? "" : " AND " + where);
                args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
                args[0] = uri.getPathSegments().get(3);
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table
                + (where == null ? "" : " WHERE " + where)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, db.insert("audio_playlists", null, values));
            case MEMBERS:
                values.put("playlist_id", uri.getPathSegments().get(3));
                return ContentUris.withAppendedId(uri, db.insert("audio_playlists_map", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return db.delete("audio_playlists", selection, selectionArgs);
            case MEMBERS:
                // Deletes every member of the playlist and ignores the selection and its
                // arguments, whereas the platform media store applies them.
                return db.delete("audio_playlists_map", "playlist_id = ?", new String[]{uri.getPathSegments().get(3)});
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, whereas the platform media store accepts updates to audio and playlist
        // rows.
        throw new UnsupportedOperationException("The app never updates the media store");
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any URI, whereas the platform media store returns one for the
        // URIs it serves.
        return null;
    }
}
