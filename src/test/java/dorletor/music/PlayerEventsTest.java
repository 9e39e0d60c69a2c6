/*
 * Drives the player through routes other than its own screen: notification buttons, headset
 * media-button broadcasts, phone call states, the boot-completed broadcast, and the Ghost screen.
 * Most tests start from playing(), which creates three songs, opens the player and uses playsNext
 * to reach B, so the next step leads to C. Each broadcast is followed by a main-looper idle, so
 * the receivers have run before the asserts. The boot helper drains the recorded activity starts,
 * so each boot in a test is judged only on its own starts.
 */
package dorletor.music;

import static dorletor.music.PlayerTest.media;
import static dorletor.music.PlayerTest.playsNext;
import static dorletor.music.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What reaches the player from outside its screen: notification, headset, calls, boot; and Ghost. */
public class PlayerEventsTest extends HostTest {
    final Application app = RuntimeEnvironment.getApplication();

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    MainActivityPlayer playing() throws Exception {
        song("A.mp3");
        song("B.mp3");
        song("C.mp3");
        MainActivityPlayer p = PlayerTest.player(this, false);
        playsNext(p, "B");
        return p;
    }

    /**
     * Inflates notification 1124 from its content view on every call, so each lookup sees the
     * latest posted state.
     */
    View notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1124)
                .contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsReachThePlayer() throws Exception {
        // The service is started first, so a notification exists once B plays.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        MainActivityPlayer p = playing();
        until(() -> ((TextView) notification().findViewById(R.id.notiTv)).getText().toString().equals("B"));
        assertEquals("B", ((TextView) notification().findViewById(R.id.notiTv)).getText().toString());
        notification().findViewById(R.id.notiPlay).performClick();
        idle();
        assertFalse(media(p).isPlaying());
        assertEquals(R.drawable.play, shadowOf(((ImageView) notification().findViewById(R.id.notiPlay)).getDrawable()).getCreatedFromResId());
        notification().findViewById(R.id.notiNext).performClick();
        idle();
        assertEquals("C", text(p, R.id.songTitle));
        notification().findViewById(R.id.notiExit).performClick();
        idle();
        // Several service starts can be recorded; the loop skips to the one whose intent carries
        // extra "2", which is delivered to the service by hand because Robolectric only records
        // started services.
        Intent exit = shadowOf(app).getNextStartedService();
        while (!exit.hasExtra("2")) exit = shadowOf(app).getNextStartedService();
        service.withIntent(exit).startCommand(0, 2);
        idle();
        assertTrue(p.isFinishing());
        service.destroy();
    }

    @Test
    public void headsetPressIsPlayPauseAndDoublePressIsNext() throws Exception {
        MainActivityPlayer p = playing();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
        synchronized (ShadowPausedSystemClock.class) { // a press reaches the receiver as key down, then key up
            broadcast(key);
            broadcast(key);
        }
        // Waits out the double-press window, after which a single press has toggled playback to
        // paused.
        until(() -> !p.awaitingDoubleClick);
        idle();
        assertFalse(media(p).isPlaying());
        assertEquals(R.drawable.btn_play, icon(p, R.id.btnPlay));
        synchronized (ShadowPausedSystemClock.class) {
            // Four broadcasts make two presses, which count as a double press and skip to the next
            // song.
            for (int i = 0; i < 4; i++) broadcast(key);
        }
        until(() -> !p.awaitingDoubleClick);
        until(() -> media(p).isPlaying());
        assertEquals("C", text(p, R.id.songTitle));
        // popPlayer is a second MediaPlayer that the test expects to be playing after the double
        // press.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(p, "popPlayer")).isPlaying());
    }

    @Test
    public void callPausesAndIdleResumes() throws Exception {
        MainActivityPlayer p = playing();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A ringing call pauses playback, and returning to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(media(p).isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(media(p).isPlaying());
    }

    /** Boots; returns the screens then opened, the latest first. */
    List<Intent> boot(boolean opens) throws Exception {
        // If screens are expected, the helper waits until the next started activity carries the
        // home category; otherwise a short sleep gives any boot work time to act.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        if (opens) until(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        else Thread.sleep(200);
        // The boot flag is set whether or not screens opened.
        assertTrue(((MyApplication) app).bootCompleted);
        List<Intent> started = new ArrayList<>();
        // Drains every recorded start, so a later boot begins from an empty list.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        return started;
    }

    @Test
    public void bootOpensThePlayerOrTvThenHome() throws Exception {
        List<Intent> started = boot(true);
        // Home is the latest start, and the player start comes right before it.
        assertTrue(started.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(MainActivityPlayer.class.getName(), started.get(1).getComponent().getClassName());
        // Opening that player starts the notification service and clears the boot flag.
        open(MainActivityPlayer.class, started.get(1));
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(((MyApplication) app).bootCompleted);

        // In TV mode the same boot opens AndroidTV instead, again followed by home, two starts in
        // all.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        started = boot(true);
        assertEquals(2, started.size());
        assertEquals(AndroidTV.class.getName(), started.get(1).getComponent().getClassName());

        // With the server preference false, boot opens nothing; the flag is reset so the check
        // inside boot shows that this third boot set it again.
        prefs().edit().putBoolean("server", false).commit();
        ((MyApplication) app).bootCompleted = false;
        assertEquals(List.of(), boot(false));
    }

    @Test
    public void ghostPlaysItsSoundAfterASecondAndCloses() throws Exception {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        List<Long> at = new ArrayList<>();
        // Records each MediaPlayer and the clock time when it is created, so the test can time
        // Ghost's sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            made.add(shadow);
            at.add(SystemClock.uptimeMillis());
        });
        long start = SystemClock.uptimeMillis();
        Ghost ghost = open(Ghost.class, new Intent(app, Ghost.class));
        until(ghost::isFinishing);
        assertTrue(ghost.isFinishing());
        assertEquals(R.raw.ghost, made.get(0).getSourceResId());
        // The sound's player is created at least 1000 ms after the screen opened.
        assertTrue(at.get(0) - start >= 1000);
        assertTrue(made.get(0).isReallyPlaying());
    }
}
