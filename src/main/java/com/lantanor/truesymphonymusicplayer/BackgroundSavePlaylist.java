/*
 * Writes a list of audio ids into a MediaStore playlist on a worker thread. Meanwhile a horizontal
 * progress dialog, which cannot be dismissed by the user, counts how many members have been
 * inserted. onPreExecute builds the dialog with its maximum set to the list size. doInBackground
 * inserts one row per id, uses the list position as play order, and reports progress.
 * onPostExecute dismisses the dialog and shows the result text; if that step throws, it deletes
 * the playlist row with playlistId and shows a failure message instead.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;

public class BackgroundSavePlaylist extends AsyncTask<Void,Integer,String> {
    private ProgressDialog progressDialog = null;
    private ContentResolver contentResolver;
    private int size = 0;
    /**
     * MediaStore _ID of the target playlist; this is also the row deleted when the completion step
     * throws.
     */
    private int playlistId = 0;
    /**
     * Members content URI, supplied by the caller; every row is inserted into it.
     */
    private Uri uri;
    private Context context;
    /**
     * Audio ids as strings, in the order they will play in the playlist.
     */
    private ArrayList<String> id;
    BackgroundSavePlaylist(Context context,Uri uri,ContentResolver contentResolver, int playlistId, ArrayList<String> id){
        this.contentResolver = contentResolver;
        this.playlistId = playlistId;
        this.id = id;
        this.uri = uri;
        this.context = context;
    }

    private static final float BLUR_RADIUS = 25f;

    @Override
    protected void onPreExecute() {
        //Create Progressdialog for saving playlist in progress
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait, saving playlist in progress...");
        progressDialog.setTitle("Saving Playlist");
        progressDialog.setMax(id.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes the dialog, so it stays up until onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
        try{
            // If show throws, the failure is only logged and the save still runs.
            progressDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        //Save playlist if no error
        try {
            size = id.size();
            // Progress starts at 0 and is then set to i+1 before each insert. With 3 ids the bar
            // reads 0, 1, 2, 3, and shows 3 while the third row is being written.
            publishProgress(0);
            for (int i = 0; i < size; i++) {
                publishProgress(i+1);
                ContentValues contentValues = new ContentValues(3);
                // PLAY_ORDER is the zero-based list position, so the first id in the list plays
                // first.
                contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                contentValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id.get(i));
                contentValues.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                // An exception stops the loop; rows already inserted stay in place, and the result
                // text reports an interruption.
                contentResolver.insert(uri, contentValues);
            }
            return "Save Completed";
        }catch (Exception e){
            e.printStackTrace();
            return "Saving Interrupted";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        //Alert message if save successful or failed
        try{
            // Only if dismiss or the toast throws does the catch below remove the playlist row and
            // replace the message.
            progressDialog.dismiss();
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
            deletePlaylist(String.valueOf(playlistId));
            Toast.makeText(context, "Saving playlist failed : Never close app when saving playlist in progress !", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Runs on the UI thread with the value passed to publishProgress.
        progressDialog.setProgress(values[0]);

    }

    //Method to delete playlist request
    private void deletePlaylist(String id){
        // Matches by _ID through a bound argument, so the id string is never spliced into the SQL.
        String where = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereVal = { id };
        contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
    }
}
