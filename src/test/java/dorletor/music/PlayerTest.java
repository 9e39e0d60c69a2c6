/*
 * Drives the phone player screen under Robolectric and checks what a user sees and hears: the
 * MediaPlayer's state, labels, button icons, toasts, saved preferences, alarms and dialogs. Each
 * test first creates its song files with song() and only then opens the player, so the library the
 * player loads already holds them. The static helpers read the player's MediaPlayer, click a view
 * and then run the work that click posted to the main looper, and wait for playback to start.
 * TvTest reuses these helpers for the TV screen, so they branch on AndroidTV where the two screens
 * name their fields and views differently.
 */
package dorletor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player's jobs through its screens. */
public class PlayerTest extends HostTest {

    /**
     * Reads the private MediaPlayer by reflection; the TV screen keeps it in a field named
     * mediaPlayer and the phone screen in one named player.
     */
    static MediaPlayer media(Activity a) {
        return ReflectionHelpers.getField(a, a instanceof AndroidTV ? "mediaPlayer" : "player");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, so the caller can check the result
        // straight after.
        idle();
    }

    /** Plays the song by pressing next; returns when the player plays it. */
    static void playsNext(Activity a, String title) throws InterruptedException {
        click(a, R.id.btNext);
        // Polls until the player reports playing, and only then compares the title, which sits in
        // a different view on the TV.
        until(() -> media(a).isPlaying());
        assertEquals(title, text(a, a instanceof AndroidTV ? R.id.tvSong : R.id.songTitle));
    }

    static MainActivityPlayer player(HostTest t, boolean shuffle) {
        // commit writes the shuffle flag synchronously before the activity is built, so the player
        // reads the chosen value when it starts.
        prefs().edit().putBoolean("isShuffle", shuffle).commit();
        return t.open(MainActivityPlayer.class, Start.launcher("player"));
    }

    MainActivityPlayer player(boolean shuffle) {
        return player(this, shuffle);
    }

    @Test
    public void withoutPermissionsAsksAndNoCloses() {
        // Denying both permissions makes the player ask for them on start; the negative button
        // must then close it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        MainActivityPlayer p = open(MainActivityPlayer.class, Start.launcher("player"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.askPermisson), shadowOf(ask).getMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(p.isFinishing());
    }

    @Test
    public void playsPausesNextPreviousRepeatAndOnCompletion() throws Exception {
        song("A.mp3");
        song("B.mp3");
        song("C.mp3");
        // From a fresh start, next moves to the second song, so B plays first.
        MainActivityPlayer p = player(false);
        playsNext(p, "B");
        click(p, R.id.btnPlay);
        assertFalse(media(p).isPlaying());
        assertEquals(R.drawable.btn_play, icon(p, R.id.btnPlay));
        click(p, R.id.btnPlay);
        assertTrue(media(p).isPlaying());
        assertEquals(R.drawable.btn_pause, icon(p, R.id.btnPlay));
        // The songs last 3:00, as the total label shows; idling 90.5 s gives a 1:30 label and a
        // bar at 50 percent of 180 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90_500));
        assertEquals("1:30", text(p, R.id.songCurrentDurationLabel));
        assertEquals("3:00", text(p, R.id.songTotalDurationLabel));
        SeekBar seek = p.findViewById(R.id.songProgressBar);
        assertEquals(50, seek.getProgress());
        p.onStartTrackingTouch(seek);
        // Setting 25 between the two touch callbacks seeks to 25 percent of 180 000 ms, which is
        // 45 000 ms.
        seek.setProgress(25);
        p.onStopTrackingTouch(seek);
        idle();
        assertEquals(45_000, media(p).getCurrentPosition());
        // From 45 s, 46 s and then 90 s more reach 181 s, past the 180 s end, so with repeat off
        // completion moves on to C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90_000));
        until(() -> media(p).isPlaying());
        assertEquals("C", text(p, R.id.songTitle));
        // Next wraps from the last song C to the first, A; previous wraps back from A to C and
        // then steps to B.
        playsNext(p, "A");
        click(p, R.id.btPrev);
        assertEquals("C", text(p, R.id.songTitle));
        click(p, R.id.btPrev);
        assertEquals("B", text(p, R.id.songTitle));
        // With repeat on, next replays the current song B instead of moving on.
        click(p, R.id.btnRepeat);
        playsNext(p, "B");
    }

