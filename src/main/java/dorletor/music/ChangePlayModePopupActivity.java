/*
 * Popup that shows and changes the play mode of a server on port 1030, at the host passed in the
 * "host" extra. onCreate stores the host and calls refreshPlayMode, which sends 5012 and reads two
 * booleans on a worker thread. Mode buttons call changeMode, which runs a ModeChangeTask; that
 * task reads this activity's host and playModeText fields. Network failures in either path end in
 * a toast through showToast.
 */
package dorletor.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ChangePlayModePopupActivity extends Activity {
    String host;
    TextView playModeText;

    public void refreshPlayMode() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket()) {
                    // Connecting waits at most 3000 ms. A timeout, refusal or unknown host falls
                    // through to the catch and the toast.
                    socket.connect(new InetSocketAddress(host, 1030), 3000);
                    DataOutputStream ds = new DataOutputStream(socket.getOutputStream());
                    DataInputStream dis = new DataInputStream(socket.getInputStream());

                    // Tell the server get playmode data
                    ds.writeInt(5012);
                    ds.flush();

                    // Get playmode data
                    final boolean shuffle = dis.readBoolean();
                    final boolean repeatOne = dis.readBoolean();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // repeatOne is checked first, so it wins when both flags are set. For
                            // example, shuffle=true and repeatOne=true shows repeat one, which is
                            // the pair ModeChangeTask sends for that button.
                            if (repeatOne)
                                playModeText.setText(getString(R.string.playMode) + " " + getString(R.string.repeatOne));
                            else if (shuffle)
                                playModeText.setText(getString(R.string.playMode) + " " + getString(R.string.shuffle));
                            else
                                playModeText.setText(getString(R.string.playMode) + " " + getString(R.string.repeatAll));
                        }
                    });

                    ds.close();
                    dis.close();
                    socket.close();
                } catch (Exception e) {
                    showToast(getString(R.string.canntConnect));
                }
            }
        });
        thread.start();
    }

    /**
     * Posts to the UI thread because both callers run on worker threads.
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ChangePlayModePopupActivity.this,
                        text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The clicked view's id picks the mode. The view itself is passed on so its text can become
     * the label if the server accepts.
     */
    public void changeMode(View view) {
        // Create new thread connect to server and change play mode
        Thread thread = new Thread(new ModeChangeTask(this, view.getId(), view));
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_playmode_popup);

        playModeText = (TextView) findViewById(R.id.tvPlayMode);

        // Get server address
        Intent intent = getIntent();
        // host must be set before refreshPlayMode, because the worker thread reads this field.
        host = intent.getStringExtra("host");
        refreshPlayMode();
    }
}
