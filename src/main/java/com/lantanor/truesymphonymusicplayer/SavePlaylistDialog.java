/*
 * Shows a dialog that asks for a playlist name, checks it, and passes it to the rest of the app.
 * On Save, a name that is empty or begins or ends with a space is rejected with a toast. Otherwise
 * the name is written to the static NowPlayingFragment.dialogPlaylistName, and two local
 * broadcasts follow: one on "save-playlist-dialog-return" asking for the save, and one on
 * "tab-action" asking the playlist tab to refresh. The name must be stored before the first
 * broadcast, because that message carries only "save_playlist" and not the name. Both API branches
 * build the same dialog and differ only in its style.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SavePlaylistDialog extends AppCompatDialogFragment {

    /**
     * Bound to the freshly inflated layout each time onCreateDialog runs; the Save listener reads
     * it at click time, so it holds whatever the user typed last.
     */
    private EditText editTextPlaylistName;
    /**
     * Reassigned with a new Intent on every accepted save, so no extras from an earlier save carry
     * over.
     */
    private Intent broadcastSavePlaylistDialog;
    private Intent broadcastTabIntent;

    private static final String TAG = "SavePlaylistDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Lollipop and later get the dialog themed with CustomAlertDialogStyle; older versions
        // take the else branch with the default theme but the same layout, buttons and checks.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null root because AlertDialog provides its own container through
            // setView.
            View view = inflater.inflate(R.layout.dialog_save_playlist, null);

            editTextPlaylistName = view.findViewById(R.id.playlistname);

            builder.setView(view)
                    .setTitle("Save Playlist as : ")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Nothing to undo here: AlertDialog dismisses itself after a button click,
                        // so Cancel just closes without touching the stored name.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checks run in order and stop at the first failure: "" gives the
                            // empty-name toast, " mix" the leading-space toast and "mix " the
                            // trailing-space toast, while "my mix" passes because inner spaces are
                            // allowed. The dialog still closes after any of these toasts, so the
                            // user has to reopen it to try again.
                            if (editTextPlaylistName.getText().toString().equals("")) {
                                Toast.makeText(getActivity(), "Please input playlist name before saving playlist !", Toast.LENGTH_SHORT).show();
                            } else {
                                if (editTextPlaylistName.getText().toString().startsWith(" ") == true) {
                                    Toast.makeText(getActivity(), "You cannot use space as first character for playlist name !", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (editTextPlaylistName.getText().toString().endsWith(" ") == true) {
                                        Toast.makeText(getActivity(), "You cannot use space as last character for playlist name !", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Stored statically before broadcasting because the save
                                        // message carries no name, so a receiver of
                                        // save-playlist-dialog-return has to read it from here.
                                        NowPlayingFragment.dialogPlaylistName = editTextPlaylistName.getText().toString();
                                        broadcastSavePlaylistDialog = null;
                                        broadcastSavePlaylistDialog = new Intent("save-playlist-dialog-return");
                                        broadcastSavePlaylistDialog.putExtra("msg", "save_playlist");
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastSavePlaylistDialog);

                                        //update playlist tab fragment
                                        broadcastTabIntent = null;
                                        // SearchFragment also listens on tab-action but acts only
                                        // on refreshtab_4, so update_playlist is ignored there.
                                        broadcastTabIntent = new Intent("tab-action");
                                        broadcastTabIntent.putExtra("tabmsg", "update_playlist");
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastTabIntent);
                                    }
                                }
                            }
                        }
                    });
            return builder.create();
        }
        else{
            // Same dialog without the custom style; any change to the Save checks or broadcasts
            // has to be repeated in the branch above.
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            LayoutInflater inflater=getActivity().getLayoutInflater();
            View view=inflater.inflate(R.layout.dialog_save_playlist,null);

            editTextPlaylistName=view.findViewById(R.id.playlistname);

            builder.setView(view)
                    .setTitle("Save Playlist as : ")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (editTextPlaylistName.getText().toString().equals("")) {
                                Toast.makeText(getActivity(), "Please input playlist name before saving playlist !", Toast.LENGTH_SHORT).show();
                            } else {
                                if (editTextPlaylistName.getText().toString().startsWith(" ") == true) {
                                    Toast.makeText(getActivity(), "You cannot use space as first character for playlist name !", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (editTextPlaylistName.getText().toString().endsWith(" ") == true) {
                                        Toast.makeText(getActivity(), "You cannot use space as last character for playlist name !", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Same store-then-broadcast order as the Lollipop branch:
                                        // the name must be set before the save broadcast goes out.
                                        NowPlayingFragment.dialogPlaylistName = editTextPlaylistName.getText().toString();
                                        broadcastSavePlaylistDialog = null;
                                        broadcastSavePlaylistDialog = new Intent("save-playlist-dialog-return");
                                        broadcastSavePlaylistDialog.putExtra("msg", "save_playlist");
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastSavePlaylistDialog);

                                        //update playlist tab fragment
                                        broadcastTabIntent = null;
                                        broadcastTabIntent = new Intent("tab-action");
                                        broadcastTabIntent.putExtra("tabmsg", "update_playlist");
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastTabIntent);
                                    }
                                }
                            }
                        }
                    });
            return builder.create();
        }

       
    }
}
