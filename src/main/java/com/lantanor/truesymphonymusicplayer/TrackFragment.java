/*
 * Shows every audio row from the device's external media store as a title-sorted list, and hands
 * the tapped track, or the whole list, to PlaybackService for playback. onCreateView builds empty
 * lists and calls doAllTrackView, which fills parallel lists through getAllTrack and attaches the
 * tap and long-press handlers to the ListView. A tab-action local broadcast whose tabmsg is
 * refreshtab_2 calls doAllTrackView again. currentState lets doAllTrackView do its work at most
 * once per view; onDestroyView resets it and unregisters the receiver that onCreateView
 * registered.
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

public class TrackFragment extends Fragment {
    private static String TAG = "TrackFragment";
    ListView listView;
    ArrayList<String> arrayListLoc;
    ArrayList<String> arrayListView;
    ArrayList<String> arrayListTrackId;
    ArrayList<String> arrayListAlbum;
    ArrayList<String> arrayListAlbumId;
    ArrayList<String> arrayListArtist;
    ArrayList<String> arrayListArtistId;
    /**
     * The four final lists are parallel: one index in each names the same media row, and that
     * index equals the ListView position, which both click handlers rely on.
     */
    ArrayList<String> finalListTitle;
    ArrayList<String> finalListloc;
    ArrayList<String> finalListArtist;
    ArrayList<String> finalListTrackId;
    /**
     * 0 means the list has not been loaded for the current view; doAllTrackView raises it to 1
     * after loading, and onDestroyView sets it back to 0.
     */
    int currentState = 0;
    /**
     * Holds the file path of the row getAllTrack read most recently, so after a full load it is
     * the path of the last row.
     */
    String currentLocation;
    TextView header;
    Intent intent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View mView = inflater.inflate(R.layout.track_fragment, container, false);
        // Paired with the unregister call in onDestroyView, so each created view adds one
        // registration and removes it again.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("tab-action"));
        header = mView.findViewById(R.id.txtFileList);
        arrayListView = new ArrayList<>();
        arrayListTrackId = new ArrayList<>();
        arrayListLoc = new ArrayList<>();
        arrayListArtist = new ArrayList<>();
        arrayListArtistId = new ArrayList<>();
        arrayListAlbum = new ArrayList<>();
        arrayListAlbumId = new ArrayList<>();
        finalListTitle = new ArrayList<>();
        finalListloc = new ArrayList<>();
        finalListArtist = new ArrayList<>();
        finalListTrackId = new ArrayList<>();
        listView = mView.findViewById(R.id.listView);

        doAllTrackView();

        return mView;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String msg = intent.getStringExtra("tabmsg");
            // A missing extra returns early, because a switch on a null String would throw
            // NullPointerException.
            if (msg == null) {
                return;
            }
            switch (msg){
                // Other messages are ignored. onCreateView has already raised currentState, so the
                // doAllTrackView call here returns without reloading until onDestroyView resets
                // it, and only the header text changes.
                case "refreshtab_2":
                    doAllTrackView();
                    try{
                        header.setText("Tracks List");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Evaluated when the fragment object is constructed, so MainActivity must already supply its
     * application context by then; getAllTrack takes the ContentResolver from it.
     */
    Context applicationContext = MainActivity.getContextOfApplication();
    /**
     * Clears the result lists and refills them from one MediaStore query, adding one entry per
     * cursor row in cursor order, so the title, artist, id and path lists stay the same length. An
     * exception is printed and leaves whatever rows were read before it, and the cursor is closed
     * in every case.
     */
    public void getAllTrack()
    {
        finalListArtist.clear();
        finalListTrackId.clear();
        arrayListAlbum.clear();
        arrayListView.clear();
        finalListloc.clear();
        finalListTitle.clear();
        ContentResolver musicResolver = applicationContext.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String []musicCol = {"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.IS_MUSIC};
        Cursor musicCursor = null;
        try{
            // With no selection every audio row is returned, including rows whose IS_MUSIC value
            // is 0; rows are ordered by title ignoring case, so "apple" comes before "Banana".
            musicCursor = musicResolver.query(musicUri, musicCol, null, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
            // A null cursor or an empty result skips the loop and leaves the lists empty.
            if(musicCursor != null && musicCursor.moveToFirst())
            {
                int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int trackColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                do {
                    String thisTitle = musicCursor.getString(titleColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String thisTrackId = musicCursor.getString(trackColumn);
                    currentLocation = musicCursor.getString(dataColumn);
                    // The same title goes into both lists: the adapter displays arrayListView,
                    // while the click handlers read finalListTitle.
                    arrayListView.add(thisTitle);
                    finalListTitle.add(thisTitle);
                    finalListArtist.add(thisArtist);
                    finalListTrackId.add(thisTrackId);
                    finalListloc.add(currentLocation);
                }
                while (musicCursor.moveToNext());
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
    }

    /**
     * Loads the tracks and installs the adapter and both listeners only when currentState is 0,
     * then raises it, so further calls for the same view do nothing.
     */
    public void doAllTrackView(){
        if(currentState == 0) {
            getAllTrack();

            listView.setAdapter(new CustomArrayAdapterWithSub(getActivity(), arrayListView, finalListArtist));
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int currentPosition, long id) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                    builder.setItems(new CharSequence[]
                            {"+ Add to Now Playing"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0)
                            {
                                // Changes to the queue are refused while shuffle mode is nonzero,
                                // with only a toast shown.
                                if(MainActivity.shuffleMode == 0) {
                                    // When the service already holds queue data, the track is
                                    // appended at the end and playback is not restarted; otherwise
                                    // the queue is replaced by this single track at index 0 and
                                    // the service is started with "listclick".
                                    if(PlaybackService.isData == true) {
                                        PlaybackService.trackList.add(finalListloc.get(currentPosition));
                                        PlaybackService.trackListId.add(finalListTrackId.get(currentPosition));
                                        PlaybackService.trackListTitle.add(finalListTitle.get(currentPosition));
                                        PlaybackService.trackListArtist.add(finalListArtist.get(currentPosition));
                                    }else if(PlaybackService.isData == false){
                                        PlaybackService.trackList.clear();
                                        PlaybackService.trackListId.clear();
                                        PlaybackService.trackListTitle.clear();
                                        PlaybackService.trackListArtist.clear();
                                        PlaybackService.trackList.add(finalListloc.get(currentPosition));
                                        PlaybackService.trackListId.add(finalListTrackId.get(currentPosition));
                                        PlaybackService.trackListTitle.add(finalListTitle.get(currentPosition));
                                        PlaybackService.trackListArtist.add(finalListArtist.get(currentPosition));
                                        PlaybackService.songIndexSelected = 0;
                                        intent = new Intent(getActivity(), PlaybackService.class);
                                        intent.putExtra("Button", "listclick");
                                        // From API 26 the service is started through
                                        // startForegroundService; older versions use startService.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            getActivity().startForegroundService(intent);
                                        } else {
                                            getActivity().startService(intent);
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Turn off shuffle mode first !", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int songIndexSelected, long id) {
                    // A tap replaces the whole queue with the full list and starts at the tapped
                    // position; tapping the third row, for example, sets songIndexSelected to 2.
                    PlaybackService.trackList.clear();
                    PlaybackService.trackListTitle.clear();
                    PlaybackService.trackListArtist.clear();
                    PlaybackService.trackListId.clear();
                    PlaybackService.trackList.addAll(finalListloc);
                    PlaybackService.trackListTitle.addAll(finalListTitle);
                    PlaybackService.trackListArtist.addAll(finalListArtist);
                    PlaybackService.trackListId.addAll(finalListTrackId);
                    // The position indexes the copied lists directly, which holds because they
                    // were filled in the same order as the adapter's rows.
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
            // Raised only after the adapter and both listeners are in place.
            currentState++;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onCreateView and resets currentState, so the next
        // onCreateView loads the list into its new ListView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        currentState = 0;
    }

    private static final int MY_PERMISSION_REQUEST = 1;
}
