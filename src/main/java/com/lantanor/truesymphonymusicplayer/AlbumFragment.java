/*
 * Lists the device's music as albums read from MediaStore, then on a tap swaps the same ListView
 * to that album's songs, which a tap plays and a long-press adds to the play queue. The queue is
 * held in PlaybackService's static lists of paths, ids, titles and artists, which must stay
 * index-aligned. This fragment fills those lists, sets songIndexSelected and then starts
 * PlaybackService with a "listclick" extra. currentState records whether the album view is built:
 * doAllAlbumView builds it only at 0, while doTrackViewByAlbum and onDestroyView reset it to 0. A
 * local "tab-action" broadcast whose tabmsg is "refreshtab_1" brings the list back to the album
 * view.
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

import static com.lantanor.truesymphonymusicplayer.MainActivity.shuffleMode;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListArtist;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.isData;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.songIndexSelected;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackList;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListTitle;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListId;

/**
 * All lists are created in onCreateView, so the query methods and list handlers assume
 * onCreateView has already run. The broadcast receiver is registered there and removed in
 * onDestroyView.
 */
public class AlbumFragment extends Fragment {

    private static final int MY_PERMISSION_REQUEST = 1;
    /**
     * Read once when the fragment instance is created, from MainActivity's static getter. It is
     * used only for getContentResolver in the four query methods.
     */
    Context applicationContext = MainActivity.getContextOfApplication();

    ArrayList<String> arrayListArtist;
    ArrayList<String> arrayListArtistId;
    ArrayList<String> arrayListAlbum;
    /**
     * Album ids in the same order as the album names in arrayListView, so a row position in the
     * album view maps straight to its id.
     */
    ArrayList<String> arrayListAlbumId;
    ArrayList<String> arrayListTrackId;
    ArrayList<String> arrayListLoc;
    /**
     * Backing list of the ListView adapter. It holds album names in the album view and song titles
     * in the track view, and is cleared and refilled in place by getMusicByAlbum and
     * getTrackByAlbumSelected.
     */
    ArrayList<String> arrayListView;
    ListView listView;
    private static String TAG = "AlbumFragment";
    /**
     * The four finalList* lists hold the songs of one album, index-aligned: entry i of each
     * describes the same song. getTrackByAlbumSelected and getMusicByAlbumOnLongClick both refill
     * them, and the track view handlers copy from them into the queue.
     */
    ArrayList<String> finalListArtist;
    ArrayList<String> finalListTrackId;
    ArrayList<String> finalListTitle;
    ArrayList<String> finalListloc;


    /**
     * Same layout as the finalList* lists, but filled only by getMusicByAlbumOnLongClickTrue for
     * appending an album to the queue, so the finalList* contents stay as they were.
     */
    ArrayList<String> finalListArtistTemp;
    ArrayList<String> finalListTrackIdTemp;
    ArrayList<String> finalListTitleTemp;
    ArrayList<String> finalListlocTemp;
    Intent intent;

    /**
     * Overwritten with each row's path by the song queries, so after a query it holds the path of
     * the last row read.
     */
    String currentLocation;
    String currentHeader;
    String albumIdOnSelect;
    /**
     * 0 means the album view must be built. doAllAlbumView moves it to 1 after building, and
     * doTrackViewByAlbum and onDestroyView set it back to 0.
     */
    int currentState = 0;

