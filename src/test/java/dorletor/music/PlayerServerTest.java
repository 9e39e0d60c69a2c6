/*
 * Talks to the player's server on port 1030 over a real socket. Each command is an int followed by
 * int, boolean or UTF arguments, and the test reads each reply with the matching DataInputStream
 * call. Each send closes the last connection and opens a new one. The tests then check the player
 * screen, its media player and the song files for the effect. The commands covered are playing by
 * index, next, previous, pause, state, volume, the song list, receiving and deleting files, play
 * mode, Ghost and opening a server app.
 */
package dorletor.music;

import static dorletor.music.PlayerTest.media;
import static dorletor.music.PlayerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** The remote-control server on port 1030, driven by a socket client as the remote would. */
public class PlayerServerTest extends HostTest {
    /**
     * The socket of the latest command; it stays open after send returns, so the upload test can
     * keep writing raw bytes to it.
     */
    Socket socket;
    DataOutputStream out;

    DataInputStream send(int command, Object... args) throws Exception {
        // Closing the previous connection first gives each command a connection of its own.
        if (socket != null) socket.close();
        // Retries every 50 ms while the server is not yet listening; it throws on the failure
        // after i reaches 101, about 5 s of waiting.
        for (int i = 0; socket == null || socket.isClosed(); i++) {
            try {
                socket = new Socket("127.0.0.1", 1030);
            } catch (ConnectException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
        // A five-second read timeout makes a missing reply fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(command);
        // Arguments go out in order; anything that is not an Integer or a Boolean is cast and
        // written as a UTF String.
        for (Object arg : args) {
            if (arg instanceof Integer) out.writeInt((Integer) arg);
            else if (arg instanceof Boolean) out.writeBoolean((Boolean) arg);
            else out.writeUTF((String) arg);
        }
        out.flush();
        return new DataInputStream(socket.getInputStream());
    }

    @After
    public void hangUp() throws Exception {
        if (socket != null) socket.close();
    }

    static void plays(Activity a, String title, boolean playing) throws InterruptedException {
        // The TV screen shows its title in a different view from the phone player.
        int id = a instanceof AndroidTV ? R.id.tvSong : R.id.songTitle;
        until(() -> text(a, id).equals(title) && media(a).isPlaying() == playing);
        assertEquals(title, text(a, id));
        assertEquals(playing, media(a).isPlaying());
    }

    @Test
    public void playbackCommands() throws Exception {
        song("A.mp3");
        song("B.mp3");
        song("C.mp3");
        MainActivityPlayer p = PlayerTest.player(this, false);
        // A plain index as the command plays that song: 2 is C, the third file.
        send(2).readUTF();
        plays(p, "C", true);
        // 5001 from C, the last song, wraps around to A; 5002 then goes back to C.
        send(5001).readUTF();
        plays(p, "A", true);
        send(5002).readUTF();
        plays(p, "C", true);
        // 5000 answers a boolean and leaves playback paused.
        send(5000).readBoolean();
        plays(p, "C", false);
        assertEquals(R.drawable.btn_play, icon(p, R.id.btnPlay));
        // The state reply is the playing flag, then the current title.
        DataInputStream state = send(5010);
        assertFalse(state.readBoolean());
        assertEquals("C", state.readUTF());
        // 5003 raises the volume one step and answers the new percentage, 53 with the stream at 8;
        // 5004 lowers it to 46.
        assertEquals(53, send(5003).readInt());
        assertEquals(8, p.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(46, send(5004).readInt());
    }

    @Test
    public void songListReceiveAndDelete() throws Exception {
        File a = song("A.mp3");
        song("B.mp3");
        MainActivityPlayer p = PlayerTest.player(this, false);
        // The list text is the count, then a number and a title per song, one per line: 2, then 1
        // A, then 2 B.
        assertEquals("2\n1\nA\n2\nB\n", send(5006).readUTF());
        // 5005 with true and a file name answers false for a new name and true for B, which
        // already exists; raw bytes then follow on the same socket.
        DataInputStream in = send(5005, true, "New.mp3");
        assertFalse(in.readBoolean());
        out.write(new byte[]{4, 5, 6, 7});
        // Shutting down the output ends the upload, so the player can finish the file.
        socket.shutdownOutput();
        // The received file is written next to A.mp3 in the Music folder.
        File received = new File(a.getParent(), "New.mp3");
        until(() -> received.length() == 4);
        assertArrayEquals(new byte[]{4, 5, 6, 7}, Files.readAllBytes(received.toPath()));
        assertTrue(send(5005, true, "B.mp3").readBoolean());
        assertEquals("3\n1\nA\n2\nB\n3\nNew\n", send(5006).readUTF());
        // 5011 takes a count, then that many list positions: 2 songs at positions 0 and 2, which
        // are A and New, leaving only B.
        assertTrue(send(5011, 2, 0, 2).readBoolean());
        assertFalse(a.exists() || received.exists());
        assertEquals("1\n1\nB\n", p.getSongListText());
    }

    @Test
    public void deletingOrReloadingInShuffleStartsAFreshHistory() throws Exception {
        for (int i = 0; i < 5; i++) song(i + ".mp3");
        MainActivityPlayer p = PlayerTest.player(this, true);
        // Presses next up to 300 times, until the shuffle history holds positions 0, 1 and 2.
        for (int i = 0; i < 300 && !p.shuffleHistory.containsAll(List.of(0, 1, 2)); i++)
            PlayerTest.click(p, R.id.btNext);
        assertTrue(p.shuffleHistory.containsAll(List.of(0, 1, 2)));
        // Deletes positions 3 and 4 while the history still names positions 0 to 2.
        assertTrue(send(5011, 2, 3, 4).readBoolean());
        assertEquals(List.of(), p.shuffleHistory); // else Next never finds a song outside it
        send(5001).readUTF();
        until(() -> p.shuffleHistory.size() == 1);
        // The files are named by number, so the playing title equals the position stored in the
        // history.
        plays(p, String.valueOf(p.shuffleHistory.get(0)), true);
        // Deleting a file behind the server's back: the next list request reports 2 songs, 1 and
        // 2, and starts a fresh history as well.
        assertTrue(new File(storage.getRoot(), "Music/0.mp3").delete());
        assertEquals("2\n1\n1\n2\n2\n", send(5006).readUTF());
        assertEquals(List.of(), p.shuffleHistory);
    }

    @Test
    public void anIndexOutsideTheListIsIgnored() throws Exception {
        song("A.mp3");
        song("B.mp3");
        MainActivityPlayer p = PlayerTest.player(this, false);
        send(1).readUTF();
        plays(p, "B", true);
        // -1 lies outside the list, so playback has to stay on B.
        send(-1).readUTF();
        idle();
        DataInputStream state = send(5010);
        assertTrue(state.readBoolean());
        assertEquals("B", state.readUTF()); // else the server throws and never answers
    }

    @Test
    public void deletingBeforeThePlayingSongKeepsThePositionInside() throws Exception {
        for (int i = 0; i < 3; i++) song(i + ".mp3");
        MainActivityPlayer p = PlayerTest.player(this, false);
        send(2).readUTF();
        plays(p, "2", true);
        // Deletes 0 and 1 while 2 plays at position 2, which no longer exists in the one-song list
        // that remains.
        assertTrue(send(5011, 2, 0, 1).readBoolean());
        DataInputStream state = send(5010);
        assertTrue(state.readBoolean());
        assertEquals("2", state.readUTF()); // else the server throws and never answers
        // Next in a one-song list stays on 2.
        send(5001).readUTF();
        plays(p, "2", true);
    }

    @Test
    public void playModeGhostAndServerApp() throws Exception {
        song("A.mp3");
        MainActivityPlayer p = PlayerTest.player(this, true);
        // The two booleans read as shuffle, then repeat: after 5013 sends false, true, the repeat
        // icon is focused and the shuffle icon is not.
        DataInputStream mode = send(5012);
        assertTrue(mode.readBoolean());
        assertFalse(mode.readBoolean());
        assertTrue(send(5013, false, true).readBoolean());
        mode = send(5012);
        assertFalse(mode.readBoolean());
        assertTrue(mode.readBoolean());
        until(() -> icon(p, R.id.btnRepeat) == R.drawable.btn_repeat_focused);
        assertEquals(R.drawable.btn_shuffle, icon(p, R.id.btnShuffle));

        // 5007 makes the player start Ghost.
        send(5007).read();
        until(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Ghost.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // While no launchable activity of that package is installed, 5009 starts nothing; once one
        // is registered, the same command starts it.
        send(5009).read();
        assertNull(shadowOf(p).getNextStartedActivity());
        ShadowPackageManager packages = shadowOf(p.getPackageManager());
        ComponentName server = new ComponentName("dorletor.server", "dorletor.server.Main");
        // Adding the activity with a MAIN/LAUNCHER filter makes a launch intent for that package
        // resolve.
        packages.addActivityIfNotPresent(server);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(server, launcher);
        send(5009).read();
        until(() -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(server, shadowOf(p).getNextStartedActivity().getComponent());
    }
}
