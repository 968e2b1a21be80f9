/*
 * Shows the device's MediaStore playlists in one ListView and switches it between a playlist list
 * and a track list by swapping its adapter and both click listeners. Tapping a playlist loads its
 * tracks into parallel lists, where index i of each list describes the same track. Tapping a
 * track, or using a long-press menu, copies those lists into PlaybackService's static queue lists
 * and may start the service. Local broadcasts on "tab-action" rebuild the playlist list, and
 * currentState decides whether a rebuild is still needed.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private static final int MY_PERMISSION_REQUEST = 1;
    TextView header;
    ListView listView;
    /**
     * Playlist mode uses arrayListView for the shown names, with arrayListPlaylistId and
     * arrayListLoc filled at the same indexes. In track mode arrayListView is refilled with track
     * titles, so its meaning depends on which view is currently shown.
     */
    ArrayList<String> arrayListView, arrayListLoc, arrayListArtist, arrayListArtistId, arrayListAlbum,
            arrayListAlbumId, arrayListTrackId, arrayListPlaylistId;
    /**
     * The finalList lists are parallel per playlist entry (title, artist, file path, audio id).
     * The Temp variants are filled only when a whole playlist is appended to a queue that already
     * has data, so the non-Temp lists keep their contents.
     */
    ArrayList<String> finalListTitle, finalListArtistTemp, finalListArtist, finalListloc, finalListTrackIdTemp,
            finalListTitleTemp, finalListTrackId, finalListlocTemp;
    String playlistIdOnSelect;
    Intent intent;
    /**
     * The application context is taken from MainActivity when the fragment is constructed and is
     * used only to obtain the ContentResolver.
     */
    Context applicationContext = MainActivity.getContextOfApplication();
    private static String TAG = "PlaylistFragment";
    /**
     * A value of 0 means the playlist list must be built on the next doPlaylistView call, and 1
     * means it is already shown. It drops back to 0 when a playlist's tracks are opened and when
     * the view is destroyed.
     */
    int currentState = 0;

    public PlaylistFragment() {
    }

    /**
     * Reads the "tabmsg" extra and ignores intents that do not carry it. Only "refreshtab_3"
     * passes through the currentState gate.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("tabmsg");
            if (message != null) {
                switch (message) {
                    case "refreshtab_3":
                        // This rebuilds only when currentState is 0, for example after a playlist
                        // was opened, which takes the user back to the playlist list. A second
                        // refresh while the list is already shown does nothing.
                        doPlaylistView();
                        try {
                            header.setText("Available Playlists");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "update_playlist":
                        // Unlike the refresh case, this always queries the playlists again and
                        // resets the adapter, whatever currentState holds.
                        doPlaylistViewUpdate();
                        try {
                            header.setText("Available Playlists");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.playlist_fragment, container, false);
        // The receiver is registered once per created view and unregistered in onDestroyView, so
        // it can only call into a view that exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("tab-action"));
        header = root.findViewById(R.id.txtFileList);
        // Every list must exist before doPlaylistView runs, because the query methods start by
        // clearing them.
        arrayListView = new ArrayList<>();
        arrayListLoc = new ArrayList<>();
        arrayListArtist = new ArrayList<>();
        arrayListArtistId = new ArrayList<>();
        arrayListAlbum = new ArrayList<>();
        arrayListAlbumId = new ArrayList<>();
        arrayListPlaylistId = new ArrayList<>();


        arrayListTrackId = new ArrayList<>();
        finalListTitle = new ArrayList<>();
        finalListloc = new ArrayList<>();
        finalListArtist = new ArrayList<>();
        finalListTrackId = new ArrayList<>();
        finalListTitleTemp = new ArrayList<>();
        finalListlocTemp = new ArrayList<>();
        finalListTrackIdTemp = new ArrayList<>();
        finalListArtistTemp = new ArrayList<>();


        listView = root.findViewById(R.id.listView);


        // On a new view currentState is 0, so this builds the playlist list and sets the state to
        // 1.
        doPlaylistView();
        return root;
    }

    /**
     * Clears the track lists and arrayListView, then refills them from the playlist's members in
     * play order. Because arrayListView receives titles, the playlist names it held are replaced.
     * For a playlist of three songs, each list ends with three entries, and index 1 is the second
     * song to play.
     */
    public void getTrackFromPlaylist(int playlistId) {
        finalListArtist.clear();
        finalListTrackId.clear();
        arrayListView.clear();
        finalListloc.clear();
        finalListTitle.clear();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // The "DISTINCT " prefix is attached to the first column, so it applies to the whole row.
        // Each row also carries its own play order, so distinct playlist entries are not merged.
        String[] projection = {
                "DISTINCT " + MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA};

        Cursor cursor = null;

        try {
            String orderBy = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            cursor = contentResolver.query(playlistUri, projection, null, null, orderBy);
            // An empty playlist, or a null cursor, leaves every list empty after the clears above,
            // so the view shows no rows.
            if (cursor != null && cursor.moveToFirst()) {
                int ARTIST = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                int TITLE = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int DATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int id = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

                // All four values are read before any list is added to, so a failure on a row
                // stops the loop without leaving the parallel lists at different lengths.
                do {
                    String artistName = cursor.getString(ARTIST);
                    String titleName = cursor.getString(TITLE);
                    String location = cursor.getString(DATA);
                    String trackId = cursor.getString(id);

                    arrayListView.add(titleName);
                    finalListTrackId.add(trackId);
                    finalListArtist.add(artistName);
                    finalListTitle.add(titleName);
                    finalListloc.add(location);
                } while (cursor.moveToNext());

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed on both the normal path and the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Rebuilds the playlist names, ids and data paths in parallel, sorted by name without regard
     * to case. For example, "rock" and "Ambient" come out as Ambient, then rock.
     */
    public void getPlaylist() {
        arrayListView.clear();
        arrayListPlaylistId.clear();
        arrayListLoc.clear();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            String sortOrder = MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC";
            // A null projection returns every column, so the indexes below are looked up by name.
            cursor = contentResolver.query(musicUri, null, null, null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                int Name = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                int id = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                int DATA = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA);

                do {
                    String location = cursor.getString(DATA);
                    String titleName = cursor.getString(Name);

                    String playlistId = cursor.getString(id);

                    arrayListView.add(titleName);
                    arrayListPlaylistId.add(playlistId);
                    arrayListLoc.add(location);
                } while (cursor.moveToNext());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Same query as getTrackFromPlaylist but leaves arrayListView alone, so the playlist names on
     * screen and their positions stay valid while the tracks are loaded for the queue.
     */
    public void getTrackFromPlaylistOnLongClick(int playlistId) {
        finalListArtist.clear();
        finalListTrackId.clear();
        finalListloc.clear();
        finalListTitle.clear();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String[] projection = {
                "DISTINCT " + MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            String orderBy = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            cursor = contentResolver.query(playlistUri, projection, null, null, orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                int ARTIST = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                int TITLE = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int DATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int id = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

                do {
                    String thisartistName = cursor.getString(ARTIST);
                    String thistitleName = cursor.getString(TITLE);
                    String thislocation = cursor.getString(DATA);
                    String thistrackId = cursor.getString(id);
                    finalListTrackId.add(thistrackId);
                    finalListArtist.add(thisartistName);
                    finalListTitle.add(thistitleName);
                    finalListloc.add(thislocation);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Fills only the Temp lists, so the entries in the non-Temp finalList lists stay as they were
     * while a playlist is appended to the queue.
     */
    public void getTrackFromPlaylistOnLongClickTrue(int playlistId) {
        finalListArtistTemp.clear();
        finalListTrackIdTemp.clear();
        finalListlocTemp.clear();
        finalListTitleTemp.clear();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        String[] projection = {
                "DISTINCT " + MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            String orderBy = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            cursor = contentResolver.query(playlistUri, projection, null, null, orderBy);
            if (cursor != null && cursor.moveToFirst()) {
                int ARTIST = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                int TITLE = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int DATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int id = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

                do {
                    String thisartistName = cursor.getString(ARTIST);
                    String thistitleName = cursor.getString(TITLE);
                    String thislocation = cursor.getString(DATA);
                    String thistrackId = cursor.getString(id);
                    finalListTrackIdTemp.add(thistrackId);
                    finalListArtistTemp.add(thisartistName);
                    finalListTitleTemp.add(thistitleName);
                    finalListlocTemp.add(thislocation);
                } while (cursor.moveToNext());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * The id is passed as a selection argument for the "_ID=?" clause, so only that playlist row
     * matches. Rebuilding afterwards removes its row and realigns positions with
     * arrayListPlaylistId.
     */
    public void deletePlaylist(String playlistId) {
        ContentResolver contentResolver = applicationContext.getContentResolver();
        String where = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereVal = {playlistId};
        contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
        Toast.makeText(getActivity(), "Playlist deleted", Toast.LENGTH_SHORT).show();
        doPlaylistViewUpdate();
    }

    /**
     * Builds the playlist list at most once until currentState is reset, so repeated refresh
     * broadcasts do not re-query.
     */
    public void doPlaylistView() {
        if (currentState == 0) {
            doPlaylistViewUpdate();
            currentState++;
        }

    }

    /**
     * Queries the playlists, then installs a fresh adapter and both listeners. List positions map
     * straight to arrayListPlaylistId because both lists are filled in the same loop.
     */
    public void doPlaylistViewUpdate() {
        getPlaylist();
        CustomArrayAdapter customAdapter = new CustomArrayAdapter(getActivity(), arrayListView);
        listView.setAdapter(customAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, final int currentPosition, long arg3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                CharSequence items[] = new CharSequence[]{"+ Add to Now Playing", "Delete Playlist"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Adding to Now Playing is allowed only when shuffle mode is 0.
                                // Otherwise the user gets a toast and the queue is left unchanged.
                                if (MainActivity.shuffleMode == 0) {
                                    playlistIdOnSelect = null;
                                    playlistIdOnSelect = arrayListPlaylistId.get(currentPosition);
                                    //add Playlist to the now playing queue
                                    if (PlaybackService.isData) {
                                        getTrackFromPlaylistOnLongClickTrue(Integer.valueOf(playlistIdOnSelect));
                                        PlaybackService.trackList.addAll(finalListlocTemp);
                                        PlaybackService.trackListId.addAll(finalListTrackIdTemp);
                                        PlaybackService.trackListTitle.addAll(finalListTitleTemp);
                                        PlaybackService.trackListArtist.addAll(finalListArtistTemp);

                                    } else {
                                        // With no queue data yet, the queue is replaced by this
                                        // playlist and playback is started.
                                        getTrackFromPlaylistOnLongClick(Integer.valueOf(playlistIdOnSelect));
                                        PlaybackService.trackList.clear();
                                        PlaybackService.trackListTitle.clear();
                                        PlaybackService.trackListArtist.clear();
                                        PlaybackService.trackListId.clear();

                                        PlaybackService.trackList.addAll(finalListloc);
                                        PlaybackService.trackListTitle.addAll(finalListTitle);
                                        PlaybackService.trackListArtist.addAll(finalListArtist);
                                        PlaybackService.trackListId.addAll(finalListTrackId);
                                        // Index 0 makes playback start from the playlist's first
                                        // entry in play order.
                                        PlaybackService.songIndexSelected = 0;

                                        intent = new Intent(getActivity(), PlaybackService.class);
                                        intent.putExtra("Button", "listclick");
                                        // From API 26 (Android O) the service is started as a
                                        // foreground service; older versions use startService.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            getActivity().startForegroundService(intent);
                                        } else {
                                            getActivity().startService(intent);
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Turn off shuffle mode first !", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                // The position is mapped to the playlist id the same way as for
                                // adding. This is the last case, so there is nothing to fall
                                // through to.
                                playlistIdOnSelect = null;
                                playlistIdOnSelect = arrayListPlaylistId.get(currentPosition);
                                deletePlaylist(playlistIdOnSelect);
                        }
                    }
                });
                builder.create().show();
                return true;
            }

        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

                // The name must be read here, before doGetTrackFromPlaylistIdView runs, because
                // that call overwrites arrayListView with the playlist's track titles.
                header.setText("");
                header.setText(arrayListView.get(position));
                playlistIdOnSelect = arrayListPlaylistId.get(position);
                doGetTrackFromPlaylistIdView(playlistIdOnSelect);

            }
        });
    }

    /**
     * Switches the shared ListView to the tracks of one playlist and replaces both listeners.
     * Setting currentState to 0 lets the next "refreshtab_3" broadcast bring the playlist list
     * back.
     */
    public void doGetTrackFromPlaylistIdView(final String playlistId) {
        currentState = 0;
        getTrackFromPlaylist(Integer.valueOf(playlistId));
        CustomArrayAdapterWithSub customAdapter = new CustomArrayAdapterWithSub(getActivity(), arrayListView, finalListArtist);
        listView.setAdapter(customAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, final int currentPosition, long arg3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                CharSequence adds[] = new CharSequence[]{"+ Add to Now Playing"};
                builder.setItems(adds, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (MainActivity.shuffleMode == 0) {
                                    // With an existing queue, only the pressed track is appended,
                                    // taken from the same index in each of the four lists so the
                                    // queue stays aligned.
                                    if (PlaybackService.isData) {
                                        PlaybackService.trackList.add(finalListloc.get(currentPosition));
                                        PlaybackService.trackListId.add(finalListTrackId.get(currentPosition));
                                        PlaybackService.trackListTitle.add(finalListTitle.get(currentPosition));
                                        PlaybackService.trackListArtist.add(finalListArtist.get(currentPosition));
                                    } else {
                                        // With no queue data, the queue becomes just this one
                                        // track.
                                        PlaybackService.trackList.clear();
                                        PlaybackService.trackListId.clear();
                                        PlaybackService.trackListTitle.clear();
                                        PlaybackService.trackListArtist.clear();

                                        PlaybackService.trackList.add(finalListloc.get(currentPosition));
                                        PlaybackService.trackListId.add(finalListTrackId.get(currentPosition));
                                        PlaybackService.trackListTitle.add(finalListTitle.get(currentPosition));
                                        PlaybackService.trackListArtist.add(finalListArtist.get(currentPosition));
                                        // The queue holds a single track here, so index 0 is that
                                        // track.
                                        PlaybackService.songIndexSelected = 0;

                                        intent = new Intent(getActivity(), PlaybackService.class);
                                        intent.putExtra("Button", "listclick");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            getActivity().startForegroundService(intent);
                                        } else {
                                            getActivity().startService(intent);
                                        }

                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Turn off shuffle mode first !", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });
        // A tap replaces the whole queue with this playlist and starts at the tapped row. For
        // example, tapping the third row sets songIndexSelected to 2, and all the playlist's
        // tracks remain queued before and after it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int songIndexSelected, long arg3) {

                // Unlike the long-press menu, a tap checks neither shuffle mode nor existing queue
                // data.
                PlaybackService.trackList.clear();
                PlaybackService.trackListTitle.clear();
                PlaybackService.trackListArtist.clear();
                PlaybackService.trackListId.clear();

                PlaybackService.trackList.addAll(finalListloc);
                PlaybackService.trackListTitle.addAll(finalListTitle);
                PlaybackService.trackListArtist.addAll(finalListArtist);
                PlaybackService.trackListId.addAll(finalListTrackId);
                PlaybackService.songIndexSelected = songIndexSelected;

                intent = new Intent(getActivity(), PlaybackService.class);
                intent.putExtra("Button", "listclick");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(intent);
                } else {
                    getActivity().startService(intent);
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregistration pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Resetting to 0 means that when the fragment gets a new view, doPlaylistView fills the
        // new ListView instead of skipping it as already built.
        currentState = 0;
    }

}
