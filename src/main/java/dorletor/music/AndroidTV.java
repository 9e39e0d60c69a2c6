/*
 * Plays the audio files listed by SongLoader through one MediaPlayer and lets a remote client
 * drive playback over TCP. onCreate starts a server thread on port 1030 that reads one int request
 * code per connection. Codes 5000 to 5002 and song indices are posted to the handler, which runs
 * playback on the UI thread; volume, playlist, delete, play-mode and file-upload requests are
 * served on the server thread itself. songs, currentIndex and the shuffle and repeat flags are
 * shared by both threads, state changes go out as local "updateNoti" broadcasts, and onDestroy
 * closes the server socket so the accept loop ends.
 */
package dorletor.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorletor.music.SongLoader.Song;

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

public class AndroidTV extends Activity implements OnCompletionListener {

    ImageButton playButton;
    TextView songTitleView;
    MediaPlayer mediaPlayer;
    /**
     * Indices recently picked in shuffle mode, which next avoids; cleared whenever songs is
     * reloaded because the indices refer to the old list.
     */
    ArrayList<Integer> playHistory = new ArrayList<>();

    private ArrayList<Song> songs = new ArrayList<>();

    private int currentIndex = 0;
    /**
     * songLoaded stays false until the first playSong, so togglePlayPause knows whether there is a
     * source to resume or must start one.
     */
    Boolean destroyed = false, repeatOne = false, shuffle = false, songLoaded = false;
    AudioManager audioManager;
    /**
     * Closed by onDestroy, which makes a blocked accept throw and lets the server loop reach its
     * destroyed check.
     */
    ServerSocket serverSocket;
    Socket clientSocket;
    LocalBroadcastManager broadcastManager;
    Message message;


    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * server thread are handled on the UI thread, where the MediaPlayer and views are touched.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 5001: // next song
                    next(playButton);
                    break;
                case 5002: // previous song
                    previous(playButton);
                    break;
                case 5000: // toggle play/pause
                    togglePlayPause();
                    break;
                default:
                    // any other code is the index of the song to play; one outside the list is ignored
                    if (msg.what < 0 || msg.what >= songs.size()) break;
                    currentIndex = msg.what;
                    playSong(currentIndex);
            }
        }
    };

    /**
     * Sends the file's URI to the media scanner after a file is written or deleted.
     */
    private void scanMediaFile(File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Serves request 5005 on its own thread so the accept loop is not held during the transfer.
     * The client sends a boolean and a UTF file name; the reply is true (and the socket closes) if
     * the song exists, otherwise false, after which raw bytes are read into the file until the
     * client ends the stream.
     */
    private void receiveSong(final Socket s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/");
                    dir.mkdir();
                    DataInputStream dis = new DataInputStream(s.getInputStream());
                    DataOutputStream dos = new DataOutputStream(s.getOutputStream());
                    // flag sent by the client; not used here
                    dis.readBoolean();
                    String fileName;
                    fileName = dis.readUTF();
                    // Only the last path component of the sent name is kept, joined to the Music
                    // folder.
                    String selectedSong = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/" + new File(fileName).getName();
                    File givenFile = new File(selectedSong);

                    boolean exist = givenFile.exists();
                    // A name also counts as existing when it contains any loaded title, e.g. title
                    // "Rain" matches "Rain (live).mp3".
                    for (int i = 0; i < songs.size(); ++i) {
                        if (fileName.contains(songs.get(i).title)) {
                            exist = true;
                            break;
                        }
                    }

                    if (exist) {
                        dos.writeBoolean(true);
                        dos.flush();
                        dos.close();
                        dis.close();
                        s.close();
                    } else {
                        dos.writeBoolean(false);

                        FileOutputStream file = new FileOutputStream(givenFile);
                        BufferedOutputStream outStream = new BufferedOutputStream(file);
                        byte[] byteArray = new byte[20000];
                        int read;

                        // Copies in 20000-byte chunks until read returns -1, which happens only
                        // once the client closes its side.
                        do {
                            read = dis.read(byteArray, 0, byteArray.length);
                            if (read > -1)
                                outStream.write(byteArray, 0, read);
                        } while (read > -1);

                        outStream.flush();
                        outStream.close();
                        file.close();
                        dis.close();
                        dos.close();
                        s.close();
                        // The rescan comes after all streams are closed, so the scanner sees the
                        // complete file.
                        scanMediaFile(givenFile);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void reloadSongs() {
        songs = SongLoader.getAllSongs(this);
        playHistory.clear();
    }

    /**
     * An index outside songs throws at the lookup and is caught below, so nothing plays and no
     * broadcast is sent. The new thread only posts back to the UI thread, so reset, prepare and
     * start run there whichever thread calls playSong.
     */
    public void playSong(int index) {
        songLoaded = true;
        try {
            final String path = songs.get(index).path;
            final String title = songs.get(index).title;

            broadcastManager.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(index).title).putExtra("play", true));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // reset returns the player to idle, which setDataSource requires
                                // even while a song is playing; prepare blocks until the file is
                                // ready.
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(path);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                playButton.setImageResource(R.drawable.btn_pause1);
                                songTitleView.setText(title);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every index refers to the list as it was before the call, since reloading happens only after
     * the loop. With 3 songs, currentIndex 2 and indices [2], the reload leaves 2 songs and
     * currentIndex falls back to 0. A failing index returns false with earlier files already
     * deleted and the list not reloaded.
     */
    boolean deleteSongs(ArrayList<Integer> indices) {
        try {
            for (int i : indices) {
                File file = new File(songs.get(i).path);
                file.delete();
                scanMediaFile(file);
            }
            SystemClock.sleep(500);
            reloadSongs();
            if (currentIndex >= songs.size()) currentIndex = 0;
            return true;
        } catch (Exception ex) {
            Log.d(MainActivityPlayer.TAG, "deleteSong: " + ex.toString());
            return false;
        }
    }

    /**
     * Reloads first, then writes the count and 1-based number/title pairs, one per line: songs "A"
     * and "B" give "2\n1\nA\n2\nB\n".
     */
    public String getPlaylistInfo() {
        reloadSongs();
        StringBuilder info = new StringBuilder().append(songs.size()).append("\n");
        for (int i = 0; i < songs.size(); ++i) {
            info.append(i + 1).append("\n").append(songs.get(i).title).append("\n");
        }
        return info.toString();
    }

    @SuppressWarnings("deprecation")
    public String getIpAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) return "";
        if (Build.VERSION.SDK_INT < 21) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        }
        LinkProperties properties;
        // On API 21 and 22 the link properties of the last WIFI or MOBILE network in the list are
        // used; from API 23 on, those of the active network.
        if (Build.VERSION.SDK_INT < 23) {
            properties = null;
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network n : networks) {
                if (connectivityManager.getNetworkInfo(n).getTypeName().equals("WIFI") || connectivityManager.getNetworkInfo(n).getTypeName().equals("MOBILE"))
                    properties = connectivityManager.getLinkProperties(n);
            }
        } else properties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());

        if (properties == null) return "";
        List<LinkAddress> linkAddresses = properties.getLinkAddresses();

        for (int i = 0; i < linkAddresses.size(); ++i) {
            String ipv4 = linkAddresses.get(i).getAddress().getHostAddress();
            // The first address written with a dot is returned, which picks an IPv4 address over
            // IPv6 ones.
            if (ipv4.contains("."))
                return ipv4;
        }
        return "";
    }

    /**
     * Three cases: pause while playing, start the current index from scratch when no song was ever
     * loaded, otherwise resume; each path sends the matching play flag in an "updateNoti"
     * broadcast.
     */
    public void togglePlayPause() {
        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mediaPlayer.isPlaying()) {
            if (mediaPlayer == null) return;
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.btn_play);
            broadcastManager.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(currentIndex).title).putExtra("play", false));
        } else if (!songLoaded) {
            playSong(currentIndex);
        } else {
            if (mediaPlayer == null) return;
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.btn_pause1);
            broadcastManager.sendBroadcast(new Intent().setAction("updateNoti").putExtra("title", songs.get(currentIndex).title).putExtra("play", true));
        }
    }

    public void volumeDown() {
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
    }

    public void volumeUp() {
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
    }

    /**
     * repeatOne replays the current index even in shuffle mode. Shuffle draws random indices until
     * one is not in playHistory. Otherwise the index steps forward, wrapping from the last song to
     * 0.
     */
    public void next(View v) {
        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (repeatOne) {
            playSong(currentIndex);
            return;
        }

        if (shuffle && songs.size() > 1) {
            Random r = new Random();
            do {
                currentIndex = r.nextInt(songs.size());
            } while (playHistory.contains(currentIndex));

            // The history holds up to size minus 2 entries, oldest dropped first. With 5 songs the
            // last 3 picks are excluded, leaving 2 candidates; with 2 or 3 songs only the latest
            // pick is kept, so 2 songs simply alternate.
            if (playHistory.size() < songs.size() - 2) {
                playHistory.add(currentIndex);
            } else {
                playHistory.add(currentIndex);
                playHistory.remove(0);
            }
        } else if (currentIndex < songs.size() - 1) {
            currentIndex++;
        } else {
            currentIndex = 0;
        }

        playSong(currentIndex);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) return;
        if (requestCode == 11) {
            currentIndex = data.getIntExtra("songIndex", 0);
            playSong(currentIndex);
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.lauchericon)
                .setTitle("Music")
                .setMessage(getString(R.string.exitApp))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(playButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_tv);

        startService(new Intent(this, NotificationService.class));

        // Remote-control server: each connection sends one request code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // statOk false marks a failure whose exception is printed on the next pass. If
                // binding port 1030 fails, that pass prints it and then returns because
                // serverSocket is still null.
                boolean statOk = false;
                Exception ex = null;

                try {
                    serverSocket = new ServerSocket(1030);
                    statOk = true;
                } catch (Exception exception) {
                    ex = exception;
                }
                while (true) {

                    if (!statOk) {
                        ex.printStackTrace();
                        statOk = true;
                        continue;
                    }

                    if (destroyed || serverSocket == null) return;
                    try {
                        // One request per connection; the reply is written and the connection
                        // closed before the next accept.
                        clientSocket = serverSocket.accept();
                        DataInputStream dis = new DataInputStream(clientSocket.getInputStream());
                        DataOutputStream dos = new DataOutputStream(clientSocket.getOutputStream());
                        int requestId = dis.readInt();

                        switch (requestId) {
                            case 5002: // previous song
                                message = handler.obtainMessage();
                                message.what = 5002;
                                handler.sendMessage(message);
                                // The 100 ms pause lets the handler act before the title is read;
                                // the handler is not awaited, so the reply carries whatever
                                // currentIndex holds after the pause.
                                SystemClock.sleep(100);
                                dos.writeUTF(songs.get(currentIndex).title);
                                break;

                            case 5000: // toggle play/pause
                                message = handler.obtainMessage();
                                message.what = 5000;
                                handler.sendMessage(message);
                                SystemClock.sleep(100);
                                // The reply is the playing flag followed by the current title.
                                dos.writeBoolean(mediaPlayer.isPlaying());
                                dos.writeUTF(songs.get(currentIndex).title);
                                break;

                            case 5001: // next song
                                message = handler.obtainMessage();
                                message.what = 5001;
                                handler.sendMessage(message);
                                SystemClock.sleep(100);
                                dos.writeUTF(songs.get(currentIndex).title);
                                break;

                            case 5003: // volume up
                                volumeUp();
                                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // Scaled to a percentage with integer division: 7 of a maximum 15
                                // gives 700 / 15 = 46.
                                volume = 100 * volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                dos.writeInt(volume);
                                break;

                            case 5004: // volume down
                                volumeDown();
                                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                volume = 100 * volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                dos.writeInt(volume);
                                break;

                            case 5005: // receive a song file; the socket is handed over
                                // receiveSong now owns the socket; clearing the field makes the
                                // closing step below leave it open.
                                receiveSong(clientSocket);
                                clientSocket = null;
                                break;

                            case 5006: // playlist info
                                String playlistInfo = getPlaylistInfo();
                                dos.writeUTF(playlistInfo);
                                break;

                            case 5007: // launch Ghost screen
                                Intent intent = new Intent(AndroidTV.this, Ghost.class);
                                startActivity(intent);
                                break;

                            case 5010: // playback state and current title
                                if (mediaPlayer.isPlaying())
                                    dos.writeBoolean(true);
                                else
                                    dos.writeBoolean(false);
                                dos.writeUTF(songs.get(currentIndex).title);
                                break;

                            case 5011: // delete songs by index
                                // The request body is a count followed by that many int indices;
                                // the reply is deleteSongs' success flag.
                                int size = dis.readInt();
                                ArrayList<Integer> toDeleteIndex = new ArrayList<>();
                                for (int i = 0; i < size; ++i)
                                    toDeleteIndex.add(dis.readInt());

                                boolean stat = deleteSongs(toDeleteIndex);
                                dos.writeBoolean(stat);

                                break;

                            case 5012: // get play mode
                                // Both play-mode requests use the same order: shuffle first, then
                                // repeatOne.
                                dos.writeBoolean(shuffle);
                                dos.writeBoolean(repeatOne);
                                break;

                            case 5013: // set play mode
                                shuffle = dis.readBoolean();
                                repeatOne = dis.readBoolean();
                                dos.writeBoolean(true);
                                break;

                            default:
                                // any other code is the index of the song to play
                                message = handler.obtainMessage();
                                // An index outside the list is dropped by the handler, but the
                                // reply still carries the title at currentIndex.
                                message.what = requestId;
                                handler.sendMessage(message);
                                SystemClock.sleep(100);
                                dos.writeUTF(songs.get(currentIndex).title);
                                break;
                        }

                        if (clientSocket != null) {
                            dos.flush();
                            dis.close();
                            dos.close();
                            clientSocket.close();
                        }
                    }
                    catch (Exception exception) {
                        // Any failure, such as reading a title from an empty playlist, closes the
                        // client socket; the next pass prints the exception and goes back to
                        // accepting.
                        statOk = false;
                        ex = exception;
                        try {
                            if (clientSocket != null) clientSocket.close();
                        } catch (Exception closeException) {
                            closeException.printStackTrace();
                        }
                    }
                }
            }
        }).start();

        TextView ip = findViewById(R.id.tvip);
        // Shows this device's IPv4 address, which the remote client needs to reach port 1030.
        String ipAddr = getIpAddress();
        ip.setText(ipAddr);

        songTitleView = findViewById(R.id.tvSong);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        mediaPlayer = new MediaPlayer();
        // Each finished song triggers onCompletion and so advances through next.
        mediaPlayer.setOnCompletionListener(this);

        message = handler.obtainMessage();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startService(new Intent(this, NotificationService.class));
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // On API 23 and later, a missing storage or phone-state permission shows a dialog. Yes
        // requests both under request code 1, and onRequestPermissionsResult then loads the songs;
        // no closes the activity. The return skips reloadSongs until then.
        if (Build.VERSION.SDK_INT >= 23) {
            String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String phoneState = Manifest.permission.READ_PHONE_STATE;
            int hasWritePermission = checkSelfPermission(write);
            int hasPhoneStatePermission = checkSelfPermission(phoneState);

            if (hasWritePermission != PackageManager.PERMISSION_GRANTED || hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.lauchericon)
                        .setTitle("Music")
                        .setMessage(getString(R.string.askPermisson))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                return;
            }
        }
        this.reloadSongs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the player, setting destroyed and closing the server socket together stop
        // playback and end the server thread.
        mediaPlayer.release();
        stopService(new Intent(this, NotificationService.class));
        destroyed = true;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the storage-write permission, decides; the phone-state result is
        // not checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.reloadSongs();
        else finish();
    }

    /**
     * Passes the list through the application object rather than the intent; the chosen index
     * comes back to onActivityResult under request code 11.
     */
    public void openList(View v) {
        Intent openList = new Intent(this, PlayListActivity.class);
        openList.putExtra("NameOfList", getString(R.string.allSongs));
        ((MyApplication) getApplication()).songs = songs;
        openList.putExtra("index", currentIndex);
        startActivityForResult(openList, 11);
    }

    public void previous(View v) {
        if (songs.size() == 0) {
            Toast.makeText(this, "Playlist is empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Steps back and wraps from 0 to the last index, e.g. 5 songs and index 0 give 4; shuffle
        // and repeatOne are not consulted.
        currentIndex = ((currentIndex > 0) ? currentIndex : songs.size()) - 1;
        playSong(currentIndex);
    }
}