    @Test
    public void playBeforeAnySongPlaysTheFirst() throws Exception {
        song("A.mp3");
        song("B.mp3");
        MainActivityPlayer p = player(false);
        // Play with no song chosen yet starts the first song, A, and shows the pause icon.
        click(p, R.id.btnPlay);
        PlayerServerTest.plays(p, "A", true);
        assertEquals(R.drawable.btn_pause, icon(p, R.id.btnPlay));
        click(p, R.id.btnPlay);
        assertFalse(media(p).isPlaying());
    }

    @Test
    public void shufflePicksNoSongInItsHistory() throws Exception {
        // The songs are named 0 to 4, so each title equals its place in the list and the title
        // read back is the index the shuffle picked.
        for (int i = 0; i < 5; i++) song(i + ".mp3");
        MainActivityPlayer p = player(true);
        // Thirty presses on five songs mean the history must drop older picks, since each pick has
        // to be outside the copy taken just before the click and inside the history after it.
        for (int i = 0; i < 30; i++) {
            List<Integer> history = new ArrayList<>(p.shuffleHistory);
            click(p, R.id.btNext);
            int index = Integer.parseInt(text(p, R.id.songTitle));
            assertFalse(history.contains(index));
            assertTrue(p.shuffleHistory.contains(index));
        }
    }

    @Test
    public void emptyLibraryAnswersPlaylistIsEmpty() {
        MainActivityPlayer p = player(false);
        for (int id : new int[]{R.id.btnPlay, R.id.btNext, R.id.btPrev}) {
            // Resetting before each click makes the latest toast the one this button raised, not
            // the previous button's.
            ShadowToast.reset();
            click(p, id);
            assertEquals("Playlist is empty!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void repeatAndShuffleFlipAndShuffleIsRemembered() throws Exception {
        song("A.mp3");
        song("B.mp3");
        // Starts with shuffle on; repeat turns on, shuffle turns off, and turning shuffle back on
        // also sets the repeat icon back to off.
        MainActivityPlayer p = player(true);
        click(p, R.id.btnRepeat);
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat_focused, icon(p, R.id.btnRepeat));
        click(p, R.id.btnShuffle);
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle, icon(p, R.id.btnShuffle));
        click(p, R.id.btnShuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle_focused, icon(p, R.id.btnShuffle));
        assertEquals(R.drawable.btn_repeat, icon(p, R.id.btnRepeat));
        // The last press leaves shuffle off; destroying the first opened controller, the player,
        // must save that choice, and the default of true in the read shows it was written.
        click(p, R.id.btnShuffle);
        opened.get(0).pause().stop().destroy();
        idle();
        assertFalse(prefs().getBoolean("isShuffle", true));
        MainActivityPlayer again = open(MainActivityPlayer.class, Start.launcher("player"));
        assertEquals(R.drawable.btn_shuffle, icon(again, R.id.btnShuffle));
        // The reopened player shows shuffle off and plays in order, wrapping from B to A with two
        // songs.
        playsNext(again, "B");
        playsNext(again, "A");
    }

