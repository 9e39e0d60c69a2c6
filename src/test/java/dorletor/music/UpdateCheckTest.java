/*
 * Checks what the remote control does with the update record served over the local host: an
 * optional or forced update dialog, opening the download link, and notifications posted once per
 * message id. answer writes the record to a file and starts the server on its first call; later
 * calls only rewrite the file. Each test opens fresh remote controls, and each one runs the check
 * when it starts.
 */
package dorletor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The remote control's update check against the update server stand-in. */
public class UpdateCheckTest extends RemoteHost {
    /**
     * Null until the first answer call; stop closes it after each test.
     */
    ServerSocket server;

    @After
    public void stop() throws Exception {
        if (server != null) server.close();
    }

    /** Lets the stand-in answer with the given update record from now on. */
    void answer(String... lines) throws Exception {
        File record = new File(storage.getRoot(), "update.txt");
        Files.writeString(record.toPath(), String.join("\n", lines));
        // The server is started once with the record's path, so later answers in the same test
        // only rewrite the file.
        if (server == null) server = UpdateServer.start(record.toPath());
    }

    /** The remote control once its check had time to finish. */
    MainActivityController checked() throws Exception {
        MainActivityController remote = remote("127.0.0.1");
        // One second of looper idling lets the check's thread finish and post its result.
        settle(1000);
        return remote;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsTheDialogForcedOrNot() throws Exception {
        // Version 33 is not taken as newer, so no dialog shows even with forceUpdate in the last
        // field.
        answer("33", "Update", "Version 33", "https://example.com/dl", "no", "1", "a", "b", "https://example.com/n", "forceUpdate");
        checked();
        assertNull(dialog());

        answer("35", "Update", "Version 35", "https://example.com/dl", "no", "1", "a", "b", "https://example.com/n", "no");
        MainActivityController remote = remote("127.0.0.1");
        // Version 35 shows a cancelable dialog with its message and a visible negative button; the
        // positive button opens the download link in a view intent and leaves the remote open.
        until(() -> dialog() != null);
        assertEquals("Version 35", shadowOf(dialog()).getMessage().toString());
        assertTrue(shadowOf(dialog()).isCancelable());
        assertEquals(View.VISIBLE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent link = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/dl", link.getAction() + " " + link.getData());
        assertFalse(remote.isFinishing());

        answer("36", "Update", "Version 36", "https://example.com/dl", "no", "1", "a", "b", "https://example.com/n", "forceUpdate");
        // Keeping the current dialog lets the wait spot the new one; with forceUpdate it cannot be
        // cancelled, hides the negative button, and closes the remote after opening the link.
        AlertDialog first = dialog();
        MainActivityController forced = remote("127.0.0.1");
        until(() -> dialog() != first);
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/dl", shadowOf(forced).getNextStartedActivity().getDataString());
        assertTrue(forced.isFinishing());
    }

    @Test
    public void notifyPostsOneNotificationPerMessageId() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // No server is running yet, so the check posts neither a dialog nor a notification.
        checked();
        assertNull(dialog());
        assertEquals(0, notifications.size());

        // With notify in the fifth field, message id m1 is posted once under the fixed id 25121995
        // and opens the second link; no dialog shows.
        answer("34", "Update", "Version 34", "https://example.com/dl", "notify", "m1", "New songs", "Tap", "https://example.com/n", "no");
        remote("127.0.0.1");
        until(() -> notifications.size() == 1);
        Notification posted = notifications.getNotification(25121995);
        assertNotNull(posted);
        assertEquals("https://example.com/n", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertNull(dialog());

        // After clearing, a check with the same message id posts nothing, while a new id, m2,
        // posts again.
        manager.cancelAll();
        checked();
        assertEquals(0, notifications.size());

        answer("34", "Update", "Version 34", "https://example.com/dl", "notify", "m2", "More songs", "Tap", "https://example.com/n", "no");
        remote("127.0.0.1");
        until(() -> notifications.size() == 1);
        assertNotNull(notifications.getNotification(25121995));
    }
}
