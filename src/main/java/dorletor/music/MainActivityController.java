/*
 * A remote-control screen for a music server on the local network, using short TCP connections on
 * port 1030. Each action opens a socket, writes an int command code with DataOutputStream, reads
 * the reply that code expects, and posts UI changes back through runOnUiThread. The server address
 * lives in serverIpEdit. It is loaded from the "setting" preferences in onCreate, saved in onStop,
 * and filled in by searchServer2, which probes the current Wi-Fi subnet in parallel. Uploads,
 * batch sends and deletes start from onActivityResult and, once the server replies, request the
 * playlist again with command 5006. Separately, checkForUpdate asks a fixed remote host for update
 * and notice messages at startup.
 */
package dorletor.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Its fields are shared between the UI thread and the worker threads that each network action
 * starts.
 */
public class MainActivityController extends Activity {
    /**
     * Stops a second scan from starting while one runs. searchServer2 sets it, and its watcher
     * thread clears it seven seconds later.
     */
    boolean searching = false;
    /**
     * Set by a long press on the previous button, and checked by the long-press handler of the
     * next button.
     */
    boolean devMode = false;

    ImageButton prevButton;
    ImageButton playButton;
    ImageButton nextButton;
    ImageButton openListButton;
    ImageButton volumeUpButton;
    ImageButton volumeDownButton;
    EditText serverIpEdit;
    TextView songTextView;
    /**
     * Opened again for each 5006 reply, overwriting the private file "list".
     */
    FileOutputStream listOutputStream;

    /**
     * Reset before a scan and set on the UI thread by a successful probe. The scan's watcher reads
     * it after seven seconds to decide whether to show the retry dialog.
     */
    boolean serverFound = false;
    /**
     * Set in onActivityResult so that the next onResume skips its status refresh.
     */
    boolean returningFromResult = false;

    /**
     * Runs on its own thread. It sends "updateMusicRemote" and splits the single UTF reply on
     * newlines. Field 0 is compared as a number, 1 and 2 are the dialog title and text, and 3 is
     * the link the dialog opens. Field 4 is the notice flag, 5 the notice id, 6 and 7 the notice
     * texts, 8 the notice link and 9 the force flag. A failed connection, a reply with too few
     * fields or a non-numeric field 0 ends in the catch, which only logs.
     */
    void checkForUpdate(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // Gives up on connecting after 5000 ms.
                    socket.connect(new InetSocketAddress("music-remote.example", 1025), 5000);

                    DataInputStream distream = new DataInputStream(socket.getInputStream());
                    DataOutputStream dostream = new DataOutputStream(socket.getOutputStream());

                    dostream.writeUTF("updateMusicRemote");

                    String[] parts = distream.readUTF().split("\n");


                    SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
                    // The dialog appears only when field 0 is greater than 34. For example, "35"
                    // shows it and "34" does not.
                    if (Integer.valueOf(parts[0]) > 34) {


                        // Forced mode applies only when field 9 is exactly "forceUpdate".
                        final boolean forceUpdate = parts[9].equals("forceUpdate");

                        // Dialogs must be built on the UI thread, so construction is posted there
                        // from the worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityController.this);
                                builder.setIcon(R.mipmap.lauchericon).setTitle(parts[1]).setMessage(parts[2]).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[3]));
                                        startActivity(browserIntent);

