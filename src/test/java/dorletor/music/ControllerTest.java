/*
 * Runs the remote-control screen against a player screen opened in the same process, so the remote
 * reaches the player over a loopback address. Each test opens the player first when it needs one,
 * then a remote. It uses until to wait for the effect to show on either screen before asserting,
 * because the network work runs on other threads. The tests cover finding the player by searching,
 * checking a saved address, the no-network and mobile-only cases, the playback and volume buttons,
 * the long presses, the play-mode popup, and saving the address when the screen stops.
 */
package dorletor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The remote control's own jobs against a running player on this device. */
public class ControllerTest extends RemoteHost {

    @Test
    public void laterStartWithoutServerSearchesTheSubnetAndFindsThePlayer() throws Exception {
        // The player has to be open before the remote searches, or nothing would answer.
        open(MainActivityPlayer.class, Start.launcher("player"));
        // With a null address, the test expects the remote to search the subnet for a player.
        MainActivityController remote = remote(null);
        String found = remote.getString(R.string.serverFound);
        until(() -> shown.contains(found));
        // The 7 s "no server" timer does not wait here (SystemClock.sleep), so its text may come last.
        assertTrue(shown.contains(found));
        // The address filled in after the search lies on the loopback subnet, because the player
        // runs in this process.
        assertTrue(text(remote.serverIpEdit).matches("127\\.0\\.0\\.\\d+"));
    }

    @Test
    public void savedAddressIsTested() throws Exception {
        // No player is open yet, so testing the saved loopback address fails and the remote offers
        // to search again.
        MainActivityController alone = remote("127.0.0.1");
        String again = alone.getString(R.string.searchSearverAgain);
        until(() -> shown.contains(again));
        assertTrue(shown.contains(again));
        // The song is created before the player opens, so the player has something to load.
        song("A.mp3");
        open(MainActivityPlayer.class, Start.launcher("player"));
        remote("127.0.0.1");
        until(() -> shown.contains("Server ok"));
        assertTrue(shown.contains("Server ok"));
        assertFalse(shown.contains(again));
    }

