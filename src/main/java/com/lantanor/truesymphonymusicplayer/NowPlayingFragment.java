/*
 * Shows the playback service's current queue as a list, lets the user reorder it by dragging and
 * remove rows by swiping left, and saves the queue as a MediaStore playlist. The queue lives in
 * static parallel lists on PlaybackService: path, title, id and artist, plus "Ori" copies used
 * when shuffle is on. Every edit here changes each list at the same index so their entries stay
 * aligned. Three local broadcast receivers are registered in onCreateView and unregistered in
 * onDestroyView; they rebuild the list on tab and track messages and start a save when the save
 * dialog replies. A header click asks for that dialog by broadcast, and the playlist name is read
 * from the static dialogPlaylistName when the save message arrives.
 */
package com.lantanor.truesymphonymusicplayer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import static com.lantanor.truesymphonymusicplayer.MainActivity.shuffleMode;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListArtist;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListArtistOri;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.currentPlayedTrack;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.isData;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.songIndexSelected;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackList;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListTitle;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListTitleOri;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListId;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListIdOri;
import static com.lantanor.truesymphonymusicplayer.PlaybackService.trackListOri;

public class NowPlayingFragment extends Fragment implements View.OnClickListener{

    private static String TAG = "NowPlayingFragment";
    TextView header;
    RecyclerView listView;
    RecyclerView.Adapter adapter;
    private static final int MY_PERMISSION_REQUEST = 1;
    /**
     * 0 until doNowPlaying has built the list for this view, then 1; onDestroyView puts it back to
     * 0 so a recreated view builds once more.
     */
    int currentState=0;
    /**
     * Static, so it is read by the save receiver without being passed in; cleared when the view is
     * destroyed.
     */
    public static String dialogPlaylistName;

    Intent intent;
    Intent broadcastSavePlaylistDialog;

