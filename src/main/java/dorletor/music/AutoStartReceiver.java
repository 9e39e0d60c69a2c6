/*
 * Sets MyApplication.bootCompleted when any broadcast arrives, then does nothing more if the
 * "server" setting is false. Otherwise it starts AndroidTV in television UI mode, or
 * MainActivityPlayer in any other mode. In both cases a background thread brings the home screen
 * to the front two seconds later.
 */
package dorletor.music;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;

public class AutoStartReceiver extends BroadcastReceiver {
    public AutoStartReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Mark the app as started at boot
        ((MyApplication) context.getApplicationContext()).bootCompleted = true;

        // Skip if the server is not set to start on boot
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The default is true, so a device with no saved setting still launches the player.
        if (!pref.getBoolean("server", true))
            return;

        // Start the appropriate activity
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        Thread thr;
        // Only the UI mode type picks the branch. The two branches differ only in which activity
        // they start.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Intent i = new Intent(context, AndroidTV.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            // Launch the default launcher after 2 seconds
            thr = new Thread(new Runnable() {
                public void run() {
                    // The sleep runs on the worker thread so onReceive can return at once. The
                    // home intent then lands after the player activity has been started.
                    SystemClock.sleep(2000);
                    context.startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        } else {
            Intent i = new Intent(context, MainActivityPlayer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            thr = new Thread(new Runnable() {
                public void run() {
                    SystemClock.sleep(2000);
                    context.startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
        // Exactly one of the two threads is created, and it is started here.
        thr.start();
    }
}