                                        // In forced mode, pressing OK opens the link and then
                                        // closes this screen.
                                        if(forceUpdate){
                                            finish();
                                        }

                                    }
                                });
                                // A forced dialog cannot be dismissed with back and has no cancel
                                // button, so OK is the only way out.
                                if (forceUpdate) {
                                    builder.setCancelable(false);
                                } else {
                                    builder.setNegativeButton(R.string.cancel, null);
                                }
                                builder.show();
                            }
                        });
                    }

                   Log.d(MainActivityPlayer.TAG, "run: "+parts[4]+parts[5]+parts[6]+parts[7]+parts[8]);

                    // Each notice is shown once per id. It is posted only when field 4 is "notify"
                    // and field 5 differs from the stored "messID".
                    if(parts[4].equals("notify")&&!prefs.getString("messID","").equals(parts[5])) {

                        // The new id is stored before the notification is built, so the same
                        // notice is not posted again on a later start.
                        prefs.edit().putString("messID",parts[5]).apply();

                        Intent notificationIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(parts[8]));
                        PendingIntent contentIntent = PendingIntent.getActivity(MainActivityController.this, 0, notificationIntent, 0);

                        NotificationManager mNotificationManager = (NotificationManager)  getSystemService(NOTIFICATION_SERVICE);

                        // From Android 8 a notification needs a channel. Creating a channel with
                        // an id that already exists does not add a second one.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        {
                        // The id of the channel.
                        String id = "Remote.update";
                        // The user-visible name of the channel.
                        CharSequence name = "Remote.updateName";

                        NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(mChannel);
                        }
                        // A custom layout whose two text views receive fields 6 and 7.
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout2);
                        remoteViews.setTextViewText(R.id.tv1, parts[6]);
                        remoteViews.setTextViewText(R.id.tv2, parts[7]);

                        // The channel id here must match the one created above, or the
                        // notification has no channel on Android 8 and later.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivityController.this, "Remote.update");
                        builder.setSmallIcon(R.drawable.sync);
                        builder.setColor(Color.GREEN);
                        builder.setAutoCancel(true);
                        builder.setContentIntent(contentIntent);
                        builder.setContent(remoteViews);
                        builder.setOngoing(false);


                                // The fixed notification id means a newer notice replaces an
                                // earlier one that is still shown.
                                mNotificationManager.notify(25121995, builder.build());
                                Log.d(MainActivityPlayer.TAG, "run: noti");
                    }


                    socket.close();
                } catch (Exception e) {
                    Log.d(MainActivityPlayer.TAG, "run: "+e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends one command code over a fresh connection to the address in serverIpEdit, then reads
     * the reply shaped for that code. 5000 and 5010 return a playing flag and a title. 5001 and
     * 5002 return the new title. 5003 and 5004 return the volume. 5006 returns the playlist text.
     * 5005 and 5007 return nothing. Any other value is sent as a song index and returns its title.
     * The only address check is for a dot, so "" or "localhost" stop at a toast.
     */
    public void sendCommand(final int command) {

        if (!serverIpEdit.getText().toString().contains(".")) {
            showToast(getString(R.string.findServerFirst));
            return;
        }
        // Network work must stay off the UI thread. The address is read again inside the worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // Unlike the upload methods, this connect has a 3000 ms timeout.
                    socket.connect(new InetSocketAddress(serverIpEdit.getText().toString(), 1030), 3000);
                    final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    final DataInputStream datainStream = new DataInputStream(socket.getInputStream());

                    dataOutputStream.writeInt(command);
                    // Flushes so the code reaches the server before the reads below block waiting
                    // for its answer.
                    dataOutputStream.flush();


                    switch (command) {
                        // Play toggle (5000) and status refresh (5010) share one reply shape. The
                        // button shows the pause icon while something is playing.
                        case 5000:
                        case 5010:
                            final boolean isPlaying = datainStream.readBoolean();
                            final String title = datainStream.readUTF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isPlaying) {
                                        playButton.setImageResource(R.drawable.btn_pause);
                                    } else {
                                        playButton.setImageResource(R.drawable.btn_play);
                                    }
                                    songTextView.setText(title);
                                }
                            });
                            break;
                        // After next or previous, the label takes the returned title and the
                        // button switches to pause.
                        case 5001:
                            final String nextTitle = datainStream.readUTF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(nextTitle);
                                    playButton.setImageResource(R.drawable.btn_pause);
                                }
                            });
                            break;
                        case 5002:
                            final String previousTitle = datainStream.readUTF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(previousTitle);
                                    playButton.setImageResource(R.drawable.btn_pause);
                                }
                            });
                            break;
                        // The volume reply is an int shown as a percentage. For example, 40 shows
                        // "40%".
                        case 5003:
                            final int volumeAfterUp = datainStream.readInt();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(volumeAfterUp + "%");
                                }
                            });
                            break;
                        case 5004:
                            final int volumeAfterDown = datainStream.readInt();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(volumeAfterDown + "%");
                                }
                            });
                            break;
                        case 5006:
                            // readUTF reads a two-byte length prefix, so the whole list arrives as
                            // one modified-UTF-8 string.
                            final String listReceived = datainStream.readUTF();
                            // MODE_PRIVATE replaces any earlier content, so the file holds only
                            // the latest list. String.getBytes uses the default charset, which is
                            // UTF-8 on Android.
                            listOutputStream = openFileOutput("list", MODE_PRIVATE);
                            listOutputStream.write(listReceived.getBytes());
                            listOutputStream.close();
                            // showToast posts to the UI thread itself, so it can be called from
                            // this worker.
                            showToast(getString(R.string.listUpdated));
                            break;
                        // No reply is read for 5005 or 5007. For 5007, the label changes only
                        // after the socket is closed.
                        case 5005:
                        case 5007:
                            break;
                        default:
                            // any other command is a song index: the server answers with the song title
                            final String playedTitle = datainStream.readUTF();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(playedTitle);
                                    playButton.setImageResource(R.drawable.btn_pause);
                                }
                            });
                            break;
                    }

                    dataOutputStream.close();
                    datainStream.close();
                    socket.close();

                    if (command == 5007) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songTextView.setText("ghost played");
                            }
                        });
                    }

                } catch (Exception e) {
                    // A refused connection, a timeout and a short or broken reply all end in this
                    // same toast.
                    showToast(getString(R.string.canntConnect));
                }
            }
        }).start();

    }

    /**
     * Starts one thread per host. On success it updates the field, the label and serverFound on
     * the UI thread, then requests the playlist. If several hosts answer, each overwrites the
     * field, so the last one to answer is kept.
     */
    public void probeServer(final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {


                // Blocks this thread for up to five seconds when the host does not answer.
                if (isServerReachable(host)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            serverIpEdit.setText(host);
                            songTextView.setText(getString(R.string.serverFound));
                            serverFound = true;
                            // getList ignores its View argument. songTextView is passed only to
                            // fit the signature.
                            getList(songTextView);
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * Protocol: the command code 5005, the play flag and the bare file name, then one boolean
     * reply saying whether the server already has that name. If it does, everything is closed and
     * a toast is shown. Otherwise the raw file bytes follow with no length prefix, and closing the
     * stream marks the end of the file. On success it waits one second and then asks for the
     * updated playlist with 5006.
     */
    public void uploadSong(final String songPaths, final String songTitle, final boolean isPlay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket(serverIpEdit.getText().toString(), 1030);
                    final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataOutputStream.writeInt(5005);
                    dataOutputStream.flush();
                    File file = new File(songPaths);
                    int datasent = 0;
                    byte[] mybytearray = new byte[1024];
                    FileInputStream myFis = new FileInputStream(file);
                    String FileName = file.getName();
                    dataOutputStream.writeBoolean(isPlay);
                    dataOutputStream.writeUTF(FileName);
                    DataInputStream distr = new DataInputStream(socket.getInputStream());
                    // true means the server already has a song with this file name, so nothing is
                    // uploaded.
                    Boolean isExist = distr.readBoolean();
                    if (isExist) {
                        distr.close();
                        dataOutputStream.close();
                        myFis.close();
                        socket.close();
                        showToast(getString(R.string.songExist));

                        return;
                    }
                    int readindex = 0;
                    int bytesRead = 0;

                    // Reads up to 1024 bytes at a time. The last chunk can be shorter, which is
                    // why only bytesRead bytes are written.
                    while ((bytesRead = myFis.read(mybytearray, 0, 1024)) != -1) {
                        dataOutputStream.write(mybytearray, 0, bytesRead);
                        readindex++;
                        // Progress is reported once per 100 chunks of 1024 bytes. For example, a
                        // 250 KB file shows 100 KB, then 200 KB, and the remaining 50 KB is never
                        // shown.
                        if (readindex == 100) {
                            readindex = 0;

                            datasent += 100;
                            final int finalDatasent = datasent;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText(finalDatasent + " " + "KB");
                                }
                            });

                        }

                    }

                    myFis.close();
                    dataOutputStream.flush();
                    // Closing the output is how the end of the file is signalled, since no length
                    // was sent.
                    dataOutputStream.close();
                    socket.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songTextView.setText(getString(R.string.songisSent));
                            // With autoplay on, the song title immediately replaces the "sent"
                            // message.
                            if (isPlay) {
                                songTextView.setText(songTitle);
                            }
                        }
                    });
                    SystemClock.sleep(1000);
                    // sendCommand starts its own thread, which refreshes the stored playlist.
                    sendCommand(5006);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("fatal", e.toString());
                    showToast("Send fail! " + e.toString());
                }
            }
        }).start();


    }

    /**
     * Runs its address check on the calling thread, which is the UI thread when called from
     * onActivityResult. It then sends 5011, the number of indices and each index as an int, and
     * reads one boolean result. An empty list sends a count of 0 and no indices.
     */
    public void deleteSongs(final ArrayList<Integer> listIndex) {
        if (!serverIpEdit.getText().toString().contains(".")) {
            Toast.makeText(MainActivityController.this, R.string.noServer, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the thread starts, so the user sees feedback at once.
        songTextView.setText(getString(R.string.deleting));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(serverIpEdit.getText().toString(), 1030)) {
                    final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataOutputStream.writeInt(5011);

                    dataOutputStream.writeInt(listIndex.size());
                    for (int i : listIndex) {
                        dataOutputStream.writeInt(i);
                    }

                    dataOutputStream.flush();

                    DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
                    final boolean done = dataInputStream.readBoolean();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            songTextView.setText(done ? getString(R.string.deleteDone) : "Delete fail!");
                        }
                    });


                    // Reached after either a true or a false reply, so the list is refreshed in
                    // both cases. An exception skips the refresh.
                    sendCommand(5006);

                } catch (final Exception e) {

                    // The exception text is shown on the UI thread, because a toast cannot be made
                    // from this worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivityController.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Asks for the play state and title with 5010. Called from onResume.
     */
    public void refreshStatus() {
        sendCommand(5010);
    }

    /**
     * Sends the songs one after another on a single thread, opening a new connection per file.
     * Each uses the same exchange as uploadSong with the play flag false. Files the server already
     * has are skipped but still counted. For three songs the label goes "Sending: 0/3", "1/3",
     * "2/3", "3/3". An exception stops the loop, and songs sent before it stay on the server. No
     * address check is made first.
     */
    public void sendSongs(final ArrayList<SongLoader.Song> listToSend) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songTextView.setText("Sending: " + 0 + "/" + listToSend.size());
                        }
                    });

                    for (int i = 0; i < listToSend.size(); i++) {

                        Socket socket = new Socket(serverIpEdit.getText().toString(), 1030);


                        DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());

                        final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());

                        File file = new File(listToSend.get(i).path);
                        byte[] mybytearray = new byte[1024];
                        FileInputStream myFis = new FileInputStream(file);
                        String FileName = file.getName();
                        dataOutputStream.writeInt(5005);

                        dataOutputStream.writeBoolean(false);
                        dataOutputStream.writeUTF(FileName);
                        // A final copy of the loop index, because the runnables below can only
                        // capture effectively final values.
                        final int currentIndex = i;
                        // A true reply means the name already exists. The file is skipped, but
                        // progress still advances.
                        if (dataInputStream.readBoolean()) {

                            myFis.close();
                            dataOutputStream.flush();
                            dataOutputStream.close();
                            socket.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songTextView.setText("Sending: " + (currentIndex + 1) + "/" + listToSend.size());
                                }
                            });
                            continue;

                        }
                        int bytesRead = 0;
                        // The raw bytes follow with no length. Closing the socket below marks the
                        // end of this file.
                        while ((bytesRead = myFis.read(mybytearray, 0, 1024)) != -1) {

                            dataOutputStream.write(mybytearray, 0, bytesRead);


                        }

                        myFis.close();
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        socket.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songTextView.setText("Sending: " + (currentIndex + 1) + "/" + listToSend.size());
                            }
                        });


                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songTextView.setText(getString(R.string.sendComlete));
                            Toast.makeText(MainActivityController.this,getString(R.string.sendComlete), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // After every song has been handled, waits one second and requests the
                    // playlist with 5006.
                    SystemClock.sleep(1000);
                    sendCommand(5006);

                } catch (final Exception e) {
                    // Any failure, including a missing file or a refused connection, ends the
                    // whole batch with a toast and a label message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songTextView.setText("Send fail!");
                            Toast.makeText(MainActivityController.this, "Send fail! " + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).start();

    }

    /**
     * Returns true only when a TCP connection to port 1030 on the host opens within five seconds.
     * Every exception counts as unreachable. It blocks, so callers run it on worker threads.
     */
    public boolean isServerReachable(String host) {


        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, 1030), 5000);
            socket.close();
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Can be called from any thread, because the toast is always created inside runOnUiThread.
     */
    public void showToast(final String str) {

        runOnUiThread(new Runnable() {

            @Override

            public void run() {
                Toast.makeText(MainActivityController.this, str, Toast.LENGTH_SHORT).show();
            }

        });


    }

    /**
     * Uses the same dot check as sendCommand, then passes the address to the popup as the "host"
     * extra.
     */
    public void changePlayMode(View v) {
        if (!serverIpEdit.getText().toString().contains(".")) {
            showToast(getString(R.string.findServerFirst));
            return;
        }
        startActivity(new Intent(this, ChangePlayModePopupActivity.class).putExtra("host", serverIpEdit.getText().toString()));
    }

    /**
     * onActivityResult acts on the result code the picker returns, not on this request code.
     */
    public void deleteSong(View v) {
        startActivityForResult(new Intent(this, PlayListActivityDeleteSong.class), 16);
    }

    /**
     * Requests the playlist with 5006. The View argument is not used.
     */
    public void getList(View v) {
        sendCommand(5006);
    }


    /**
     * Dispatches on resultCode, where 15 plays an index, 13 uploads one song, 14 sends a batch and
     * 16 deletes. A null data Intent is ignored. The flag is set first so the onResume that
     * follows does not overwrite the label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        returningFromResult = true;
        if (data != null) {
            if (resultCode == 15) {
                // The index falls back to 0 if the extra is missing. It is sent as the command
                // itself, so sendCommand handles it in its default branch and reads back a title.
                int songIndex = data.getIntExtra("songIndex",0);
                String songTitle = data.getStringExtra("songTitle");
                songTextView.setText(songTitle);
                sendCommand(songIndex);
            } else if (resultCode == 13) {
                // When the "server" setting is true, which is also its default, a broadcast with
                // action "dorletor.music" and extra "2" set to -1 is sent before the upload
                // starts.
                if (getSharedPreferences("setting", MODE_PRIVATE).getBoolean("server",true)) {
                    Intent intent = new Intent("dorletor.music");
                    intent.putExtra("2", -1);
                    sendBroadcast(intent);
                }
                uploadSong(data.getStringExtra("songPath"), data.getStringExtra("songTitle"), data.getBooleanExtra("autoPlay", false));
            } else if (resultCode == 14) {
                if (getSharedPreferences("setting", MODE_PRIVATE).getBoolean("server",true)) {
                    Intent intent = new Intent("dorletor.music");
                    intent.putExtra("2", -1);
                    sendBroadcast(intent);
                }
                // The extra is cast without a check to a list of Song objects.
                sendSongs((ArrayList<SongLoader.Song>) data.getSerializableExtra("listToSend"));
            } else if (resultCode == 16) {
                deleteSongs((ArrayList<Integer>) data.getSerializableExtra("listToDelete"));
            }
        }

    }

    /**
     * Binds the views and maps the buttons to command codes: volume up 5003, volume down 5004,
     * previous 5002, play 5000, next 5001. It then restores the saved address and either shows the
     * guide on first launch or checks the server in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
        setContentView(R.layout.activity_main_controller);
        prevButton = findViewById(R.id.btPrev);
        playButton = findViewById(R.id.btPlay);
        nextButton = findViewById(R.id.btNext);
        openListButton = findViewById(R.id.btOpenList);
        volumeUpButton = findViewById(R.id.btvlUp);
        volumeDownButton = findViewById(R.id.btvlDown);
        serverIpEdit = findViewById(R.id.et1);
        songTextView = findViewById(R.id.tvSong);

        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(5003);
            }
        });


        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(5004);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(5002);
            }
        });

        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so releasing the button also
                // runs the click listener and sends 5002.
                devMode=true;


                return false;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(5000);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(5001);
            }
        });

        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Puts the fixed remote host into the address field, but only after the previous
                // button has been long-pressed.
                if(devMode){
                    serverIpEdit.setText("music-remote.example");
                }
                return false;
            }
        });
        openListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivityController.this, PlaylistActivityForSendIndex.class), 12);
            }
        });

        volumeUpButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Because false is returned, releasing after this long press also fires the normal
                // click, which sends 5003.
                sendCommand(5007);

                return false;
            }
        });

        // Restores the last address saved in onStop, or an empty string if none was saved.
        serverIpEdit.setText(prefs.getString("serverIP", ""));

        // The guide shows once, and the flag is cleared, so the automatic server check starts from
        // the next launch.
        if (prefs.getBoolean("guide",true)) {
            startActivity(new Intent(this, GuideActivity.class));
            prefs.edit().putBoolean("guide", false).apply();
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An empty field starts a scan, and a field containing a dot is tested. Any
                    // other text does nothing. searchServer2 is called from this worker, and its
                    // UI updates go through runOnUiThread.
                    if (serverIpEdit.getText().toString().equals("")) {
                        searchServer2(serverIpEdit);
                    } else if (serverIpEdit.getText().toString().contains(".")) {
                        final boolean connectTestResult = isServerReachable(serverIpEdit.getText().toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectTestResult) {
                                    songTextView.setText("Server ok");
                                } else {
                                    songTextView.setText(getString(R.string.searchSearverAgain));
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        // Runs on every onCreate, independently of the local server checks.
        checkForUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request gives empty arrays. Only the first result is checked, and if it is
        // not granted the screen closes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();

        }
    }

    /**
     * Right after returning from a picker, one refresh is skipped so that the label set in
     * onActivityResult is not replaced by the 5010 status reply.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (returningFromResult) {
            returningFromResult = false;
            return;
        }
        refreshStatus();

        returningFromResult = false;
    }

    @Override
    protected void onStop() {
        // The address is saved only if it contains a dot, so an empty or partial field keeps the
        // previously saved one.
        super.onStop();
        if (serverIpEdit.getText().toString().contains(".")){
        SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();

        editor.putString("serverIP", serverIpEdit.getText().toString());

        editor.apply();
        }

    }

    /**
     * Scans the current Wi-Fi subnet by probing hosts 1 to 254, skipping this device, each on its
     * own thread. After seven seconds a watcher thread clears the searching flag and offers a
     * rescan if nothing answered. It does nothing while a scan is already running or when there is
     * no active network, and on a mobile connection it shows a toast instead of scanning. The View
     * argument is not used.
     */
    public void searchServer2(View v) {
        if (searching) {
            return;
        }
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


        if (connManager.getActiveNetworkInfo() == null) {
            showToast(getString(R.string.noNetwork));
            return;
        }


        // A network whose type name contains "mobile" gets a toast asking for Wi-Fi, and no scan
        // starts.
        if (connManager.getActiveNetworkInfo().getTypeName().toLowerCase().contains("mobile")) {
            showToast(getString(R.string.pleaseConnectWifi));
        } else {
            String deviceAddress;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WifiManager returns the IPv4 address as an int with the first octet in the low byte.
            // For example, 0x1701A8C0 formats as 192.168.1.23.
            int ip = wm.getConnectionInfo().getIpAddress();

            deviceAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songTextView.setText(getString(R.string.searching));
                }
            });

            String subnet = deviceAddress.substring(0, deviceAddress.lastIndexOf(".") + 1);
            int deviceIP = Integer.valueOf(deviceAddress.substring(deviceAddress.lastIndexOf(".") + 1));

            searching = true;

            serverFound = false;
            for (int i = 1; i < 255; i++) {
                if (i != deviceIP)
                    probeServer(subnet + i);
            }

            // Waits 7000 ms, which is longer than the five-second probe timeout, before checking
            // serverFound. The rescan button in the dialog calls searchServer2 again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(7000);
                    searching = false;
                    if (!serverFound) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searching = false;
                                songTextView.setText(getString(R.string.noServer));
                                new AlertDialog.Builder(MainActivityController.this).setIcon(R.mipmap.lauchericon).setTitle(getString(R.string.retry)).setMessage(getString(R.string.retryNoti)).setPositiveButton(getString(R.string.rescan), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        searchServer2(songTextView);
                                    }
                                }).setNegativeButton("Ok", null).show();

                            }
                        });
                    }
                }
            }).start();

        }

    }

    /**
     * From Android 6, the storage permission is checked at runtime, and only write access is
     * tested. If it is missing, both read and write are requested and the method returns, so the
     * user has to tap again after granting. The picker is opened with request code 13, and its
     * result code 13 leads to uploadSong.
     */
    public void sendSong(View v) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }

        }

        startActivityForResult(new Intent(this, PlayListActivitySendSong.class), 13);
    }
}