    @Test
    public void volumeButtonsMoveStreamAndBar() {
        MainActivityPlayer p = player(false);
        AudioManager audio = p.getSystemService(AudioManager.class);
        ProgressBar bar = p.findViewById(R.id.progressBar);
        // Each press moves the music stream one step from Robolectric's default of 7 out of 15;
        // the bar shows a whole percent of the maximum, 8 of 15 giving 53 and 6 of 15 giving 40.
        click(p, R.id.btvlUp);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(53, bar.getProgress());
        click(p, R.id.btvlDown);
        click(p, R.id.btvlDown);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void songListFiltersWithAccentsAndReturnsTheSong() throws Exception {
        song("Blue.mp3");
        song("Ph\u1edf.mp3");
        song("\u0110\u00eam.mp3");
        MainActivityPlayer p = player(false);
        click(p, R.id.btnPlaylist);
        PlayListActivity list = next(p, PlayListActivity.class);
        ((EditText) list.findViewById(R.id.etSearch)).setText("De");
        RecyclerView rows = list.findViewById(R.id.recycleView);
        assertEquals(List.of("\u0110\u00eam"), rows(rows));
        // Picking a row and returning to the player starts that song.
        rows.getChildAt(0).performClick();
        back(p, list);
        until(() -> media(p).isPlaying());
        assertEquals("\u0110\u00eam", text(p, R.id.songTitle));

        click(p, R.id.btnPlaylist);
        list = next(p, PlayListActivity.class);
        EditText search = list.findViewById(R.id.etSearch);
        // A search with no match followed by Enter must leave the list open.
        search.setText("zzz");
        search.append("\n");
        assertFalse(list.isFinishing()); // else Enter takes the first of no songs and throws
        // With exactly one match, Enter picks it and closes the list, and the player then shows
        // that song.
        search.setText("pho");
        search.append("\n");
        assertTrue(list.isFinishing());
        back(p, list);
        assertEquals("Ph\u1edf", text(p, R.id.songTitle));
    }

    @Test
    public void chooseListPreviewsSetsAndCancels() throws Exception {
        // The folder path of Rock/Thunder.mp3 is what the choose screen lists, and the playlist
        // screen later shows it as its title.
        String rock = song("Rock/Thunder.mp3").getParent();
        song("Rock/Rain.mp3");
        song("Jazz/Blue.mp3");
        MainActivityPlayer p = player(false);
        click(p, R.id.btChooseList);
        ChooseListActivity choose = next(p, ChooseListActivity.class);
        ((EditText) choose.findViewById(R.id.etSearch)).setText("Rock");
        RecyclerView names = choose.findViewById(R.id.recycleView);
        assertEquals(List.of(rock), rows(names));
        // Clicking a folder opens a dialog that previews its songs sorted by name; cancel hides
        // it, while set closes the screen and confirms with a toast.
        names.getChildAt(0).performClick();
        idle();
        assertEquals(List.of("Rain", "Thunder"), rows(choose.showDialog.findViewById(R.id.showList)));
        choose.showDialog.findViewById(R.id.btCancelList).performClick();
        assertFalse(choose.showDialog.isShowing());
        names.getChildAt(0).performClick();
        choose.showDialog.findViewById(R.id.btSetList).performClick();
        assertTrue(choose.isFinishing());
        back(p, choose);
        assertEquals("Playlist is set", ShadowToast.getTextOfLatestToast());
        // With the folder as the list (Rain, Thunder), next from the fresh start plays its second
        // entry, Thunder.
        playsNext(p, "Thunder");
        click(p, R.id.btnPlaylist);
        PlayListActivity list = next(p, PlayListActivity.class);
        assertEquals(rock, text(list, R.id.ActivityTitle));
    }

    @Test
    public void aShorterChosenListKeepsThePositionInside() throws Exception {
        for (String name : new String[]{"A", "B", "C", "D", "Rock/Rain", "Rock/Thunder"}) song(name + ".mp3");
        MainActivityPlayer p = player(false);
        // In the full sorted list A, B, C, D, Rain, Thunder, these four presses leave the position
        // at 4, past the end of the two-song Rock list chosen next.
        for (String title : new String[]{"B", "C", "D", "Rain"}) playsNext(p, title);
        click(p, R.id.btChooseList);
        ChooseListActivity choose = next(p, ChooseListActivity.class);
        ((EditText) choose.findViewById(R.id.etSearch)).setText("Rock");
        RecyclerView names = choose.findViewById(R.id.recycleView);
        rows(names);
        names.getChildAt(0).performClick();
        choose.showDialog.findViewById(R.id.btSetList).performClick();
        back(p, choose);
        // Previous from the kept position must land inside the shorter list, on its last song
        // Thunder, and play or pause must still work on it.
        click(p, R.id.btPrev);
        PlayerServerTest.plays(p, "Thunder", true);
        click(p, R.id.btnPlay);
        assertEquals(R.drawable.btn_play, icon(p, R.id.btnPlay));
    }

    @Test
    public void timerStopsAfterTheSongAndCancelRemovesIt() throws Exception {
        song("A.mp3");
        song("B.mp3");
        MainActivityPlayer p = player(false);
        playsNext(p, "B");
        click(p, R.id.btMore);
        SettingActivity settings = next(p, SettingActivity.class);
        ShadowAlarmManager alarms = shadowOf(p.getSystemService(AlarmManager.class));
        // With an empty minutes field the timer button schedules no alarm.
        click(settings, R.id.btTime);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ((EditText) settings.findViewById(R.id.etTime)).setText("15");
        click(settings, R.id.btTime);
        assertEquals("15 minutes", text(settings, R.id.btTime));
        // Cancel removes the 15-minute alarm, and the next press schedules one again about 15
        // minutes ahead, within one second.
        click(settings, R.id.btCancel);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(settings, R.id.btTime);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * 60_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Firing the alarm by hand shows the timer message; after 4 minutes, longer than a 3:00
        // song, playback has stopped and the message stays.
        alarm.operation.send();
        idle();
        assertEquals(p.getString(R.string.timerReach), text(p, R.id.songTitle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(media(p).isPlaying());
        assertEquals(R.drawable.btn_play, icon(p, R.id.btnPlay));
        assertEquals(p.getString(R.string.timerReach), text(p, R.id.songTitle));
    }

    @Test
    public void uncheckingAllowControlStopsTheServerOnTheNextStart() throws Exception {
        MainActivityPlayer p = player(false);
        click(p, R.id.btMore);
        SettingActivity settings = next(p, SettingActivity.class);
        // Unchecking the box saves false under "server"; the settings screen is stopped and the
        // player destroyed before the reopen.
        click(settings, R.id.cbAllowControl);
        opened.get(1).pause().stop();
        opened.get(0).pause().stop().destroy();
        idle();
        assertFalse(prefs().getBoolean("server", true));
        MainActivityPlayer again = open(MainActivityPlayer.class, Start.launcher("player"));
        // The sleep gives a server thread time to start, if one were going to, before the port is
        // probed.
        Thread.sleep(300);
        assertEquals("", text(again, R.id.songTitle));
        // Connecting to port 1030 on the local host must be refused, since the reopened player
        // started no server.
        try (Socket s = new Socket("127.0.0.1", 1030)) {
            throw new AssertionError("server answered");
        } catch (ConnectException expected) {
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverIsRoundedOrTheCd() throws Exception {
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // A 30-pixel corner radius on a 100 by 100 red square leaves the corners fully transparent
        // and keeps the centre red.
        Bitmap round = BitmapUtils.getRoundedBitmap(square, 30);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(99, 99)));
        assertEquals(Color.RED, round.getPixel(50, 50));
        song("A.mp3");
        song("B.mp3");
        MainActivityPlayer p = player(false);
        playsNext(p, "B");
        // A song without its own cover shows the CD drawable.
        assertEquals(R.drawable.music_cd, icon(p, R.id.imageView));
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivityPlayer p = player(false);
        // Back opens the exit dialog; the negative button keeps the player and the positive one
        // closes it.
        p.onBackPressed();
        assertEquals(p.getString(R.string.exitApp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(p.isFinishing());
        p.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
    }
}
