/*
 * Searches the device's music library for text the user enters and lets them play or queue the
 * hits. Pressing the keyboard's search action stores the text in tempInputSearch and calls
 * doAllTrackView, which reruns getAllTrack only when the text differs from tempLast. getAllTrack
 * fills four lists (title, artist, track id, file path) that share indexes, and the list view
 * shows titles with artists beneath. A tap copies all four lists into PlaybackService's static
 * now-playing lists and starts the service at the tapped index, while a long press can add a
 * single track. A "tab-action" broadcast carrying refreshtab_4 reruns the view, and onDestroyView
 * unregisters the receiver and resets tempLast.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private static String TAG="SearchFragment";

    ListView listView;
    TextView header;
    EditText editTextSearch;
    Intent intent;

    //arraylist for listview-display and data for listview onclick
    ArrayList<String> arrayListView;
    ArrayList<String> arrayListTrackId;
    ArrayList<String> arrayListLoc;
    ArrayList<String> arrayListArtist;
    ArrayList<String> arrayListArtistId;
    ArrayList<String> arrayListAlbum;
    ArrayList<String> arrayListAlbumId;

    /**
     * Result lists that share indexes: entry i of each describes the same row of the last query,
     * so the click handlers use one position to read all four. They are cleared and refilled in
     * place, so the adapter and listeners keep pointing at the same objects.
     */
    ArrayList<String> finalListTitle;
    ArrayList<String> finalListloc;
    ArrayList<String> finalListArtist;
    ArrayList<String> finalListTrackId;

    private static final int MY_PERMISSION_REQUEST = 1; //constant for permission request

    /**
     * Read once when the fragment object is built, so MainActivity must have set its application
     * context before any SearchFragment is created; getAllTrack queries through it.
     */
    Context applicationContext= MainActivity.getContextOfApplication();

    /**
     * Holds the path of the last row read by getAllTrack and keeps it between searches.
     */
    String currentLocation="";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.search_fragment,container,false);

        // Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,new IntentFilter("tab-action"));

        editTextSearch=view.findViewById(R.id.edSearch);

        header=view.findViewById(R.id.txtFileList);
        //arraylist setup
        arrayListView = new ArrayList<>();
        arrayListTrackId=new ArrayList<>();
        arrayListLoc=new ArrayList<>();

        arrayListArtist=new ArrayList<>();
        arrayListArtistId=new ArrayList<>();

        arrayListAlbum=new ArrayList<>();
        arrayListAlbumId=new ArrayList<>();



        finalListTitle=new ArrayList<>();
        finalListloc=new ArrayList<>();
        finalListArtist=new ArrayList<>();
        finalListTrackId=new ArrayList<>();

        //listview to display track list
        listView = view.findViewById(R.id.listView);

        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query; for other actions the method
                // returns false so the EditText handles them as usual.
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    tempInputSearch=editTextSearch.getText().toString();
                    doAllTrackView();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    //get all tracks matching the search input
    public void getAllTrack(String inputNeedle){
        //reset array
        finalListArtist.clear();
        // The lists are emptied first so each query rebuilds them from scratch. If a read throws,
        // the stack trace is printed and the rows already read stay in the lists; all four adds
        // come after the reads, so the lists keep the same length.
        finalListTrackId.clear();
        arrayListAlbum.clear();
        arrayListView.clear();

        finalListloc.clear();
        finalListTitle.clear();

        //query equivalent with readExternalStorage permission
        ContentResolver contentResolver=applicationContext.getContentResolver();
        //point to external storage
        Uri songUri= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        //music whose artist, title or album contains the search input
        String selection="is_music=1 ) AND (artist LIKE ? OR title LIKE ? OR album LIKE ?";
        // The needle is wrapped in % wildcards and bound to all three placeholders, so "love"
        // matches any music row whose artist, title or album contains love anywhere, with ASCII
        // letters compared case-insensitively by LIKE. Binding through ? keeps quotes in the input
        // from changing the SQL.
        String needlePattern="%"+inputNeedle+"%";
        String[] selectionArgs={needlePattern,needlePattern,needlePattern};

        Cursor cursor=null;

        try{
            final String[] columns={"DISTINCT "+MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.ARTIST_ID,MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_MUSIC};
            // Rows come back in TRACK order, compared without regard to case.
            cursor=contentResolver.query(songUri,columns,selection,selectionArgs,MediaStore.Audio.Media.TRACK + " COLLATE NOCASE ASC");

            // A null cursor or an empty result skips the loop and leaves every list empty after
            // the clears above.
            if(cursor!=null && cursor.moveToFirst()){

                int titleColumn=cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistColumn=cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumColumn=cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int pathColumn=cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int idColumn=cursor.getColumnIndex(MediaStore.Audio.Media._ID);



                do{
                    String finaltitle=cursor.getString(titleColumn);
                    String finalartist=cursor.getString(artistColumn);

                    String finaltrackid=cursor.getString(idColumn);
                    currentLocation=cursor.getString(pathColumn);

                    arrayListView.add(finaltitle);

                    //put song data in arraylist
                    finalListTitle.add(finaltitle);
                    finalListArtist.add(finalartist);

                    finalListTrackId.add(finaltrackid);
                    finalListloc.add(currentLocation);

                }while(cursor.moveToNext());
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                // Closed in finally so the cursor is released even when a read throws.
                cursor.close();
            }
        }
    }

    //declare variable for edit text and view all tracks

    String tempInputSearch="";
    /**
     * tempLast is the text that was last searched. doAllTrackView compares against it to skip
     * repeating the same query, and it is reset to "" whenever the results are cleared or the view
     * is destroyed.
     */
    String tempLast="";

    //display tracks matching the search input
    public void doAllTrackView(){
        // Empty text clears the results instead of querying; otherwise the pattern "%%" would
        // match every music row.
        if(!tempInputSearch.equals("")){
            // The same text as the last search leaves the current list and listeners as they are;
            // for example, a refreshtab_4 broadcast right after searching "jazz" runs no new
            // query.
            if(!tempInputSearch.equals(tempLast)){
                getAllTrack(tempInputSearch);
                // The adapter takes titles and artists from the same indexes, so row i shows
                // finalListTitle i over finalListArtist i.
                CustomArrayAdapterWithSub customArrayAdapterWithSub=new CustomArrayAdapterWithSub(getActivity(),arrayListView,finalListArtist);
                listView.setAdapter(customArrayAdapterWithSub);

                //long click listview
                //on item listener
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    // The menu has a single entry; adding is refused with a toast while shuffle
                    // mode is on.
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.CustomAlertDialogStyle);
                        CharSequence[] strings={"+ Add to Now Playing"};
                        //set items for dialog
                        builder.setItems(strings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which==0){
                                    if(MainActivity.shuffleMode==0){
                                        // If PlaybackService already has data, the track is
                                        // appended to the end of all four now-playing lists, which
                                        // keeps them aligned. Otherwise the lists are replaced by
                                        // this one track and playback starts at index 0.
                                        if(PlaybackService.isData){
                                            //put data in trackList array for now playing intent
                                            PlaybackService.trackList.add(finalListloc.get(position));
                                            PlaybackService.trackListId.add(finalListTrackId.get(position));

                                            PlaybackService.trackListTitle.add(finalListTitle.get(position));
                                            PlaybackService.trackListArtist.add(finalListArtist.get(position));
                                        }else{
                                            //clear arraylist
                                            PlaybackService.trackList.clear();
                                            PlaybackService.trackListId.clear();

                                            PlaybackService.trackListTitle.clear();
                                            PlaybackService.trackListArtist.clear();

                                            //put only new selected mp3 in arraylist
                                            PlaybackService.trackList.add(finalListloc.get(position));
                                            PlaybackService.trackListId.add(finalListTrackId.get(position));

                                            PlaybackService.trackListTitle.add(finalListTitle.get(position));
                                            PlaybackService.trackListArtist.add(finalListArtist.get(position));

                                            //set song index selected as index to read
                                            PlaybackService.songIndexSelected=0;

                                            //start mediaplayer service
                                            intent=new Intent(getActivity(), PlaybackService.class);
                                            // Marked with Button=listclick, the same extra the tap
                                            // handler below sends.
                                            intent.putExtra("Button","listclick");

                                            // On Android O and later the service is started as a
                                            // foreground service; earlier versions use plain
                                            // startService.
                                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                                                getActivity().startForegroundService(intent);
                                            }else{
                                                getActivity().startService(intent);
                                            }
                                        }
                                    }else{
                                        Toast.makeText(getActivity(), "Turn off shuffle mode first !", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });
                        //create alert dialog for show
                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();
                        // Returning true consumes the long press, so the item click listener does
                        // not also fire.
                        return true;
                    }
                });


                //add click action on listview
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The whole result list replaces the now-playing queue, so the other hits
                    // follow the tapped track in the same order; tapping the third of five hits,
                    // for instance, sets songIndexSelected to 2.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        //clear arraylist
                        PlaybackService.trackList.clear();
                        PlaybackService.trackListTitle.clear();
                        PlaybackService.trackListArtist.clear();

                        PlaybackService.trackListId.clear();

                        //put data in trackList array for now playing intent
                        PlaybackService.trackList.addAll(finalListloc);
                        PlaybackService.trackListTitle.addAll(finalListTitle);
                        PlaybackService.trackListArtist.addAll(finalListArtist);

                        PlaybackService.trackListId.addAll(finalListTrackId);

                        //set song index selected as index to read
                        PlaybackService.songIndexSelected=position;

                        //start mediaplayer service
                        intent=new Intent(getActivity(), PlaybackService.class);
                        intent.putExtra("Button","listclick");

                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                            getActivity().startForegroundService(intent);
                        }else{
                            getActivity().startService(intent);
                        }

                    }
                });
                //track last set
                tempLast=tempInputSearch;
            }
        }else{
            // Clears the result lists and tempLast, then attaches an adapter over the now-empty
            // lists so no rows are shown; searching the old text again will then query afresh.
            finalListArtist.clear();
            finalListTrackId.clear();
            arrayListAlbum.clear();
            arrayListView.clear();
            finalListloc.clear();
            finalListTitle.clear();
            tempLast="";

            CustomArrayAdapterWithSub customArrayAdapterWithSub=new CustomArrayAdapterWithSub(getActivity(),arrayListView,finalListArtist);
            listView.setAdapter(customArrayAdapterWithSub);
        }


    }

    BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshtab_4 is handled; other tab-action messages, such as update_playlist
            // from SavePlaylistDialog, fall through to the empty default.
            String action=intent.getStringExtra("tabmsg");
            if(action!=null){
                switch (action){
                    case "refreshtab_4":
                        // Reruns with the stored tempInputSearch, so a query happens only if that
                        // text changed since the last run; any failure setting the header is
                        // printed and not rethrown.
                        doAllTrackView();
                        try{
                            header.setText("Tracks List");
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        break;
                    default:
                        //do nothing
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops the receiver from touching the old view's widgets. tempLast is
        // cleared so the next view, whose list starts empty, queries again even for the same text.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        tempLast="";
    }
}
