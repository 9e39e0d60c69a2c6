package dorletor.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Turns every broadcast it receives into a new "dorletor.media_key" intent with no extras. Nothing
 * from the incoming intent is passed on.
 */
public class MediaButtonControlReceiver extends BroadcastReceiver {
    public MediaButtonControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dorletor.media_key"));
    }
}
