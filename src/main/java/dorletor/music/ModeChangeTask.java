/*
 * Runnable run on a worker thread that sends a new play mode to the owner's host on port 1030. It
 * writes 5013 and then a pair of booleans chosen by the button id, in the same
 * shuffle-then-repeatOne order that refreshPlayMode reads. It then waits for one boolean reply and
 * passes it to a UiUpdateRunnable on the UI thread. Any exception produces a toast and a debug log
 * entry.
 */
package dorletor.music;

import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class ModeChangeTask implements Runnable {
    final ChangePlayModePopupActivity owner;
    final int modeId;
    final View view;

    ModeChangeTask(ChangePlayModePopupActivity changePlayModePopupActivity, int id, View v) {
        owner = changePlayModePopupActivity;
        modeId = id;
        view = v;
    }

    @Override
    public void run() {
        // Connect to the server
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(owner.host, 1030), 3000);
            DataOutputStream ds = new DataOutputStream(socket.getOutputStream());
            DataInputStream dis = new DataInputStream(socket.getInputStream());

            // Tell the server to receive data
            ds.writeInt(5013);

            // The pairs are repeat all (false, false), repeat one (true, true) and shuffle (true,
            // false). Any other id writes only the 5013 code.
            switch (modeId) {
                case R.id.btModeRepeatAll: {
                    // loop all
                    ds.writeBoolean(false);
                    ds.writeBoolean(false);
                    break;
                }
                case R.id.btModeRepeatOne: {
                    // loop 1
                    ds.writeBoolean(true);
                    ds.writeBoolean(true);
                    break;
                }
                case R.id.btModeShuffle: {
                    // shuffle
                    ds.writeBoolean(true);
                    ds.writeBoolean(false);
                    break;
                }
            }
            ds.flush();

            // Get respond from server
            final boolean accept = dis.readBoolean();
            // accept is final so the UI-thread runnable can use it after this thread moves on.
            owner.runOnUiThread(new UiUpdateRunnable(this, accept));

            ds.close();
            dis.close();
            socket.close();
        } catch (Exception e) {
            owner.showToast(owner.getString(R.string.canntConnect));
            Log.d(MainActivityPlayer.TAG, "run: " + e.toString());
        }
    }
}
