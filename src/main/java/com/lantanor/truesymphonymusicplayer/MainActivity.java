/*
 * Builds the main screen once: the tab pager, the now-playing panel and the transport buttons,
 * whose clicks become intents carrying a "Button" extra to PlaybackService. The panel reads
 * PlaybackService's static fields (trackListTitle, trackListArtist, songIndexSelected,
 * mediaPlayer, isData) whenever a local "next-track" broadcast arrives. Two more local broadcasts
 * open the save-playlist dialog and reapply the equalizer choice stored in shared preferences. The
 * tabs are built only after READ_EXTERNAL_STORAGE is granted, either at once in onCreate or later
 * in the permission callback. onDestroy stops the seek-bar polling and unregisters the three
 * receivers that onCreate registered.
 */
package com.lantanor.truesymphonymusicplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The starting screen: the five library tabs above a now-playing panel with the transport buttons.
 * Buttons talk to PlaybackService through "Button" intents, and the panel follows its "next-track"
 * broadcasts.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code echoed back to onRequestPermissionsResult, which ignores results carrying any
     * other code.
     */
    private static final int MY_PERMISSION_REQUEST = 1;
    /**
     * The order fixes the pager positions used by getItem and by the tab broadcast: position 0
     * (Albums) sends "refreshtab_1" and position 4 (Now Playing) sends "refreshtab_5".
     */
    private static final String[] TAB_TITLES = {"Albums", "Tracks", "Playlists", "Search", "Now Playing"};

    /**
     * 0 none, 1 all, 2 single. PlaybackService reads it on every skip and track end.
     */
    public static int repeatMode = 0;
    /**
     * 0 off, 1 on. The fragments refuse to append to the queue while it is 1.
     */
    public static int shuffleMode = 0;
    /**
     * Lets the next audio focus gain resume playback. This build shows no ads, so nothing sets it.
     */
    public static boolean isAdsFocus = false;
    /**
     * Holds the application context, not the activity, so this static reference does not keep a
     * destroyed activity alive.
     */
    private static Context contextOfApplication;

    ViewPager viewPager;
    TextView txtTitle;
    TextView txtArtist;
    Button btnPlay;
    Button btnShuffle;
    Button btnRepeat;
    SeekBar seekBar;
    ImageView backgroundArt;
    ImageView libraryBg;
    RelativeLayout layoutLibrary;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and seekRunnable may touch views.
     */
    Handler handler = new Handler();

    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which may already rebuild the fragments, and they read it when
        // they are constructed.
        contextOfApplication = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewPager);
        txtTitle = findViewById(R.id.txtTitle);
        txtArtist = findViewById(R.id.txtArtist);
        btnPlay = findViewById(R.id.btnPlay);
        btnShuffle = findViewById(R.id.btnShuffle);
        btnRepeat = findViewById(R.id.btnRepeat);
        seekBar = findViewById(R.id.seekBar);
        backgroundArt = findViewById(R.id.backgroundArt);
        libraryBg = findViewById(R.id.libraryBg);
        layoutLibrary = findViewById(R.id.layoutLibrary);

        btnPlay.setOnClickListener(this);
        btnShuffle.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnEq).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        showModes();

        // Enabled by the service's "enable_seek", once a track is loaded.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out seekRunnable's own setProgress calls, which would otherwise
                // seek the player to the position it already has on every tick; isData blocks
                // seeking while no track is loaded.
                if (fromUser && PlaybackService.isData) {
                    PlaybackService.mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(trackReceiver, new IntentFilter("next-track"));
        LocalBroadcastManager.getInstance(this).registerReceiver(savePlaylistDialogReceiver, new IntentFilter("save-playlist-dialog"));
        LocalBroadcastManager.getInstance(this).registerReceiver(equalizerReceiver, new IntentFilter("equalizer"));

        // The equalizer lives in PlaybackService; enabling it and applying the stored choice here
        // makes a saved preset or Custom levels take effect at launch without opening EqActivity.
        PlaybackService.equalizer.setEnabled(true);
        applyEqualizer();

        // When the permission is missing, the pager stays without an adapter until
        // onRequestPermissionsResult calls setupLibrary.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
        } else {
            setupLibrary();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is cancelled, counts as a denial: a toast
            // appears and no tabs are built.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupLibrary();
            } else {
                Toast.makeText(this, "Permission denied: the music library cannot be read", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * All five fragments stay created, so each keeps hearing its broadcasts while another tab
     * shows. Showing a tab asks its fragment to refresh with "refreshtab_" + tab number.
     */
    public void setupLibrary() {
        // A limit of count - 1 (4) keeps every page created, which is what lets the fragments stay
        // registered for broadcasts.
        viewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new AlbumFragment();
                    case 1:
                        return new TrackFragment();
                    case 2:
                        return new PlaylistFragment();
                    case 3:
                        return new SearchFragment();
                    default:
                        return new NowPlayingFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tabs are numbered from 1 in the message: selecting Playlists at position 2 sends
                // "refreshtab_3".
                Intent broadcastTabIntent = new Intent("tab-action");
                broadcastTabIntent.putExtra("tabmsg", "refreshtab_" + (position + 1));
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(broadcastTabIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrev:
                sendToService("prev");
                break;
            case R.id.btnPlay:
                sendToService("play");
                break;
            case R.id.btnNext:
                sendToService("next");
                break;
            case R.id.btnShuffle:
                // Toggles between 0 and 1; the label is updated before the intent is sent, and the
                // service is told "shuffle" on both transitions.
                shuffleMode = shuffleMode == 0 ? 1 : 0;
                showModes();
                sendToService("shuffle");
                break;
            case R.id.btnRepeat:
                // Cycles 0 → 1 → 2 → 0 (Off → All → One → Off). No intent is sent, because the
                // service reads repeatMode itself.
                repeatMode = (repeatMode + 1) % 3;
                showModes();
                break;
            case R.id.btnEq:
                startActivity(new Intent(this, EqActivity.class));
                break;
            case R.id.btnExit:
                sendToService("exit");
                // The exit intent is only queued by startService, so finishing right away does not
                // stop it from being delivered.
                finish();
                break;
        }
    }

    private void showModes() {
        btnShuffle.setText(shuffleMode == 1 ? "Shuffle On" : "Shuffle Off");
        btnRepeat.setText(repeatMode == 0 ? "Repeat Off" : repeatMode == 1 ? "Repeat All" : "Repeat One");
    }

    /**
     * Same start split as the fragments: from API 26 on, startForegroundService.
     */
    private void sendToService(String button) {
        Intent intent = new Intent(this, PlaybackService.class);
        intent.putExtra("Button", button);
        // startForegroundService exists only from API 26; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Shows the entry at songIndexSelected and starts loading its art for the two backgrounds.
     */
    private void showTrack() {
        // Guards against an index past the end of the list; the labels then keep their previous
        // text, but the art task still runs.
        if (PlaybackService.songIndexSelected < PlaybackService.trackListTitle.size()) {
            txtTitle.setText(PlaybackService.trackListTitle.get(PlaybackService.songIndexSelected));
            txtArtist.setText(PlaybackService.trackListArtist.get(PlaybackService.songIndexSelected));
        }
        // A new task on every call, since an AsyncTask instance can be executed only once.
        new BackgroundArtTask(this, backgroundArt, libraryBg, layoutLibrary).execute();
    }

    /**
     * Follows the player's position once a second while it plays.
     */
    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // The max is refreshed on every tick because the duration changes when a new track
            // loads. While paused nothing is updated, but the runnable keeps rescheduling.
            if (PlaybackService.isData && PlaybackService.mediaPlayer.isPlaying()) {
                seekBar.setMax(PlaybackService.mediaPlayer.getDuration());
                seekBar.setProgress(PlaybackService.mediaPlayer.getCurrentPosition());
            }
            // Reposts unconditionally, so polling continues until removeCallbacks in the
            // enable_seek branch or in onDestroy.
            handler.postDelayed(this, 1000);
        }
    };

    BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One intent may carry several extras, so "msg", "seek" and "msg_initReShuf" are each
            // checked on their own rather than as alternatives.
            String msg = intent.getStringExtra("msg");
            if (msg != null) {
                switch (msg) {
                    case "next_track":
                        showTrack();
                        btnPlay.setText("Pause");
                        break;
                    // The queue wrapped back to its first entry without playing: the panel shows
                    // that entry, the button offers Play, and the bar returns to 0.
                    case "back_to_first":
                        showTrack();
                        btnPlay.setText("Play");
                        seekBar.setProgress(0);
                        break;
                    case "play":
                        btnPlay.setText("Pause");
                        break;
                    case "pause":
                        btnPlay.setText("Play");
                        break;
                }
            }
            if ("enable_seek".equals(intent.getStringExtra("seek"))) {
                seekBar.setEnabled(true);
                seekBar.setMax(PlaybackService.mediaPlayer.getDuration());
                // Removing before posting keeps repeated enable_seek broadcasts from stacking
                // several copies of the runnable, each polling once a second.
                handler.removeCallbacks(seekRunnable);
                handler.post(seekRunnable);
            }
            // A list clicked while shuffle is on arrives unshuffled, so it is shuffled again.
            if ("init_ReShuf".equals(intent.getStringExtra("msg_initReShuf")) && shuffleMode == 1) {
                sendToService("shuffle");
            }
        }
    };

    BroadcastReceiver savePlaylistDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on the literal also covers a missing extra, since getStringExtra then
            // returns null.
            if ("open_save_playlist_dialog".equals(intent.getStringExtra("msg"))) {
                new SavePlaylistDialog().show(getSupportFragmentManager(), "save playlist dialog");
            }
        }
    };

    BroadcastReceiver equalizerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("refresh".equals(intent.getStringExtra("presets"))) {
                applyEqualizer();
            }
        }
    };

    /**
     * Applies the choice EqActivity keeps: an index below the preset count is a built-in preset,
     * the index equal to it the Custom levels.
     */
    private void applyEqualizer() {
        int selectedEq = getSharedPreferences("equalizer", Context.MODE_PRIVATE).getInt("selectedEq", 0);
        // Example: if the equalizer reports 5 presets, stored indexes 0–4 select a preset and 5
        // selects Custom. The default of 0 applies the first preset.
        if (selectedEq < PlaybackService.equalizer.getNumberOfPresets()) {
            PlaybackService.equalizer.usePreset((short) selectedEq);
        } else {
            // When no Custom levels have been saved, the bands are left as they are.
            String gsonVal = getSharedPreferences("customeq", Context.MODE_PRIVATE).getString("gsoncustomeq", null);
            if (gsonVal != null) {
                ArrayList<Short> bandValue = new Gson().fromJson(gsonVal, new TypeToken<ArrayList<Short>>(){}.getType());
                // The index is a short to match setBandLevel's band parameter; list entry i sets
                // band i, so entries are expected in band order.
                for (short i = 0; i < bandValue.size(); i++) {
                    PlaybackService.equalizer.setBandLevel(i, bandValue.get(i));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager is process-wide, so the receivers would otherwise keep running
        // against this destroyed activity's views.
        handler.removeCallbacks(seekRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(savePlaylistDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(equalizerReceiver);
    }
}