    TextView header;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_fragment, container, false);
        // Registered once per created view and removed in onDestroyView, which keeps one
        // registration per view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("tab-action"));

        header = view.findViewById(R.id.txtFileList);
        // Every list is allocated before doAllAlbumView below, which queries into arrayListView
        // and arrayListAlbumId at once.
        arrayListView = new ArrayList<>();
        arrayListLoc = new ArrayList<>();
        arrayListArtist = new ArrayList<>();
        arrayListArtistId = new ArrayList<>();
        arrayListAlbum = new ArrayList<>();
        arrayListAlbumId = new ArrayList<>();
        arrayListTrackId = new ArrayList<>();

        finalListTitle = new ArrayList<>();
        finalListloc = new ArrayList<>();
        finalListArtist = new ArrayList<>();
        finalListTrackId = new ArrayList<>();

        finalListTitleTemp = new ArrayList<>();
        finalListlocTemp = new ArrayList<>();
        finalListTrackIdTemp = new ArrayList<>();
        finalListArtistTemp = new ArrayList<>();

        listView = view.findViewById(R.id.listView);
        // This builds the album view because currentState is 0 both on first creation and after
        // onDestroyView has reset it.
        doAllAlbumView();
        return view;
    }

    /**
     * Fills arrayListView with one album name per album and arrayListAlbumId with the matching
     * ids, index-aligned. Both lists are cleared first, so a rerun replaces rather than appends.
     * On a null cursor or an empty result, the lists stay empty.
     */
    public void getMusicByAlbum() {
        arrayListView.clear();
        arrayListAlbumId.clear();

        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // DISTINCT is prefixed to the first column name. Together with the GROUP BY on ALBUM_ID
        // below, each album yields a single row taken from one of its songs.
        String[] projection = {"DISTINCT " + MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.IS_MUSIC};
        // the closing/opening parentheses turn the selection into a GROUP BY clause
        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1 ) GROUP BY (" + MediaStore.Audio.AudioColumns.ALBUM_ID;
        // NOCASE makes the album order ignore letter case. For example, "abba", "Beatles" and
        // "Zappa" come out in that order, while a case-sensitive binary order would put "abba"
        // after "Zappa".
        String order = MediaStore.Audio.AudioColumns.ALBUM + " COLLATE NOCASE ASC";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(songUri, projection, where, null, order);

            // moveToFirst is false for an empty result, which skips the do-while so no row is read
            // from an empty cursor.
            if (cursor != null && cursor.moveToFirst()) {
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);

                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

                //add albums to list
                do {
                    String thisTitle = cursor.getString(titleColumn);
                    String thisArtist = cursor.getString(artistColumn);
                    String thisAlbumId = cursor.getString(albumIdColumn);
                    String thisAlbum = cursor.getString(albumColumn);

                    arrayListView.add(thisAlbum);
                    arrayListAlbumId.add(thisAlbumId);

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            // Any query or read failure is printed and swallowed, leaving the lists with whatever
            // rows were added before it.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Fills the finalList* lists with the songs of one album, for the album-view long-press path
     * that replaces the queue. The lists are cleared first, so an album with no matching songs
     * leaves them empty.
     */
    public void getMusicByAlbumOnLongClick(String albumIdToSelect) {
        finalListTrackId.clear();
        finalListArtist.clear();
        finalListloc.clear();
        finalListTitle.clear();

        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // _ID is selected as well, so DISTINCT over the whole row still leaves one row per song.
        String[] projection = {"DISTINCT " + MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.IS_MUSIC};
        // With the same parenthesis wrapping as the album query, this becomes "(IS_MUSIC=1 ) AND
        // (ALBUM_ID =?)". The album id is bound from whereArgs rather than pasted into the SQL.
        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1 ) AND (" + MediaStore.Audio.AudioColumns.ALBUM_ID + " =?";
        String[] whereArgs = {albumIdToSelect};

        // Songs come back ordered by their TRACK column, so the queue follows the album's track
        // numbering.
        String order = MediaStore.Audio.AudioColumns.TRACK + " COLLATE NOCASE ASC";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(songUri, projection, where, whereArgs, order);

            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

                //add songs to list
                do {
                    String thisId = cursor.getString(idColumn);
                    String thisTitle = cursor.getString(titleColumn);
                    String thisArtist = cursor.getString(artistColumn);
                    String thisartistId = cursor.getString(artistIdColumn);
                    String thisAlbum = cursor.getString(albumColumn);
                    currentLocation = cursor.getString(pathColumn);

                    // Adding to all four lists within one row keeps them index-aligned.
                    finalListTrackId.add(thisId);
                    finalListTitle.add(thisTitle);
                    finalListArtist.add(thisArtist);
                    finalListloc.add(currentLocation);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs the same query as getMusicByAlbumOnLongClick but fills the Temp lists. The album
     * long-press appends these to the existing queue, while the finalList* lists keep whatever the
     * last track view loaded.
     */
    public void getMusicByAlbumOnLongClickTrue(String albumIdToSelect) {
        finalListTrackIdTemp.clear();
        finalListArtistTemp.clear();
        finalListlocTemp.clear();
        finalListTitleTemp.clear();

        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {"DISTINCT " + MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.IS_MUSIC};
        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1 ) AND (" + MediaStore.Audio.AudioColumns.ALBUM_ID + " =?";
        String[] whereArgs = {albumIdToSelect};
        String order = MediaStore.Audio.AudioColumns.TRACK + " COLLATE NOCASE ASC";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(songUri, projection, where, whereArgs, order);

            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

                //add songs to list
                do {
                    String thisId = cursor.getString(idColumn);
                    String thisTitle = cursor.getString(titleColumn);
                    String thisArtist = cursor.getString(artistColumn);
                    String thisartistId = cursor.getString(artistIdColumn);
                    String thisAlbum = cursor.getString(albumColumn);
                    currentLocation = cursor.getString(pathColumn);

                    // Adding to all four Temp lists within one row keeps them index-aligned before
                    // they are appended to the queue.
                    finalListTrackIdTemp.add(thisId);
                    finalListTitleTemp.add(thisTitle);
                    finalListArtistTemp.add(thisArtist);
                    finalListlocTemp.add(currentLocation);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Loads the songs of albumId for the track view. arrayListView is refilled with their titles,
     * and the finalList* lists get the matching paths, ids, titles and artists in the same row
     * order. Because both come from the same cursor row, a list position is also an index into
     * finalList*, which the track view handlers depend on. arrayListAlbumId is not touched here.
     */
    public void getTrackByAlbumSelected(String albumId) {
        finalListTitle.clear();
        finalListArtist.clear();
        arrayListAlbum.clear();
        arrayListView.clear();
        finalListloc.clear();
        finalListTrackId.clear();

        ContentResolver contentResolver = applicationContext.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {"DISTINCT " + MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.IS_MUSIC};
        // Same parenthesis trick as the album query. Here it groups by _ID, so every song of the
        // album keeps its own row, also where track numbers are shared or missing.
        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1 ) AND " + MediaStore.Audio.AudioColumns.ALBUM_ID + " = ? GROUP BY (" + MediaStore.Audio.AudioColumns._ID;
        String[] whereArgs = {albumId};
        String order = MediaStore.Audio.AudioColumns.TRACK + " COLLATE NOCASE ASC";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(songUri, projection, where, whereArgs, order);

            if (cursor != null && cursor.moveToFirst()) {
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
                // This index points at the DATA column, the file path that goes into finalListloc.
                int trackColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);

                //add songs to list
                do {
                    String thisTitle = cursor.getString(titleColumn);
                    String thisArtist = cursor.getString(artistColumn);
                    String thisAlbum = cursor.getString(albumColumn);
                    String thisId = cursor.getString(idColumn);
                    currentLocation = cursor.getString(trackColumn);

                    finalListTitle.add(thisTitle);
                    arrayListView.add(thisTitle);
                    finalListArtist.add(thisArtist);
                    arrayListAlbum.add(thisAlbum);
                    finalListTrackId.add(thisId);
                    finalListloc.add(currentLocation);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Builds the album view only when currentState is 0, so a refresh broadcast while the albums
     * are already shown does nothing. Otherwise it queries the albums, sets a fresh adapter on
     * arrayListView and replaces both list listeners with album-level ones.
     */
    public void doAllAlbumView(){
        if (currentState == 0) {
            getMusicByAlbum();
            listView.setAdapter(new CustomArrayAdapter(getActivity(), arrayListView));
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int currentPosition, long id) {
                    // A long-press opens a one-item dialog whose only choice adds the whole
                    // pressed album to the play queue.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                    builder.setItems(new CharSequence[]
                                    {"+ Add to Now Playing"},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {
                                        case 0:
                                            // Queue changes are refused while shuffleMode is
                                            // nonzero, and the user gets a toast instead.
                                            if (shuffleMode == 0) {
                                                albumIdOnSelect = null;
                                                albumIdOnSelect = arrayListAlbumId.get(currentPosition);

                                                // With isData true, the album's songs are appended
                                                // to the existing queue and no service start is
                                                // sent. Otherwise the queue is replaced and played
                                                // from its first song.
                                                if (isData) {
                                                    getMusicByAlbumOnLongClickTrue(albumIdOnSelect);
                                                    // The four PlaybackService lists are parallel: index
                                                    // i in each must describe the same song.
                                                    trackList.addAll(finalListlocTemp);
                                                    trackListId.addAll(finalListTrackIdTemp);
                                                    trackListTitle.addAll(finalListTitleTemp);
                                                    trackListArtist.addAll(finalListArtistTemp);
                                                } else {
                                                    getMusicByAlbumOnLongClick(albumIdOnSelect);
                                                    // The four queue lists are cleared before addAll so
                                                    // the queue holds only this album. For example, an
                                                    // album of 8 songs gives a queue of 8 with
                                                    // songIndexSelected 0, its first track.
                                                    trackList.clear();
                                                    trackListTitle.clear();
                                                    trackListArtist.clear();
                                                    trackListId.clear();

                                                    trackList.addAll(finalListloc);
                                                    trackListTitle.addAll(finalListTitle);
                                                    trackListArtist.addAll(finalListArtist);
                                                    trackListId.addAll(finalListTrackId);
                                                    songIndexSelected = 0;
                                                    intent = new Intent(getActivity(), PlaybackService.class);
                                                    intent.putExtra("Button", "listclick");

                                                    // startForegroundService exists only from API 26
                                                    // (O), so earlier versions start the service with
                                                    // startService.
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
            //list view one click
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes arrayListAlbumId because getMusicByAlbum filled it in the
                    // same row order as the album names shown.
                    albumIdOnSelect = arrayListAlbumId.get(position);

                    currentHeader = "";
                    currentHeader = arrayListView.get(position);
                    // The header shows the album name while its songs are listed. The refresh
                    // broadcast sets it back to "Albums List".
                    header.setText(currentHeader);

                    doTrackViewByAlbum(albumIdOnSelect);
                }
            });
            // Marks the album view as built. Only doTrackViewByAlbum or onDestroyView bring it
            // back to 0.
            currentState++;
        }
    }

    /**
     * Switches the same ListView to the songs of one album. currentState goes back to 0 first, so
     * the next refresh broadcast rebuilds the album view. The adapter and both listeners are
     * replaced, so taps now act on songs instead of albums.
     */
    public void doTrackViewByAlbum(String albumIdSelected){
        currentState = 0;
        getTrackByAlbumSelected(albumIdSelected);

        listView.setAdapter(new CustomArrayAdapter(getActivity(), arrayListView));
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int currentPosition, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                builder.setItems(new CharSequence[]
                                {"+ Add to Now Playing"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                        if (shuffleMode == 0) {

                                            // Adds only the pressed song. With isData true it is
                                            // appended to the queue. Otherwise the queue becomes
                                            // just this song, and playback starts at index 0.
                                            if (isData){
                                                // currentPosition indexes finalList* because their
                                                // order matches the rows of arrayListView.
                                                trackList.add(finalListloc.get(currentPosition));
                                                trackListId.add(finalListTrackId.get(currentPosition));
                                                trackListTitle.add(finalListTitle.get(currentPosition));
                                                trackListArtist.add(finalListArtist.get(currentPosition));
                                            }
                                            else{
                                                trackList.clear();
                                                trackListId.clear();
                                                trackListTitle.clear();
                                                trackListArtist.clear();

                                                trackList.add(finalListloc.get(currentPosition));
                                                trackListId.add(finalListTrackId.get(currentPosition));
                                                trackListTitle.add(finalListTitle.get(currentPosition));
                                                trackListArtist.add(finalListArtist.get(currentPosition));

                                                songIndexSelected = 0;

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
        //list view one click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int songIndex, long id) {
                // A tap replaces the queue with the whole album and starts at the tapped song. For
                // example, in an album of 10 songs, tapping the fourth row (index 3) queues all 10
                // with songIndexSelected set to 3.
                trackList.clear();
                trackListTitle.clear();
                trackListArtist.clear();
                trackListId.clear();

                trackList.addAll(finalListloc);
                trackListTitle.addAll(finalListTitle);
                trackListArtist.addAll(finalListArtist);
                trackListId.addAll(finalListTrackId);

                songIndexSelected = songIndex;
                // The queue lists and songIndexSelected are all set before the service is started
                // with the "listclick" extra.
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
        // Unregistering here matches the registration in onCreateView, so a recreated view does
        // not add a second receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                broadcastReceiver);
        // Resetting currentState lets the next onCreateView build the album view again; left at 1,
        // the new ListView would get no adapter.
        currentState = 0;
    }

    /**
     * Listens for local "tab-action" broadcasts. Only a tabmsg of "refreshtab_1" acts, and a
     * missing or different tabmsg is ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("tabmsg");
            boolean isFound;
            if(msg!=null){
                switch(msg){
                    case"refreshtab_1":
                        isFound = true;
                        break;
                    default:isFound = false;
                }
                if(isFound) {
                    // Rebuilds the album list only when currentState is 0, that is, after a track
                    // view was shown or the view was recreated. The header is reset either way.
                    doAllAlbumView();
                    try {
                        header.setText("Albums List");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }
    };

}