    @Test
    public void searchWithoutWifiToastsInstead() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network at all, the remote shows the noNetwork toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivityController remote = remote(null);
        until(() -> ShadowToast.showedToast(remote.getString(R.string.noNetwork)));
        assertTrue(ShadowToast.showedToast(remote.getString(R.string.noNetwork)));
        // A connected mobile network is still not Wi-Fi, so this time the remote is expected to
        // ask for Wi-Fi.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns this field, so it is set to MOBILE by reflection.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // Clearing the earlier toasts means the check below only sees toasts from the second
        // search.
        ShadowToast.reset();
        remote(null);
        until(() -> ShadowToast.showedToast(remote.getString(R.string.pleaseConnectWifi)));
        assertTrue(ShadowToast.showedToast(remote.getString(R.string.pleaseConnectWifi)));
    }

    @Test
    public void buttonsActOnThePlayer() throws Exception {
        song("A.mp3"); song("B.mp3"); song("C.mp3");
        // With shuffle off, next and previous step through A, B, C in order, so the expected
        // titles are fixed.
        prefs().edit().putBoolean("isShuffle", false).commit();
        MainActivityPlayer player = open(MainActivityPlayer.class, Start.launcher("player"));
        TextView playing = player.findViewById(R.id.songTitle);
        MainActivityController remote = connected("A");
        // The player answers next and previous before its looper switched songs: its final state counts.
        remote.nextButton.performClick();
        until(() -> text(playing).equals("B"));
        assertEquals("B", text(playing));
        // Moving to the next song keeps it playing, so the player shows the pause icon.
        assertEquals(R.drawable.btn_pause, icon(player, R.id.btnPlay));
        remote.playButton.performClick();
        // Play toggles to paused: the player's button shows play while the remote shows the
        // current title, B.
        until(() -> text(remote.songTextView).equals("B") && icon(player, R.id.btnPlay) == R.drawable.btn_play);
        assertEquals(R.drawable.btn_play, icon(player, R.id.btnPlay));
        assertEquals("B", text(remote.songTextView));
        remote.prevButton.performClick();
        until(() -> text(playing).equals("A"));
        assertEquals("A", text(playing));
        remote.volumeUpButton.performClick();
        // The remote shows the volume as the percentage the player answers; here 53% goes with
        // music stream volume 8.
        until(() -> text(remote.songTextView).equals("53%"));
        assertEquals(8, player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        remote.volumeDownButton.performClick();
        until(() -> text(remote.songTextView).equals("46%"));
        assertEquals("46%", text(remote.songTextView));
        // None of the commands above failed to reach the player.
        assertFalse(ShadowToast.showedToast(remote.getString(R.string.canntConnect)));

        // With the address field emptied, play only shows the findServerFirst toast.
        remote.serverIpEdit.setText("");
        remote.playButton.performClick();
        idle();
        assertEquals(remote.getString(R.string.findServerFirst), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnVolumeUpOpensGhostOnThePlayer() throws Exception {
        song("A.mp3");
        MainActivityPlayer player = open(MainActivityPlayer.class, Start.launcher("player"));
        MainActivityController remote = connected("A");
        // A long press on volume up makes the player start Ghost, and the remote reports ghost
        // played.
        remote.volumeUpButton.performLongClick();
        until(() -> text(remote.songTextView).equals("ghost played"));
        assertEquals(Ghost.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playModePopupShowsAndSetsThePlayersMode() throws Exception {
        song("A.mp3");
        MainActivityPlayer player = open(MainActivityPlayer.class, Start.launcher("player"));
        MainActivityController remote = connected("A");
        remote.findViewById(R.id.btPlayMode).performClick();
        // The popup is built from the intent the remote fired; it first shows the mode the player
        // reports, which is Shuffle here.
        ChangePlayModePopupActivity popup = next(remote, ChangePlayModePopupActivity.class);
        until(() -> text(popup.playModeText).equals("Play mode: Shuffle"));
        assertEquals("Play mode: Shuffle", text(popup.playModeText));
        // Each row holds a mode button and the repeat and shuffle icons the player should then
        // show: repeat one focuses both, repeat all focuses neither, and shuffle focuses only the
        // shuffle icon.
        int[][] modes = {{R.id.btModeRepeatOne, R.drawable.btn_repeat_focused, R.drawable.btn_shuffle_focused},
                {R.id.btModeRepeatAll, R.drawable.btn_repeat, R.drawable.btn_shuffle},
                {R.id.btModeShuffle, R.drawable.btn_repeat, R.drawable.btn_shuffle_focused}};
        for (int[] mode : modes) {
            TextView button = popup.findViewById(mode[0]);
            button.performClick();
            // Waits for both the popup text and the player's icons, since the mode travels to the
            // player and its effect comes back.
            until(() -> text(popup.playModeText).equals(text(button)) && icon(player, R.id.btnRepeat) == mode[1]
                    && icon(player, R.id.btnShuffle) == mode[2]);
            assertEquals(text(button), text(popup.playModeText));
            assertEquals(mode[1], icon(player, R.id.btnRepeat));
            assertEquals(mode[2], icon(player, R.id.btnShuffle));
        }
    }

    @Test
    public void addressIsSavedOnStopAndReadBackAndTheDevAddressNeedsTwoLongPresses() throws Exception {
        MainActivityController remote = remote(null);
        // A long press on next alone leaves the field empty; the address only appears after a long
        // press on previous followed by one on next.
        remote.nextButton.performLongClick();
        assertEquals("", text(remote.serverIpEdit));
        remote.prevButton.performLongClick();
        remote.nextButton.performLongClick();
        assertEquals("music-remote.example", text(remote.serverIpEdit));
        remote.serverIpEdit.setText("127.0.0.7");
        // The last opened screen is this remote; stopping it writes the field to the serverIP
        // preference.
        opened.get(opened.size() - 1).pause().stop();
        assertEquals("127.0.0.7", prefs().getString("serverIP", null));
        // A fresh remote reads the saved address back into its field.
        MainActivityController later = open(MainActivityController.class, Start.launcher("remote"));
        assertEquals("127.0.0.7", text(later.serverIpEdit));
    }
}
