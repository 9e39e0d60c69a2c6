/*
 * Shows activity_ghost and, on a background thread, waits one second before playing the raw
 * resource named "ghost". The player releases itself when playback completes. The activity
 * finishes after a further eight seconds, whether or not the sound is still playing.
 */
package dorletor.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;

public class Ghost extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost);

        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(1000);
                // The resource id is looked up by name when this runs, not through a generated R
                // constant.
                MediaPlayer mp = MediaPlayer.create(Ghost.this, getResources().getIdentifier("ghost", "raw",
                        getPackageName()));
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
                SystemClock.sleep(8000);
                finish();
            }
        }).start();
    }
}
