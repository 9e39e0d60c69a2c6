package dorletor.music;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The remote control of the remote-job tests, started after its guide was seen. */
abstract class RemoteHost extends HostTest {

    /** Every text the status line of the last opened remote control showed. */
    final List<String> shown = new CopyOnWriteArrayList<>();

    /** Opens the remote control with the given saved server address (none if null). */
    MainActivityController remote(String serverIP) {
        prefs().edit().putBoolean("guide", false).putString("serverIP", serverIP).commit();
        ActivityController<MainActivityController> controller =
                Robolectric.buildActivity(MainActivityController.class, Start.launcher("remote")).create();
        opened.add(controller);
        shown.clear();
        controller.get().songTextView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    /** Opens the remote control on the player at 127.0.0.1 once it tested it and showed the player's title. */
    MainActivityController connected(String title) throws InterruptedException {
        MainActivityController remote = remote("127.0.0.1");
        until(() -> shown.contains("Server ok") && shown.contains(title));
        return remote;
    }

    /** Runs the main looper for the given time while the app's threads work. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle()) Thread.sleep(10);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
