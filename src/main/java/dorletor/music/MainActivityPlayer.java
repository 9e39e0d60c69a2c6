/*
 * Plays audio files from device storage through one MediaPlayer, with folder-based playlists,
 * shuffle and repeat, a seek bar, volume controls and cover art drawn over a blurred copy of
 * itself. Commands arrive from on-screen buttons, a global receiver for notification buttons, a
 * local media-key receiver that counts presses, phone call state changes, and a TCP server thread
 * on port 1030 that reads one int command per connection. Background threads never drive playback
 * directly for the core commands: they post Message.what codes to eventHandler, which runs them on
 * the main thread (5000 toggle, 5001 next, 5002 previous, anything else a song index), then sleep
 * briefly and read the resulting state back. The fields songs, currentIndex, shuffleHistory,
 * shuffleOn and repeatOn are read and written from the main thread and from worker threads alike.
 * On API 23 and above, onCreate defers loadSongs until permissions are granted, so playlists stays
 * null until that grant or a later onCreate.
 */
package dorletor.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dorletor.music.SongLoader.Song;

public class MainActivityPlayer extends Activity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag used by deleteSongs when a deletion fails.
     */
    static String TAG = "tagg.music";
    /**
     * The active song list; currentIndex, eventHandler song-index messages, remote commands and
     * the playlist screen all hold positions in this list, so it must be replaced together with
     * shuffleHistory and a bounds check on currentIndex.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Parallel to playlistNames: entry 0 is the all-songs list and each later entry holds the
     * songs of one folder, labelled by the name at the same index.
     */
    ArrayList<ArrayList<Song>> playlists;
    ArrayList<String> playlistNames;
    ServerSocket serverSocket;

    /**
     * Indices picked recently in shuffle mode, excluded from the next random pick; they are
     * positions in songs, so every place that swaps songs clears this list.
     */
    ArrayList<Integer> shuffleHistory = new ArrayList<>();
    /**
     * RenderScript blur is only attempted on API 17 or newer; older devices keep the default
     * background.
     */
    Boolean blurSupported = Build.VERSION.SDK_INT >= 17;
    ImageView coverImage;
    LinearLayout backgroundLayout;
    Socket clientSocket;
    Bitmap currentCover;
    AudioManager audioManager;
    private LocalBroadcastManager notifier;

    private ImageButton playButton, repeatButton, shuffleButton;
    private TextView titleText, currentTimeText, totalTimeText;
    private MediaPlayer player, popPlayer;
    private ProgressBar volumeBar;
    private SeekBar seekBar;
    private TimeUtils timeFormatter;

    /**
     * Refreshes the time labels and seek bar from the player, then reschedules itself every 100
     * ms; the seek touch handlers remove it while the user drags.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long songDurationMillis = player.getDuration();
                long currentSongPositionMillis = player.getCurrentPosition();
                totalTimeText.setText(timeFormatter.formatDuration(songDurationMillis));
                currentTimeText.setText(timeFormatter.formatDuration(currentSongPositionMillis));
                int percentage = timeFormatter.getProgressPercent(currentSongPositionMillis, songDurationMillis);
                seekBar.setProgress(percentage);
                // The repost sits inside the try, so an exception from the player ends the loop
                // until startProgressUpdates is called again.
                progressHandler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Handler progressHandler = new Handler();
    private int currentIndex = 0;
    /**
     * Shuffle starts on and is switched off in onCreate if the saved preference says so; repeat is
     * not persisted and starts off on each creation.
     */
    private boolean shuffleOn = true, repeatOn = false;
    /**
     * Shared by the server thread's command cases to carry a command code to eventHandler.
     */
    private Message message;

    /**
     * timerReached stops auto-advance and makes media keys be ignored until the next playSong;
     * noCoverArt tracks whether the default cover is showing so it is not re-applied; songLoaded
     * stays false until the first playSong, which lets togglePlay choose between starting and
     * resuming.
     */
    Boolean serverStopped = false, awaitingDoubleClick = false, timerReached = false, noCoverArt = true, pausedByCall = false, songLoaded = false;
    /**
     * clickCount counts extra media-key presses inside the 500 ms window; currentListIndex is the
     * index into playlistNames of the list loaded in songs.
     */
    int clickCount = 0, currentListIndex = 0;

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch the player and views; worker threads use it to hand over commands.
     */
    @SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int mess = msg.what;
            switch (mess) {
                case 5000:
                    togglePlay();
                    break;
                case 5001:
                    playNext();
                    break;
                case 5002:
                    playPrevious();
                    break;
                default:
                    // Any what outside the three codes is a song position: with 10 songs, what 3
                    // plays the fourth song and what 12 is dropped.
                    if (mess < 0 || mess >= songs.size()) break; // not a song of the list
                    currentIndex = mess;
                    playSong(currentIndex);
            }
        }
    };

    @SuppressLint("NewApi") //blur image
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * 0.6f),
                Math.round(bitmap.getHeight() * 0.6f), false);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // A new RenderScript context is created and destroyed on each call, so nothing is kept
        // between blurs.
        renderScript.destroy();
        return outputBitmap;
    }

    /**
     * Fades the layout out, swaps its background in onAnimationEnd while it is dimmed, then fades
     * it back in; a null background restores the default shape drawable.
     */
    public static void animateBackground(Context context, LinearLayout layout, Drawable background) {
        final Animation dim = AnimationUtils.loadAnimation(context, R.anim.anim_dim);
        final Animation undim = AnimationUtils.loadAnimation(context, R.anim.anim_undim);
        dim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            @SuppressLint("NewApi")
            public void onAnimationEnd(Animation animation) {
                if (background == null)
                    layout.setBackgroundResource(R.drawable.shape_background);
                else layout.setBackground(background);
                layout.startAnimation(undim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(dim);
    }

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra keyed "2" carries a notification button id or a code; the default -2
            // matches no case, so intents without it are ignored.
            int button = intent.getIntExtra("2", -2);
            switch (button) {
                case R.id.notiPlay:
                    togglePlay();
                    break;
                case R.id.notiNext:
                    playNext();
                    break;
                case R.id.notiExit:
                    // Exit pauses first and then finishes; the -1 case finishes without pausing,
                    // leaving release to onDestroy.
                    player.pause();
                    finish();
                    break;
                case -1:
                    finish();
                    break;
                // Sleep timer expiry: the current song is allowed to finish, then onCompletion
                // stops instead of advancing, and media keys are ignored until playSong clears the
                // flag.
                case 5555:
                    timerReached = true;
                    titleText.setText(getString(R.string.timerReach));
                    Toast.makeText(context, R.string.timerReach, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The first press only opens a 500 ms window and does not increment clickCount, so a single
     * press leaves it at 0 and ends in the pop sound and the next song, exactly two presses give 1
     * and toggle play, and three or more also skip to the next song.
     */
    private BroadcastReceiver mediaKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (timerReached) return;
            if (awaitingDoubleClick) clickCount++;
            else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message;
                        // The wait runs on its own thread so the main thread keeps receiving the
                        // presses that bump clickCount.
                        SystemClock.sleep(500);
                        if (clickCount == 1) {
                            message = eventHandler.obtainMessage();
                            message.what = 5000;
                        } else {
                            popPlayer.start();
                            // Gives the pop sound a second to be heard before the next song
                            // starts.
                            SystemClock.sleep(1000);
                            message = eventHandler.obtainMessage();
                            message.what = 5001;
                        }
                        eventHandler.sendMessage(message);
                        // Reset only after the command is sent, so presses arriving during the
                        // sleeps are still counted into this window.
                        awaitingDoubleClick = false;
                        clickCount = 0;
                    }
                }).start();
                awaitingDoubleClick = true;
            }
        }
    };

    /**
     * Takes a View so it can serve as a click handler; opens the settings screen.
     */
    public void More(View view) {
        Intent intent = new Intent(MainActivityPlayer.this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the embedded picture decoded to a Bitmap, or null when the file has no picture or
     * any step throws; playSong calls it off the main thread.
     */
    public Bitmap loadCover(String path) {
        Bitmap bitmap;
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(path);
            byte[] imageData = metadataRetriever.getEmbeddedPicture();
            // The retriever is released before decoding, since only the byte array is needed from
            // here on.
            metadataRetriever.release();
            if (imageData != null)
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            else bitmap = null;
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the media scanner to update the system media index for this file, used both after
     * deleting and after receiving a song.
     */
    private void scanMediaFile(File file) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Ringing or off-hook pauses only a playing song and remembers that; idle resumes only when
     * this listener did the pausing, so a song the user paused stays paused after the call.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (player.isPlaying()) {
                    pausedByCall = true;
                    togglePlay();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                togglePlay();
                pausedByCall = false;
            }
        }
    };

    /**
     * Entry 0 of playlists is the same list object as songs; each song is then also added to a
     * list keyed by its parent folder path, found by a linear search over playlistNames, e.g.
     * "/x/Music/a.mp3" joins the list named "/x/Music".
     */
    public void loadSongs() {
        songs = SongLoader.getAllSongs(this);
        playlists = new ArrayList<>();
        playlists.add(songs);
        playlistNames = new ArrayList<>();
        playlistNames.add(getString(R.string.allSongs));
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            String path = song.path;
            // Precondition: every song path contains a "/", since the folder name is everything
            // before the last one.
            String fileName = path.substring(0, path.lastIndexOf("/"));
            boolean isNewFolder = true;
            for (int j = 0; j < playlistNames.size(); j++) {
                if (fileName.equals(playlistNames.get(j))) {
                    playlists.get(j).add(song);
                    isNewFolder = false;
                    break;
                }
            }
            if (isNewFolder) {
                playlistNames.add(fileName);
                playlists.add(new ArrayList<Song>());
                playlists.get(playlists.size() - 1).add(song);
            }
        }
    }

    /**
     * Starts the notification service, clears the sleep-timer state, loads and starts the file,
     * updates title, button and progress, and on a second thread loads the cover, updates the
     * background and broadcasts the new title to the notification.
     */
    public void playSong(int songIndex) {
        try {
            startService(new Intent(this, NotificationService.class));//enable notification
        } catch (Exception e) {
            e.printStackTrace();
        }
        timerReached = false;
        songLoaded = true;
        try {
            final String path = songs.get(songIndex).path;
            final String title = songs.get(songIndex).title;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The player work is posted back to the main thread, so when playSong itself
                    // runs there it executes after playSong returns, once the title and progress
                    // updates below are done.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // reset is required before setDataSource on a player that already
                                // had a source; prepare is synchronous, so start follows only
                                // after the file is ready.
                                player.reset();
                                player.setDataSource(path);
                                player.prepare();
                                player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
            titleText.setText(title);
            playButton.setImageResource(R.drawable.btn_pause);
            seekBar.setProgress(0);
            startProgressUpdates();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bm = loadCover(path);
                    if (bm == null) {
                        // The default cover and background are restored only when the previous
                        // song had art, which avoids replaying the dim animation between songs
                        // that both lack art.
                        if (!noCoverArt) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    coverImage.setImageResource(R.drawable.music_cd);
                                    if (blurSupported) {
                                        animateBackground(MainActivityPlayer.this, backgroundLayout, null);
                                    }
                                }
                            });
                            noCoverArt = true;
                        }
                        ((MyApplication) getApplication()).albumArt = null;
                        notifier.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", title).putExtra("play", true));
                    } else {
                        noCoverArt = false;
                        Drawable background = null;
                        if (blurSupported) {
                            // Two passes give a stronger blur; each pass also downscales to 60%,
                            // so a 1000 px wide cover ends up 360 px wide.
                            currentCover = blurBitmap(MainActivityPlayer.this, blurBitmap(MainActivityPlayer.this, bm));
                            background = new BitmapDrawable(getResources(), currentCover);
                        }
                        final Drawable finalBackground = background;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cover view gets the unblurred art through BitmapUtils, while
                                // the blurred copy goes only to the background and the shared
                                // albumArt.
                                coverImage.setImageBitmap(BitmapUtils.getRoundedBitmap(bm, 50));
                                Intent intent = new Intent().setAction("updateNoti").putExtra("title", title).putExtra("play", true);
                                if (blurSupported) {
                                    animateBackground(MainActivityPlayer.this, backgroundLayout, finalBackground);
                                    ((MyApplication) getApplication()).albumArt = currentCover;
                                }
                                notifier.sendBroadcast(intent);
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception e) {
            Log.d("fatal", "playSong: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (timerReached) {
            playButton.setImageResource(R.drawable.btn_play);
            notifier.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(currentIndex).title).putExtra("play", false));
        } else {
            playNext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_player);
        titleText = (TextView) findViewById(R.id.songTitle);
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        final SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // The remote-control server is on unless the "server" preference has been set to false.
        boolean isServerEnable = sharedPreferences.getBoolean("server", true);
        if (isServerEnable) {
            // The application-wide bootCompleted flag makes the notification service start once
            // here, after which the flag is cleared.
            if (((MyApplication) getApplicationContext()).bootCompleted) {
                try {
                    startService(new Intent(this, NotificationService.class));//enable notification
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((MyApplication) getApplicationContext()).bootCompleted = false;
            }

            // Shows the device's IPv4 address, or an empty string, until a song title replaces it.
            titleText.setText(getIpAddress());
            // Serves one connection at a time and one command per connection: read an int, act,
            // reply, close; the loop ends when onDestroy sets serverStopped and closes
            // serverSocket, which makes the blocked accept throw.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // If binding the port fails, the outer catch ends the thread and no
                        // commands are served.
                        serverSocket = new ServerSocket(1030);
                        while (!serverStopped) {
                            try {
                                clientSocket = serverSocket.accept();
                                DataInputStream input = new DataInputStream(clientSocket.getInputStream());
                                DataOutputStream output = new DataOutputStream(clientSocket.getOutputStream());
                                String songTitle;
                                int startCmd, i;
                                boolean success;
                                startCmd = input.readInt();
                                switch (startCmd) {
                                    // The socket is handed to receiveSong's own thread; nulling
                                    // clientSocket skips the close below so the transfer thread
                                    // owns it.
                                    case 5005:
                                        receiveSong(clientSocket);
                                        clientSocket = null;
                                        break;
                                    // Playback commands go through eventHandler because the player
                                    // and views belong to the main thread; the 100 ms sleep gives
                                    // the handler time to run before the title is read, without
                                    // waiting for confirmation.
                                    case 5001:
                                        message = eventHandler.obtainMessage();
                                        message.what = 5001;
                                        eventHandler.sendMessage(message);
                                        SystemClock.sleep(100);
                                        songTitle = songs.get(currentIndex).title;
                                        output.writeUTF(songTitle);
                                        break;
                                    case 5002:
                                        message = eventHandler.obtainMessage();
                                        message.what = 5002;
                                        eventHandler.sendMessage(message);
                                        SystemClock.sleep(100);
                                        songTitle = songs.get(currentIndex).title;
                                        output.writeUTF(songTitle);
                                        break;
                                    case 5000:
                                        message = eventHandler.obtainMessage();
                                        message.what = 5000;
                                        eventHandler.sendMessage(message);
                                        SystemClock.sleep(100);
                                        // Reply for toggle: a boolean for the playing state, then
                                        // the current title.
                                        output.writeBoolean(player.isPlaying());
                                        songTitle = songs.get(currentIndex).title;
                                        output.writeUTF(songTitle);
                                        break;
                                    case 5003:
                                        // Reply is the new music volume as a percent of the
                                        // maximum, by integer division: level 7 of 15 gives 700 /
                                        // 15 = 46.
                                        volumeUp();
                                        int newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        output.writeInt(newVolume);
                                        break;
                                    case 5004:
                                        volumeDown();
                                        newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        output.writeInt(newVolume);
                                        break;
                                    case 5006:
                                        // Replaces songs with the full song list, even when a
                                        // folder playlist was selected, while playlists keeps its
                                        // old content; the reply is the text built by
                                        // getSongListText.
                                        songs = SongLoader.getAllSongs(MainActivityPlayer.this); //reload song list
                                        shuffleHistory.clear();
                                        String songTitles = getSongListText();
                                        output.writeUTF(songTitles);
                                        break;
                                    case 5007:
                                        Intent ghost = new Intent(MainActivityPlayer.this, Ghost.class);
                                        startActivity(ghost);
                                        break;
                                    case 5009:
                                        // Launches another installed app by package name;
                                        // getLaunchIntentForPackage returns null when it is not
                                        // installed, and nothing happens then.
                                        Intent launchIntent = MainActivityPlayer.this.getPackageManager().getLaunchIntentForPackage("dorletor.server");
                                        if (launchIntent != null) MainActivityPlayer.this.startActivity(launchIntent);
                                        break;
                                    // Status query that changes nothing: playing flag, then
                                    // current title.
                                    case 5010:
                                        if (player.isPlaying()) output.writeBoolean(true);
                                        else output.writeBoolean(false);
                                        songTitle = songs.get(currentIndex).title;
                                        output.writeUTF(songTitle);
                                        break;
                                    // Request layout: a count, then that many int positions in
                                    // songs; the reply is deleteSongs' boolean result.
                                    case 5011:
                                        int numOfSongs;
                                        ArrayList<Integer> songIndexes;
                                        numOfSongs = input.readInt();
                                        songIndexes = new ArrayList<>();
                                        for (i = 0; i < numOfSongs; i++) {
                                            songIndexes.add(input.readInt());
                                        }
                                        success = deleteSongs(songIndexes);
                                        output.writeBoolean(success);
                                        break;

                                    // Reply order is shuffle first, then repeat; 5013 reads them
                                    // in the same order.
                                    case 5012:
                                        output.writeBoolean(shuffleOn);
                                        output.writeBoolean(repeatOn);
                                        break;

                                    // Sets both modes as sent, acknowledges with true and updates
                                    // the two buttons on the main thread; unlike the shuffle
                                    // button, it does not switch repeat off when shuffle is turned
                                    // on.
                                    case 5013:
                                        shuffleOn = input.readBoolean();
                                        repeatOn = input.readBoolean();
                                        output.writeBoolean(true);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                repeatButton.setImageResource(repeatOn ? R.drawable.btn_repeat_focused :
                                                        R.drawable.btn_repeat);
                                                shuffleButton.setImageResource(shuffleOn ? R.drawable.btn_shuffle_focused :
                                                        R.drawable.btn_shuffle);
                                            }
                                        });
                                        break;

                                    // Any other int is forwarded as a song position, so 0 to
                                    // size-1 select a song and other values are dropped by
                                    // eventHandler, while the current title is still returned.
                                    default:
                                        message = eventHandler.obtainMessage();
                                        message.what = startCmd;
                                        eventHandler.sendMessage(message);
                                        SystemClock.sleep(100);
                                        songTitle = songs.get(currentIndex).title;
                                        output.writeUTF(songTitle);
                                        break;
                                }
                                // Streams and socket are closed here only while this loop still
                                // owns the socket.
                                if (clientSocket != null) {
                                    output.flush();
                                    output.close();
                                    input.close();
                                    clientSocket.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    if (clientSocket != null) clientSocket.close();
                                } catch (Exception closeException) {
                                    closeException.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ImageButton buttonVolumeUp, buttonVolumeDown, nextButton, previousButton, playlistButton;

        coverImage = (ImageView) findViewById(R.id.imageView);
        backgroundLayout = (LinearLayout) findViewById(R.id.linearLayoutBackground);
        buttonVolumeUp = (ImageButton) findViewById(R.id.btvlUp);
        buttonVolumeDown = (ImageButton) findViewById(R.id.btvlDown);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setFocusable(true);
        playButton.setFocusableInTouchMode(true);
        playButton.requestFocus();
        nextButton = (ImageButton) findViewById(R.id.btNext);
        previousButton = (ImageButton) findViewById(R.id.btPrev);
        playlistButton = (ImageButton) findViewById(R.id.btnPlaylist);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        seekBar = (SeekBar) findViewById(R.id.songProgressBar);
        volumeBar = (ProgressBar) findViewById(R.id.progressBar);
        currentTimeText = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalTimeText = (TextView) findViewById(R.id.songTotalDurationLabel);

        player = new MediaPlayer();
        // Short sound resource looked up by the name "pop", played by the media-key handler before
        // skipping.
        popPlayer = MediaPlayer.create(this, getResources().getIdentifier("pop", "raw", getPackageName()));
        timeFormatter = new TimeUtils();

        seekBar.setOnSeekBarChangeListener(this);
        player.setOnCompletionListener(this);
        // Shuffle preference defaults to on; only the off case needs the button image changed.
        if (!sharedPreferences.getBoolean("isShuffle", true)) {
            shuffleOn = false;
            shuffleButton.setImageResource(R.drawable.btn_shuffle);
        }

        buttonVolumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeUp();

            }
        });

        buttonVolumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeDown();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNext();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeat toggles on its own; in playNext it is checked before shuffle, so while it
                // is on the same song keeps replaying.
                if (repeatOn) {
                    repeatOn = false;
                    Toast.makeText(getApplicationContext(), getString(R.string.repeatOff), Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.btn_repeat);
                } else {
                    repeatOn = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.repeatOn), Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.btn_repeat_focused);
                }
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning shuffle on also turns repeat off, since repeat takes precedence in
                // playNext and would keep shuffle from having any effect; turning shuffle off
                // leaves repeat as it is.
                if (shuffleOn) {
                    shuffleOn = false;
                    Toast.makeText(getApplicationContext(), getString(R.string.shuffleOff), Toast.LENGTH_SHORT).show();
                    shuffleButton.setImageResource(R.drawable.btn_shuffle);
                } else {
                    shuffleOn = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.shuffleOn), Toast.LENGTH_SHORT).show();
                    repeatOn = false;
                    shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
                    repeatButton.setImageResource(R.drawable.btn_repeat);
                }
            }
        });

        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The song list goes through the shared MyApplication field rather than the
                // intent; the result comes back under request code 11 with a "songIndex" extra.
                Intent i = new Intent(MainActivityPlayer.this, PlayListActivity.class);
                i.putExtra("NameOfList", playlistNames.get(currentListIndex));
                ((MyApplication) getApplication()).songs = songs;
                i.putExtra("index", currentIndex);
                startActivityForResult(i, 11);
            }
        });

        // controlReceiver is registered system-wide for the "dorletor.music" action, while
        // mediaKeyReceiver listens only on this app's LocalBroadcastManager.
        notifier = LocalBroadcastManager.getInstance(this);
        registerReceiver(controlReceiver, new IntentFilter("dorletor.music"));
        notifier.registerReceiver(mediaKeyReceiver, new IntentFilter("dorletor.media_key"));
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // The volume bar shows the music stream level as a percent of its maximum.
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // If either storage write or phone state permission is missing, the dialog asks to request
        // storage and phone state permissions together; answering no closes the activity.
        if (Build.VERSION.SDK_INT >= 23) {
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int phoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (writePermission != PackageManager.PERMISSION_GRANTED || phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder ask = new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.lauchericon)
                        .setTitle("Music")
                        .setMessage(getString(R.string.askPermisson))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE}, 1);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                ask.show();
                return;
            }
        }

        loadSongs();
    }

    /**
     * Request 11 plays the chosen position; request 12 swaps songs to the chosen playlist without
     * starting playback, clears shuffle history and resets currentIndex to 0 when out of range,
     * e.g. index 8 with a 5-song list becomes 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result returns before data is read.
        if (resultCode == RESULT_CANCELED) return;
        if (requestCode == 11) {
            currentIndex = data.getIntExtra("songIndex", 0);
            playSong(currentIndex);
        } else if (requestCode == 12) {
            int chose = data.getIntExtra("listIndex", 0);
            songs = playlists.get(chose);
            shuffleHistory.clear();
            if (currentIndex >= songs.size()) currentIndex = 0;
            currentListIndex = chose;
            Toast.makeText(MainActivityPlayer.this, getString(R.string.playlistIsSet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadSongs();
        else finish();
    }

    /**
     * Positions refer to songs before deletion; every file is looked up and deleted before the
     * list is reloaded, so earlier deletions do not shift later positions. It runs on the server
     * thread, so the 500 ms wait for the media scanner does not block the main thread.
     */
    boolean deleteSongs(ArrayList<Integer> songIndexes) {
        try {
            for (int i : songIndexes) {
                File file = new File(songs.get(i).path);
                file.delete();
                scanMediaFile(file);
            }
            SystemClock.sleep(500);
            // The reload replaces any selected folder playlist with the full list, so shuffle
            // history is cleared and currentIndex is brought back in range.
            songs = SongLoader.getAllSongs(this); //reload song list
            shuffleHistory.clear();
            if (currentIndex >= songs.size()) currentIndex = 0;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "deleteSong: " + e.toString());
        }
        return false;
    }

    /**
     * Format: a first line with the count, then per song its 1-based number and its title on
     * separate lines; two songs A and B give "2\n1\nA\n2\nB\n".
     */
    public String getSongListText() {
        StringBuilder songListText = new StringBuilder(songs.size() + "\n");
        for (int i = 0; i < songs.size(); i++) {
            songListText.append(i + 1).append("\n").append(songs.get(i).title).append("\n");
        }
        return songListText.toString();
    }

    /**
     * After the 5005 command the client sends a boolean and a file name; the reply is true when
     * the song already exists, after which the socket is closed, or false followed by reading raw
     * bytes to the end of the stream into the Music folder and scanning the new file.
     */
    private void receiveSong(final Socket s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/");
                    // mkdir creates only the last folder level, and its result is ignored when the
                    // folder already exists.
                    directory.mkdir();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());

                    in.readBoolean(); // leading flag is ignored

                    // keep only the file name so the file stays inside the Music folder
                    String name = new File(in.readUTF()).getName();
                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/" + name;
                    File f = new File(path);
                    boolean isExisted = f.exists();
                    for (int i = 0; i < songs.size(); i++) {
                        // A name also counts as existing when it contains any current title as a
                        // substring: with a song titled "Song", an incoming "My Song.mp3" is
                        // refused.
                        if (name.contains(songs.get(i).title)) {
                            isExisted = true;
                            break;
                        }
                    }
                    if (isExisted) {
                        out.writeBoolean(true);
                        out.flush();
                        out.close();
                        in.close();
                        s.close();
                        return;
                    }

                    out.writeBoolean(false);

                    final FileOutputStream fos = new FileOutputStream(f);
                    final BufferedOutputStream bos = new BufferedOutputStream(fos);
                    int bufferSize = 20000, length;
                    byte[] bytes = new byte[bufferSize];
                    // Reads in 20000-byte chunks until read returns -1, so the transfer ends only
                    // when the client closes its side of the stream.
                    do {
                        length = in.read(bytes, 0, bufferSize);
                        if (length > -1) bos.write(bytes, 0, length);
                    } while (length > -1);
                    bos.flush();
                    bos.close();
                    fos.close();
                    in.close();
                    out.close();
                    s.close();

                    scanMediaFile(f);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns "" without an active network; below API 21 it formats WifiManager's int, whose
     * lowest byte is the first octet; on API 21 and 22 it keeps the properties of the last WIFI or
     * MOBILE network found; on 23 and above it uses the active network.
     */
    public String getIpAddress() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi == null) return "";

        if (Build.VERSION.SDK_INT < 21) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        }

        LinkProperties properties;
        if (Build.VERSION.SDK_INT < 23) {
            Network[] allNetworks = connManager.getAllNetworks();
            properties = null;
            for (Network network : allNetworks) {
                if (connManager.getNetworkInfo(network).getTypeName().equals("WIFI")
                        || connManager.getNetworkInfo(network).getTypeName().equals("MOBILE")) {
                    properties = connManager.getLinkProperties(network);
                }
            }
        } else {
            properties = connManager.getLinkProperties(connManager.getActiveNetwork());
        }

        if (properties == null) return "";

        List<LinkAddress> addresses = properties.getLinkAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i).getAddress().getHostAddress();
            // The first address containing a dot is returned, which selects IPv4 over IPv6
            // addresses; "" when none is found.
            if (address.contains(".")) return address;
        }
        return "";
    }

    /**
     * Hands both playlist structures to the chooser through MyApplication; the choice returns
     * under request code 12 with a "listIndex" extra.
     */
    public void chooseList(View view) {
        Intent intent = new Intent(getApplicationContext(), ChooseListActivity.class);
        ((MyApplication) getApplication()).playlistNames = playlistNames;
        ((MyApplication) getApplication()).playlists = playlists;
        startActivityForResult(intent, 12);
    }

    /**
     * Order of rules: an empty list only shows a toast, repeat replays the current song,
     * sequential mode advances and wraps from the last song to 0, and shuffle picks a random
     * position not in shuffleHistory.
     */
    private void playNext() {

        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (repeatOn) {
            playSong(currentIndex);
            return;
        }

        if (!shuffleOn) {//play next song in order
            if (currentIndex < (songs.size() - 1))
                currentIndex += 1;
            else currentIndex = 0;
            playSong(currentIndex);
            return;
        }
        // In shuffle mode a list of one song does not advance, so playback stops when that song
        // ends.
        if (songs.size() <= 1) return;
        Random random = new Random();
        do {
            currentIndex = random.nextInt(songs.size());
        } while (shuffleHistory.contains(currentIndex));

        // History is capped at size-2 entries: with 5 songs it keeps the last 3 picks, leaving 2
        // candidates for the do-while; with 2 songs the cap is 0, so either song may come next.
        if (shuffleHistory.size() < songs.size() - 2) {
            shuffleHistory.add(currentIndex);
        } else {
            shuffleHistory.add(currentIndex);
            shuffleHistory.remove(0);
        }
        playSong(currentIndex);
    }

    /**
     * Steps back one position, wrapping from 0 to the last song (0 becomes size, then size-1),
     * regardless of shuffle and repeat.
     */
    private void playPrevious() {
        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentIndex <= 0) {
            currentIndex = songs.size();
        }
        currentIndex -= 1;
        playSong(currentIndex);
    }

    /**
     * Pauses a playing song; when nothing has been loaded yet it starts the song at currentIndex
     * through playSong; otherwise it resumes the paused song and restarts the notification
     * service. Each branch tells the notification the new state.
     */
    public void togglePlay() {
        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (player.isPlaying()) {
                if (player != null) {
                    player.pause();
                    notifier.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(currentIndex).title).putExtra("play", false));
                    playButton.setImageResource(R.drawable.btn_play);
                }
            } else if (!songLoaded) {
                playSong(currentIndex);
            } else if (player != null) {
                startService(new Intent(this, NotificationService.class));//enable notification
                player.start();
                notifier.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(currentIndex).title).putExtra("play", true));
                playButton.setImageResource(R.drawable.btn_pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position changes during a drag are ignored; the seek happens once the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh loop so it does not move the thumb while the user drags it.
        progressHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressRunnable);
        int songDurationMillis = player.getDuration();
        // The seek bar percent is converted back to milliseconds of the song with TimeUtils before
        // seeking.
        int currentSongPositionMillis = timeFormatter.getPortionMillis(seekBar.getProgress(), songDurationMillis);
        player.seekTo(currentSongPositionMillis);
        startProgressUpdates();
    }

    /**
     * The first refresh comes 100 ms later, and progressRunnable then reposts itself.
     */
    public void startProgressUpdates() {
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Lowers the music stream one step, waits 50 ms, then shows the new level as a percent of the
     * maximum.
     */
    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, -1, AudioManager.FLAG_VIBRATE);
        SystemClock.sleep(50);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Raises the music stream one step and updates the bar in the same way as volumeDown.
     */
    public void volumeUp() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_VIBRATE);
        SystemClock.sleep(50);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Back asks for confirmation; only yes finishes the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder exit = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.lauchericon)
                .setTitle("Music")
                .setMessage(getString(R.string.exitApp))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        exit.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonControlReceiver.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonControlReceiver.class));

        unregisterReceiver(controlReceiver);

        notifier.unregisterReceiver(mediaKeyReceiver);

        player.release();
        popPlayer.release();

        stopService(new Intent(MainActivityPlayer.this, NotificationService.class));//disable notification

        SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
        editor.putBoolean("isShuffle", shuffleOn);
        editor.apply();

        // The flag is set before the socket is closed, so the accept that throws on close finds
        // serverStopped true and the server loop exits.
        serverStopped = true;

        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