    //for receiving tab swipe position
    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extra carried by "tab-action" broadcasts; an intent without it, or with an unknown
            // value, does nothing.
            String extra=intent.getStringExtra("tabmsg");
            if(extra!=null){
                switch(extra){
                    // Rebuilt each time the tab is shown: tracks added from the other tabs send no
                    // broadcast of their own, and this view stays alive while they are added.
                    case "refreshtab_5":
                        // The list is rebuilt only when the service reports loaded data; otherwise
                        // the current adapter, if any, stays in place.
                        if(PlaybackService.isData){
                            doNowPlayingUpdate();
                        }
                        // Any exception from setting the header text is printed, and the case
                        // still breaks out normally.
                        try {
                            header.setText("+ Save as Playlist");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Handled the same way as "refreshtab_5": rebuild if there is data, then reset
                    // the header text.
                    case "update_nowplaying":
                        if(PlaybackService.isData){
                            doNowPlayingUpdate();
                        }
                        try {
                            header.setText("+ Save as Playlist");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };

    //for initialize now playing after first execution, entire service
    BroadcastReceiver broadcastServiceReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extra carried by "next-track" broadcasts from the service.
            String extra=intent.getStringExtra("msg_nowplaying");
            if(extra!=null){
                switch(extra){
                    case "init_nowplaying":
                        if(PlaybackService.isData){
                            doNowPlayingUpdate();
                        }
                        try{
                            header.setText("+ Save as Playlist");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };

    //for receiving information from Save Playlist Dialog
    BroadcastReceiver broadcastSavePlaylistReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extra carried by "save-playlist-dialog-return" broadcasts.
            String extra=intent.getStringExtra("msg");
            if(extra!=null){
                switch(extra){
                    case "save_playlist":
                        try{
                            // Saves the service's live id list under the name in
                            // dialogPlaylistName; any exception, including a failed id lookup,
                            // shows a toast instead of escaping the receiver.
                            savePlaylist(dialogPlaylistName,PlaybackService.trackListId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Don`t close app while saving playlist in progress !", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    public NowPlayingFragment(){}

    /**
     * The application context is taken when the fragment is constructed and used for all
     * ContentResolver work, so the playlist queries do not go through getActivity.
     */
    Context applicationContext = MainActivity.getContextOfApplication();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.now_playing_fragment,container,false);

        // Each registration here is paired with an unregister in onDestroyView, so every created
        // view adds its receivers exactly once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("tab-action"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastServiceReceiver,new IntentFilter("next-track"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastSavePlaylistReceiver,new IntentFilter("save-playlist-dialog-return"));

        header=view.findViewById(R.id.txtFileList);
        header.setOnClickListener(this);

        listView=view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // vertical drag to reorder, swipe left to remove
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Adapter positions of the dragged row and the row it is over. Swapping all four
                // lists keeps each row's path, title, id and artist together. For example,
                // dragging row 2 over row 3 swaps index 2 and 3 in each list. The Ori lists are
                // not touched, so in shuffle mode the unshuffled order stays as it was.
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();

                Collections.swap(trackList,fromPos,toPos);
                Collections.swap(trackListTitle,fromPos,toPos);
                Collections.swap(trackListId,fromPos,toPos);
                Collections.swap(trackListArtist,fromPos,toPos);

                adapter.notifyItemMoved(fromPos, toPos);
                // The playing track is found again by its title. If two entries
                // share that title, the first one wins.
                songIndexSelected=trackListTitle.indexOf(currentPlayedTrack);

                // The swap is already applied above; the return value only tells the helper
                // whether to treat the holder as moved and call onMoved.
                return false;
            }
            //if item swiped

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                final int fromPos = viewHolder.getAdapterPosition();

                // The playing row cannot be removed; rebuilding the adapter brings the swiped-away
                // row back into view.
                if(fromPos==songIndexSelected){
                    Toast.makeText(getActivity(), "Cannot delete currently played track !", Toast.LENGTH_SHORT).show();
                    doNowPlayingUpdate();
                }else {
                    // Removing a row above the playing one shifts the playing index down by one.
                    // For example, playing at 5 and removing 2 gives 4. Rows below it leave the
                    // index unchanged.
                    if(fromPos < songIndexSelected){
                        songIndexSelected-=1;

                        // In shuffle mode the same entries are also removed from the unshuffled
                        // lists, matched by value with the first equal entry winning. This must
                        // run before the removals below, because the values are read from
                        // trackList at fromPos.
                        if(shuffleMode==1){
                            trackListOri.remove(trackListOri.indexOf(trackList.get(fromPos)));
                            trackListTitleOri.remove(trackListTitleOri.indexOf(trackListTitle.get(fromPos)));
                            trackListIdOri.remove(trackListIdOri.indexOf(trackListId.get(fromPos)));
                            trackListArtistOri.remove(trackListArtistOri.indexOf(trackListArtist.get(fromPos)));
                        }

                        trackList.remove(fromPos);
                        trackListTitle.remove(fromPos);
                        trackListId.remove(fromPos);
                        trackListArtist.remove(fromPos);

                        // The removal is announced to the adapter, and then a fresh adapter is
                        // built over the shortened lists.
                        adapter.notifyItemRemoved(fromPos);
                        doNowPlayingUpdate();
                    }else {

                        // Same removal for a row after the playing one; songIndexSelected keeps
                        // its value because no earlier row moved.
                        if(shuffleMode==1){
                            trackListOri.remove(trackListOri.indexOf(trackList.get(fromPos)));
                            trackListTitleOri.remove(trackListTitleOri.indexOf(trackListTitle.get(fromPos)));
                            trackListIdOri.remove(trackListIdOri.indexOf(trackListId.get(fromPos)));
                            trackListArtistOri.remove(trackListArtistOri.indexOf(trackListArtist.get(fromPos)));
                        }

                        trackList.remove(fromPos);
                        trackListTitle.remove(fromPos);
                        trackListId.remove(fromPos);
                        trackListArtist.remove(fromPos);

                        adapter.notifyItemRemoved(fromPos);
                        doNowPlayingUpdate();
                    }
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Runs when a drag or swipe ends; a full refresh redraws every row from the
                // reordered lists.
                adapter.notifyDataSetChanged();
            }
        });

        itemTouchHelper.attachToRecyclerView(listView);

        // Builds the list on view creation only when the service already has data; otherwise a
        // later broadcast builds it.
        if(PlaybackService.isData){
            doNowPlaying();
        }

        return view;
    }

    /**
     * Scans every MediaStore playlist and returns, as a string, the _ID of the last row whose name
     * equals name exactly. It returns "" if none matches or the query fails. The cursor is always
     * closed in finally.
     */
    public String getPlaylistByName(String name){
        String playlistID="";
        Cursor cur = null;
        ContentResolver cr = applicationContext.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        try {
            cur = cr.query(uri, null, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int nameCol = cur.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME);
                    int idCol = cur.getColumnIndex(MediaStore.Audio.Playlists._ID);
                    do {
                        if(cur.getString(nameCol).equals(name)){
                            playlistID=cur.getString(idCol);
                        }
                    } while (cur.moveToNext());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if(cur!=null){
                cur.close();
            }
        }
        return playlistID;
    }

    public void savePlaylist(String dialogPlaylistName, ArrayList<String> songID){

        ContentResolver contentResolver = applicationContext.getContentResolver();
        String selectedPlaylist = dialogPlaylistName;
        //get actual id if playlist already exist's
        int actualPlaylistID = 0;
        // "" means no playlist has that name, and actualPlaylistID stays 0 as the not-found
        // marker; on a match the lookup runs a second time to read the id.
        if(!getPlaylistByName(selectedPlaylist).equals(""))
            actualPlaylistID= Integer.valueOf(getPlaylistByName(selectedPlaylist));

        //if no such playlist exist's, then create new
        if(actualPlaylistID==0){
            // A new playlist row is inserted with only its name, and its id is then found again by
            // that name. If that lookup still returns "", Integer.valueOf throws, and the save
            // receiver catches it.
            ContentValues values=new ContentValues(1);
            values.put(MediaStore.Audio.PlaylistsColumns.NAME,selectedPlaylist);
            contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,values);
            actualPlaylistID= Integer.valueOf(getPlaylistByName(selectedPlaylist));
        }

        //pass id, to mediastore content for modifying existing data of playlist's
        Uri uri =MediaStore.Audio.Playlists.Members.getContentUri("external",actualPlaylistID);

        //delete all previous tracks from selected playlist
        contentResolver.delete(uri,null,null);
        try{
            // The member inserts run in the background over a copy of songID, the live service
            // list, so queue changes made meanwhile do not reach the save.
            BackgroundSavePlaylist backgroundSavePlaylist=new BackgroundSavePlaylist(getActivity(),uri,contentResolver,actualPlaylistID,new ArrayList<>(songID));
            backgroundSavePlaylist.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the first call per view builds the adapter; later calls do nothing until onDestroyView
     * resets currentState.
     */
    public void doNowPlaying(){
        if(currentState==0){
            doNowPlayingUpdate();
            currentState+=1;
        }
    }

    /**
     * A new adapter is made on every call and given the service's title and artist lists
     * themselves, so the drag and swipe edits above are what it shows.
     */
    public void doNowPlayingUpdate(){
        adapter=new CustomRecAdapterWithSub(getActivity(), PlaybackService.trackListTitle, trackListArtist);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.txtFileList:
                // With no loaded music, no dialog is requested and only a toast is shown.
                if(isData){
                    broadcastSavePlaylistDialog=null;
                    // Asks for the save dialog by broadcast; its answer comes back on
                    // "save-playlist-dialog-return" and is handled by
                    // broadcastSavePlaylistReceiver.
                    broadcastSavePlaylistDialog=new Intent("save-playlist-dialog");
                    broadcastSavePlaylistDialog.putExtra("msg","open_save_playlist_dialog");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastSavePlaylistDialog);
                }else{
                    Toast.makeText(getActivity(), "Please Load Music First", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the state lets the next onCreateView build the list again; the receivers are
        // removed to match the three registrations in onCreateView.
        currentState=0;
        dialogPlaylistName=null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastServiceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastSavePlaylistReceiver);
    }
}
