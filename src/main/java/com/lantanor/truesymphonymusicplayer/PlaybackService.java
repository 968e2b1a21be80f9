/*
 * Runs music playback in the background: one static MediaPlayer plays paths from four parallel
 * static lists (paths, titles, artists, IDs), which other classes fill before sending a
 * "listclick" command. Commands arrive in onStartCommand as a "Button" string extra. They come
 * from notification actions, from headset and media keys (routed back to this service through
 * startService), and from direct calls made by the dispatchers themselves. Next, previous and
 * completion each pick a handler from MainActivity.repeatMode and shuffleMode, move
 * songIndexSelected, reload the player, rebuild the foreground notification from the metadata
 * retriever, and broadcast on "next-track". The isData flag keeps playback commands idle until a
 * track has been loaded, and onDestroy resets the shared static state.
 */
package com.lantanor.truesymphonymusicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Each track move points this retriever at the same path as the player, and
     * startForegroundService reads title, artist, album and art from it, so its setDataSource must
     * come before that call.
     */
    public static MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    /**
     * Shared and static; this class only resets and reloads it for each track and never replaces
     * it.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * All three effects attach at class load to the player's audio session ID with priority 0.
     * They are public static, so code outside this class can reach them.
     */
    public static BassBoost bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
    public static Virtualizer virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
    public static Equalizer equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());

    public static String path;

    /**
     * These are values of the "Button" extra that onStartCommand switches on. The notification
     * actions and the headset handling send the same literals.
     */
    private  static final String ACTION_PLAY_PAUSE = "play";
    private static final String ACTION_PLAY_NEXT = "next";
    private static final String ACTION_PLAY_PREV = "prev";

    /**
     * Cached size of trackList. The boundary checks in the next, previous and completion handlers
     * compare against it, so every caller refreshes it from trackList.size() before dispatching.
     */
    public static int playlistSize;
    /**
     * Index into trackList of the current track. Callers set it before "listclick", the shuffle
     * toggle remaps it in both directions, and onDestroy resets it to 0.
     */
    public static int songIndexSelected = 0;
    /**
     * Set to true once a list-click command loads a track. It gates play, next, previous, media
     * keys, completion and audio-focus handling, and onDestroy clears it.
     */
    public static boolean isData = false;

    private AudioManager audioManager;

    /**
     * One explicit intent to this service, reused for every headset or media-key command; each
     * putExtra overwrites the single "Button" key before the intent is sent.
     */
    private Intent intentActionHs;
    Runnable runnable;
    Handler handler;

    private String inputTemp = "";

    private static final String ANDROID_CHANNEL_ID = "TrueSymphony_Music_Player_Premium";
    private Bitmap albumArtNotif;
    private byte[] dataNotifAlbumArt = null;

    /**
     * Counts hook presses in the current 500 ms window. The delayed runnable resets it to 0 after
     * acting.
     */
    private int hsCounter = 0;

    /**
     * These lists run in parallel, so entry i of each describes the same track. Every shuffle or
     * restore rewrites all four in the same order, and that keeps them aligned.
     */
    public static ArrayList<String> trackList = new ArrayList<>();
    public static ArrayList<String> trackListTitle = new ArrayList<>();
    public static ArrayList<String> trackListArtist = new ArrayList<>();
    public static ArrayList<String> trackListId = new ArrayList<>();

    /**
     * Snapshot of the four lists in their unshuffled order, taken when shuffle turns on and copied
     * back when it turns off; between those points it is not refreshed.
     */
    public static ArrayList<String> trackListOri = new ArrayList<>();
    public static ArrayList<String> trackListTitleOri = new ArrayList<>();
    public static ArrayList<String> trackListArtistOri = new ArrayList<>();
    public static ArrayList<String> trackListIdOri = new ArrayList<>();

    /**
     * Permutation of 0..playlistSize-1 produced by the last doShuffleIndex call.
     */
    private ArrayList<Integer> shuffleIndex;

    /**
     * Whether the four lists currently hold shuffled order. The dispatchers compare it with
     * MainActivity.shuffleMode and run the "shuffle" command when the two disagree.
     */
    private boolean isShuffled  = false;

    /**
     * Title of the track at songIndexSelected, read again after each move.
     */
    public static String currentPlayedTrack;

    private MediaSessionCompat session;

    /**
     * The first field carries "next-track" messages with a "msg" extra; the second carries
     * "tab-action" messages with a "tabmsg" extra.
     */
    private Intent broadcastIntent;
    private Intent broadcastTabIntent;

    /**
     * Builds 0..playlistSize-1 in order and shuffles it; with size 3 that gives, for example,
     * [2,0,1]. playlistSize must equal the list length, because reorderList reads one position for
     * every list index; a size of 0 yields an empty permutation.
     */
    public void doShuffleIndex(){
        shuffleIndex = null;
        shuffleIndex = new ArrayList<>();

        for (int b = 0; b < playlistSize; b++){
            shuffleIndex.add(b);
        }
        Collections.shuffle(shuffleIndex);
    }

    /**
     * Entry i of the result is list[positions[i]]; list [a,b,c] with positions [2,0,1] gives
     * [c,a,b]. positions needs at least list.size() entries, each within range, or get throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<String> reorderList(ArrayList<String>list, ArrayList<Integer> positions) {
        ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < list.size(); ++i) {
            result.add(list.get(positions.get(i)));
        }

        return result;
    }

    /**
     * When the last track ends, the index wraps to 0 and the first track is loaded and sought to
     * its start but not started, so playback halts there and "back_to_first" is broadcast. With
     * size 4 and index 3, (4-1)-3 is 0, which selects that branch; otherwise the next track plays.
     */
    public void onCompletionNormalMode(){
        if (((playlistSize - 1) - songIndexSelected) == 0){
            songIndexSelected = 0;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The broadcast goes out even when loading threw, since the catch only prints the
            // trace.
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","back_to_first");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            songIndexSelected = songIndexSelected + 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same shape as the normal completion, but the wrap to index 0 also calls start, so the
     * playlist loops, and both branches broadcast "next_track".
     */
    public void onCompletionRepeatAllMode(){
        if (((playlistSize - 1) - songIndexSelected) == 0){
            songIndexSelected = 0;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            songIndexSelected = songIndexSelected + 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reloads the same index from the start; songIndexSelected does not change.
     */
    public void onCompletionRepeatSingleMode(){
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(trackList.get(songIndexSelected));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
            startForegroundService();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent = null;
        broadcastIntent = new Intent("next-track");
        broadcastIntent.putExtra("msg","next_track");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Dispatches on MainActivity.repeatMode (0 none, 1 all, 2 single) and shuffleMode (0 off, 1
     * on). A call that finds shuffleMode and isShuffled out of step first runs the "shuffle"
     * command, which reorders or restores the four lists together with songIndexSelected and flips
     * isShuffled. Pairs not listed do nothing.
     */
    public void onCompletionTrack(){
        if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionRepeatSingleMode();
        } else if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            onCompletionRepeatSingleMode();
        }
    }

    /**
     * At the last index nothing happens: no reload and no broadcast. With size 3 and index 2 the
     * difference is 0, so the button is ignored.
     */
    public void nextNormalMode(){
        if (((playlistSize - 1) - songIndexSelected) != 0){
            songIndexSelected = songIndexSelected + 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Advances, or wraps from the last index to 0, and starts playback the same way the repeat-all
     * completion does.
     */
    public void nextRepeatAllMode(){
        if (((playlistSize - 1) - songIndexSelected) == 0){
            songIndexSelected = 0;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            songIndexSelected = songIndexSelected + 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * In repeat-single mode the next button restarts the current track instead of moving on.
     */
    public void nextRepeatSingleMode(){
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(trackList.get(songIndexSelected));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
            startForegroundService();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent = null;
        broadcastIntent = new Intent("next-track");
        broadcastIntent.putExtra("msg","next_track");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same dispatch as onCompletionTrack. Shuffle state is synced before the step, so the
     * step walks the list order that matches the current shuffle mode. Mode values outside 0–2 and
     * 0–1 do nothing.
     */
    public void nextTrack(){
        if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextRepeatSingleMode();
        } else if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            nextRepeatSingleMode();
        }
    }

    /**
     * At index 0 this does nothing, so the first track stays loaded and nothing is broadcast.
     */
    public void prevNormalMode(){
        if (songIndexSelected != 0) {
            songIndexSelected = songIndexSelected - 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Index 0 wraps to the last entry: with playlistSize 5 it becomes 4. Any other index steps
     * back by one.
     */
    public void prevRepeatAllMode(){
        if (songIndexSelected == 0){
            songIndexSelected = playlistSize - 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else {
            songIndexSelected = songIndexSelected - 1;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                startForegroundService();
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcastIntent = null;
            broadcastIntent = new Intent("next-track");
            broadcastIntent.putExtra("msg","next_track");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Restarts the current track from the beginning.
     */
    public void prevRepeatSingleMode(){
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(trackList.get(songIndexSelected));
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
            startForegroundService();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent = null;
        broadcastIntent = new Intent("next-track");
        broadcastIntent.putExtra("msg","next_track");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Same mode dispatch and shuffle sync as nextTrack, ending in one of the three prev handlers.
     */
    public void prevTrack(){
        if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 1){
            if (!isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevRepeatSingleMode();
        } else if (MainActivity.repeatMode == 0 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevNormalMode();
        } else if (MainActivity.repeatMode == 1 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevRepeatAllMode();
        } else if (MainActivity.repeatMode == 2 && MainActivity.shuffleMode == 0){
            if (isShuffled){
                onStartCommand(new Intent().putExtra("Button", "shuffle"), 0, 0);
            }
            prevRepeatSingleMode();
        }
    }

    /**
     * Only the first press of a burst posts the runnable, 500 ms ahead; later presses in that
     * window only raise the count. The runnable acts on the count it finds when it fires. Two
     * presses 200 ms apart leave 2, which sends "next". Four or more send nothing, though the
     * count is still cleared.
     */
    public void getHeadsetHookPressed(){

        hsCounter++;

        // Later presses of a burst only raise the count, so the fields keep the Handler and
        // Runnable that the first press posted, and onDestroy removes that one.
        if (hsCounter > 1){
            return;
        }
        // The no-argument Handler binds to the Looper of the thread that makes this call.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // one press toggles play, two skip forward, three skip back
                if (hsCounter == 1){
                    intentActionHs.putExtra("Button","play");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // This is Context.startForegroundService(Intent), not the private
                        // no-argument method of this class. It sends the command back through
                        // onStartCommand.
                        startForegroundService(intentActionHs);
                    } else {
                        startService(intentActionHs);
                    }
                }
                if (hsCounter == 2){
                    intentActionHs.putExtra("Button","next");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intentActionHs);
                    } else {
                        startService(intentActionHs);
                    }
                }
                if (hsCounter == 3){
                    intentActionHs.putExtra("Button","prev");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intentActionHs);
                    } else {
                        startService(intentActionHs);
                    }
                }
                // Clearing the count lets the next press open a new window.
                hsCounter = 0;
            }
        };

        if (hsCounter == 1){
            handler.postDelayed(runnable, 500);
        }
    }

    /**
     * The flags claim media buttons and transport controls, and activating the session lets the
     * system route media key events to this callback.
     */
    public void setMediaSessionForHeadset(){
        session = new MediaSessionCompat(getApplicationContext(), "TRIGGER");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Keys are ignored until a track is loaded. Only ACTION_DOWN is handled, so the
                // matching up event of each press is not counted again.
                if (isData) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_HEADSETHOOK:
                                    getHeadsetHookPressed();
                                    break;
                                // PLAY and PAUSE both send "play", which toggles, so the result
                                // depends on the current state: a PLAY key while already playing
                                // pauses.
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    intentActionHs.putExtra("Button", "play");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intentActionHs);
                                    } else {
                                        startService(intentActionHs);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    intentActionHs.putExtra("Button", "play");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intentActionHs);
                                    } else {
                                        startService(intentActionHs);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    intentActionHs.putExtra("Button", "next");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intentActionHs);
                                    } else {
                                        startService(intentActionHs);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    intentActionHs.putExtra("Button", "prev");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intentActionHs);
                                    } else {
                                        startService(intentActionHs);
                                    }
                                    break;
                            }
                        }
                    }
                }
                // Every event, handled here or not, is still passed on to the base callback.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before the session, because the session callback and the headset runnable send
        // this intent.
        intentActionHs = new Intent(this, PlaybackService.class);

        setMediaSessionForHeadset();

        // PARTIAL_WAKE_LOCK keeps the CPU running while the player plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // The listener is set on the static player, so each new service instance replaces the
        // previous one.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isData) {
                    // The size is refreshed before dispatch because the lists may have been
                    // replaced since the last move.
                    playlistSize = trackList.size();
                    onCompletionTrack();
                    currentPlayedTrack = null;
                    // The title is read after the transition so that it matches the new index.
                    currentPlayedTrack = trackListTitle.get(songIndexSelected);
                }
            }
        });
    }

    /**
     * This is the single command entry point. It is reached through startService and also called
     * directly by the dispatchers with a bare Intent to run "shuffle". Focus is requested on every
     * call, internal ones and "exit" included. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        inputTemp = intent.getStringExtra("Button");

        // An intent without a "Button" extra only requests focus.
        if (inputTemp != null) {
            switch (inputTemp) {
                case ACTION_PLAY_NEXT:
                    if (isData) {
                        playlistSize = trackList.size();
                        nextTrack();
                        currentPlayedTrack = null;
                        currentPlayedTrack = trackListTitle.get(songIndexSelected);
                    } else {
                        Toast.makeText(this,"No song selected",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ACTION_PLAY_PREV:
                    if (isData) {
                        playlistSize = trackList.size();
                        prevTrack();
                        currentPlayedTrack = null;
                        currentPlayedTrack = trackListTitle.get(songIndexSelected);
                    } else {
                        Toast.makeText(this,"No song selected",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ACTION_PLAY_PAUSE:
                    if (isData) {
                            // The toggle follows the player's current state and broadcasts "pause"
                            // or "play" to match.
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                broadcastIntent = null;
                                broadcastIntent = new Intent("next-track");
                                broadcastIntent.putExtra("msg","pause");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                            } else {
                                mediaPlayer.start();
                                broadcastIntent = null;
                                broadcastIntent = new Intent("next-track");
                                broadcastIntent.putExtra("msg","play");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                            }
                    } else {
                        Toast.makeText(this,"No song selected",Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Removes the notification and stops the service; onDestroy then clears the shared
                // state.
                case "exit":
                    stopForegroundService();
                    break;
                // The caller has already filled the lists and songIndexSelected. isShuffled is
                // cleared so the list order is treated as unshuffled, and the next shuffle
                // snapshots from it. isData is set before prepare, so it stays true even if
                // prepare throws.
                case "listclick":
                    {
                        isShuffled = false;
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                            playlistSize = trackList.size();
                            isData = true;
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                            startForegroundService();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        broadcastIntent = null;
                        broadcastIntent = new Intent("next-track");
                        broadcastIntent.putExtra("msg","next_track");
                        // Beyond "next_track", these extras ask receivers to set up the
                        // now-playing view, enable seeking and reset shuffle state.
                        broadcastIntent.putExtra("msg_nowplaying","init_nowplaying");
                        broadcastIntent.putExtra("seek","enable_seek");
                        broadcastIntent.putExtra("msg_initReShuf","init_ReShuf");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        currentPlayedTrack = null;
                        currentPlayedTrack = trackListTitle.get(songIndexSelected);
                        break;
                    }
                // Loads the same way as "listclick" but leaves isShuffled alone, so a pick from
                // the current order keeps the shuffle state; only "next_track" and "enable_seek"
                // are broadcast.
                case "listclicknowplaying":
                    {
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(trackList.get(songIndexSelected));
                            playlistSize = trackList.size();
                            isData = true;
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            mediaMetadataRetriever.setDataSource(trackList.get(songIndexSelected));
                            startForegroundService();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        broadcastIntent = null;
                        broadcastIntent = new Intent("next-track");
                        broadcastIntent.putExtra("msg", "next_track");
                        broadcastIntent.putExtra("seek", "enable_seek");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        currentPlayedTrack = null;
                        currentPlayedTrack = trackListTitle.get(songIndexSelected);
                        break;
                    }
                // Toggles shuffle order. Example: trackList [a,b,c] at index 1 (b) is copied to
                // the snapshot, the permutation [2,0,1] yields [c,a,b], and index becomes
                // indexOf(b) = 2. Turning shuffle off maps back with the snapshot's indexOf(b) = 1
                // and restores [a,b,c].
                case "shuffle":
                    if (isData){
                        if (!isShuffled) {
                            trackListOri.clear();
                            trackListTitleOri.clear();
                            trackListIdOri.clear();
                            trackListArtistOri.clear();

                            trackListOri.addAll(trackList);
                            trackListTitleOri.addAll(trackListTitle);
                            trackListIdOri.addAll(trackListId);
                            trackListArtistOri.addAll(trackListArtist);

                            // Set before doShuffleIndex because the permutation length comes from
                            // it, and reorderList needs one entry per list element.
                            playlistSize = trackList.size();
                            doShuffleIndex();

                            trackList.clear();
                            trackListTitle.clear();
                            trackListId.clear();
                            trackListArtist.clear();

                            trackList.addAll(reorderList(trackListOri, shuffleIndex));
                            trackListTitle.addAll(reorderList(trackListTitleOri, shuffleIndex));
                            trackListId.addAll(reorderList(trackListIdOri, shuffleIndex));
                            trackListArtist.addAll(reorderList(trackListArtistOri, shuffleIndex));

                            // The track is located by its path, so if the same path appears twice,
                            // indexOf returns the first occurrence.
                            songIndexSelected = trackList.indexOf(trackListOri.get(songIndexSelected));
                            isShuffled = true;

                            broadcastTabIntent = null;
                            broadcastTabIntent = new Intent("tab-action");
                            broadcastTabIntent.putExtra("tabmsg","update_nowplaying");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastTabIntent);
                        } else {
                            if (isShuffled){
                                // The lookup has to come before the lists are cleared, because it
                                // reads the current shuffled entry.
                                songIndexSelected = trackListOri.indexOf(trackList.get(songIndexSelected));

                                trackList.clear();
                                trackListTitle.clear();
                                trackListId.clear();
                                trackListArtist.clear();

                                trackList.addAll(trackListOri);
                                trackListTitle.addAll(trackListTitleOri);
                                trackListId.addAll(trackListIdOri);
                                trackListArtist.addAll(trackListArtistOri);

                                playlistSize = trackList.size();

                                isShuffled = false;

                                broadcastTabIntent = null;
                                broadcastTabIntent = new Intent("tab-action");
                                broadcastTabIntent.putExtra("tabmsg","update_nowplaying");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastTabIntent);
                            }
                        }
                    }
                    break;
            }
        }

        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both full and transient loss pause and broadcast "pause"; neither one resumes by itself
        // later.
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isData) {
                    mediaPlayer.pause();
                    broadcastIntent = null;
                    broadcastIntent = new Intent("next-track");
                    broadcastIntent.putExtra("msg","pause");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // A focus gain resumes playback only when MainActivity.isAdsFocus is set, and it
                // clears that flag. Any other gain leaves playback paused.
                if (isData && MainActivity.isAdsFocus) {
                    mediaPlayer.start();
                    MainActivity.isAdsFocus = false;
                    broadcastIntent = null;
                    broadcastIntent = new Intent("next-track");
                    broadcastIntent.putExtra("msg","play");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isData) {
                    mediaPlayer.pause();
                    broadcastIntent = null;
                    broadcastIntent = new Intent("next-track");
                    broadcastIntent.putExtra("msg","pause");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;
            // Ducking changes nothing here, so playback continues at its current volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Android O and later only. The channel has default importance and no sound, lights or
     * vibration. Creating a channel whose ID already exists does not reset settings the user has
     * changed.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);
            channel.setDescription("Control");
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the media notification from the retriever's current source and calls startForeground
     * with ID 1 each time, which replaces the previous notification. The retriever must already be
     * set to the new track.
     */
    private void startForegroundService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification.Builder builder;
            builder = new Notification.Builder(this, ANDROID_CHANNEL_ID);
            // Tracks without embedded art, or with art that does not decode, get no large icon.
            dataNotifAlbumArt = mediaMetadataRetriever.getEmbeddedPicture();
            albumArtNotif = dataNotifAlbumArt == null ? null : BitmapFactory.decodeByteArray(dataNotifAlbumArt, 0, dataNotifAlbumArt.length);
            if (albumArtNotif != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The art is re-encoded as JPEG at quality 25 and decoded again to give the large
                // icon; the branch for older versions uses quality 15.
                albumArtNotif.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                InputStream is = new ByteArrayInputStream(stream.toByteArray());
                Bitmap bitmapLargeIcon = BitmapFactory.decodeStream(is);
                builder.setLargeIcon(bitmapLargeIcon);
            }
            builder.setShowWhen(false);
            builder.setSmallIcon(R.drawable.ic_stat_name);
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null){
                builder.setContentTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            } else {
                builder.setContentTitle("Unknown Title");
            }
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null){
                builder.setContentText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            } else {
                builder.setContentText("Unknown Artist");
            }
            Intent intentPrev = new Intent(this, PlaybackService.class);
            // The three service intents differ only in extras, which do not count toward
            // PendingIntent identity. With one shared request code they would collapse into one
            // PendingIntent, and FLAG_UPDATE_CURRENT would leave all three buttons with the last
            // extra.
            Random randomPrev = new Random();
            intentPrev.putExtra("Button","prev");
            PendingIntent pendingIntentPrev = PendingIntent.getService(this, randomPrev.nextInt(), intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_skip_previous_black_24dp,"Prev",pendingIntentPrev);
            Intent intentPlay = new Intent(this, PlaybackService.class);
            Random randomPlay = new Random();
            intentPlay.putExtra("Button","play");
            PendingIntent pendingIntentPlay = PendingIntent.getService(this, randomPlay.nextInt(), intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.play_pause_icon,"Play",pendingIntentPlay);
            Intent intentNext = new Intent(this, PlaybackService.class);
            Random randomNext = new Random();
            intentNext.putExtra("Button","next");
            PendingIntent pendingIntentNext = PendingIntent.getService(this, randomNext.nextInt(), intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_skip_next_black_24dp,"Next",pendingIntentNext);
            // Compact-view indices refer to actions in the order they were added: 0 prev, 1 play,
            // 2 next.
            builder.setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(0,1,2));
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null){
                builder.setSubText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            } else {
                builder.setSubText("Unknown Album");
            }
            builder.setPriority(Notification.PRIORITY_MAX);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity; CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance rather than stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Random randomMain = new Random();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, randomMain.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            startForeground(1,builder.build());
        } else  {
            // Before Android O no channel is needed, so the compat builder is used; the layout
            // matches the branch above.
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this);
            dataNotifAlbumArt = mediaMetadataRetriever.getEmbeddedPicture();
            albumArtNotif = dataNotifAlbumArt == null ? null : BitmapFactory.decodeByteArray(dataNotifAlbumArt, 0, dataNotifAlbumArt.length);
            if (albumArtNotif != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                albumArtNotif.compress(Bitmap.CompressFormat.JPEG, 15, stream);
                InputStream is = new ByteArrayInputStream(stream.toByteArray());
                Bitmap bitmapLargeIcon = BitmapFactory.decodeStream(is);
                builder.setLargeIcon(bitmapLargeIcon);
            }
            builder.setShowWhen(false);
            builder.setSmallIcon(R.drawable.ic_stat_name);
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null){
                builder.setContentTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            } else {
                builder.setContentTitle("Unknown Title");
            }
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null){
                builder.setContentText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            } else {
                builder.setContentText("Unknown Artist");
            }
            Intent intentPrev = new Intent(this, PlaybackService.class);
            Random randomPrev = new Random();
            intentPrev.putExtra("Button","prev");
            PendingIntent pendingIntentPrev = PendingIntent.getService(this, randomPrev.nextInt(), intentPrev, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_skip_previous_black_24dp,"Prev",pendingIntentPrev);
            Intent intentPlay = new Intent(this, PlaybackService.class);
            Random randomPlay = new Random();
            intentPlay.putExtra("Button","play");
            PendingIntent pendingIntentPlay = PendingIntent.getService(this, randomPlay.nextInt(), intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.play_pause_icon,"Play",pendingIntentPlay);
            Intent intentNext = new Intent(this, PlaybackService.class);
            Random randomNext = new Random();
            intentNext.putExtra("Button","next");
            PendingIntent pendingIntentNext = PendingIntent.getService(this, randomNext.nextInt(), intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_skip_next_black_24dp,"Next",pendingIntentNext);
            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0,1,2));
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null){
                builder.setSubText(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            } else {
                builder.setSubText("Unknown Album");
            }
            builder.setPriority(Notification.PRIORITY_MAX);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Random randomMain = new Random();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, randomMain.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            startForeground(1,builder.build());
        }
    }

    /**
     * stopForeground(true) also removes the notification. stopSelf then ends the started service,
     * which leads to onDestroy.
     */
    private void stopForegroundService(){
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        songIndexSelected = 0;
        session.setActive(false);
        session.release();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.pause();
            }
        }
        isData = false;
        audioManager.abandonAudioFocus(this);
        stopForegroundService();

        // All eight lists are cleared, so a later instance starts with an empty playlist until a
        // caller fills it again.
        trackList.clear();
        trackListTitle.clear();
        trackListArtist.clear();
        trackListId.clear();

        trackListArtistOri.clear();
        trackListIdOri.clear();
        trackListOri.clear();
        trackListTitleOri.clear();
    }
}
