/*
 * Tests the TV player screen through its buttons and through its socket server on port 1030, which
 * the client from PlayerServerTest talks to with numeric commands. tv() creates songs A, B and C
 * before opening the TV, so its list holds exactly those, and each test closes the client
 * connection afterwards. Several tests check that list changes made over the server keep the play
 * position and play history inside the smaller list. Another checks that a port already in use
 * ends the server with one logged error.
 */
package dorletor.music;

import static dorletor.music.PlayerServerTest.plays;
import static dorletor.music.PlayerTest.media;
import static dorletor.music.PlayerTest.playsNext;
import static dorletor.music.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The TV player's screen and its server. */
public class TvTest extends HostTest {
    /**
     * A single client carries every command of a test; hangUp closes it after each test.
     */
    final PlayerServerTest client = new PlayerServerTest();

    @After
    public void hangUp() throws Exception {
        client.hangUp();
    }

    AndroidTV tv() throws Exception {
        song("A.mp3");
        song("B.mp3");
        song("C.mp3");
        return open(AndroidTV.class, Start.launcher("tv"));
    }

    @Test
    public void playsPausesSkipsListsAndGoesOnAfterTheSong() throws Exception {
        AndroidTV tv = tv();
        playsNext(tv, "B");
        // The TV uses its own pause icon, btn_pause1.
        assertEquals(R.drawable.btn_pause1, icon(tv, R.id.btnPlay));
        PlayerTest.click(tv, R.id.btnPlay);
        assertFalse(media(tv).isPlaying());
        assertEquals(R.drawable.btn_play, icon(tv, R.id.btnPlay));
        PlayerTest.click(tv, R.id.btnPlay);
        assertTrue(media(tv).isPlaying());
        // Previous from B plays A, and from A it wraps to the last song, C.
        PlayerTest.click(tv, R.id.btPrev);
        plays(tv, "A", true);
        PlayerTest.click(tv, R.id.btPrev);
        plays(tv, "C", true);

        PlayerTest.click(tv, R.id.btnPlaylist);
        PlayListActivity list = next(tv, PlayListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycleView);
        rows(rows);
        // Row 1 of the list A, B, C is B.
        rows.getChildAt(1).performClick();
        back(tv, list);
        plays(tv, "B", true);

        // Three minutes end B, and playback goes on to C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        plays(tv, "C", true);
    }

    @Test
    public void playBeforeAnySongPlaysTheFirst() throws Exception {
        AndroidTV tv = tv();
        PlayerTest.click(tv, R.id.btnPlay);
        plays(tv, "A", true);
        assertEquals(R.drawable.btn_pause1, icon(tv, R.id.btnPlay));
    }

    @Test
    public void deletingOrReloadingInShuffleStartsAFreshHistory() throws Exception {
        // D and E join A, B and C, making five songs before the TV opens.
        song("D.mp3");
        song("E.mp3");
        AndroidTV tv = tv();
        // From here each Next adds one entry to the play history.
        client.send(5013, true, false).readBoolean();
        PlayerTest.click(tv, R.id.btNext);
        assertEquals(1, tv.playHistory.size());
        assertTrue(new File(storage.getRoot(), "Music/E.mp3").delete());
        // Deleting E and then asking for the list reloads it with four songs, and that must empty
        // the history.
        assertEquals("4\n1\nA\n2\nB\n3\nC\n4\nD\n", client.send(5006).readUTF());
        assertEquals(List.of(), tv.playHistory);
        PlayerTest.click(tv, R.id.btNext);
        // Removing the entries at indexes 2 and 3, C and D, must also empty the history; after
        // pause and resume only A or B may play.
        assertTrue(client.send(5011, 2, 2, 3).readBoolean());
        assertEquals(List.of(), tv.playHistory); // else Next may never find a song outside it
        client.send(5000).readBoolean();
        until(() -> !media(tv).isPlaying());
        client.send(5001).readUTF();
        until(() -> media(tv).isPlaying());
        assertTrue(media(tv).isPlaying() && "AB".contains(text(tv, R.id.tvSong)));
    }

    @Test
    public void anIndexOutsideTheListIsIgnored() throws Exception {
        AndroidTV tv = tv();
        // Command 1 plays B, the song at zero-based index 1; 99 is past the end, so it only
        // answers with the current title.
        client.send(1).readUTF();
        plays(tv, "B", true);
        assertEquals("B", client.send(99).readUTF());
        idle();
        PlayerTest.click(tv, R.id.btnPlay);
        plays(tv, "B", false); // else Play/Pause throws and closes the TV
    }

    @Test
    public void aTakenPortEndsTheServerInsteadOfSpinning() throws Exception {
        PrintStream err = System.err;
        // System.err is wrapped to count printed BindException and NullPointerException objects
        // instead of printing them, and the finally block puts it back.
        AtomicInteger binds = new AtomicInteger(), nulls = new AtomicInteger();
        System.setErr(new PrintStream(err) {
            @Override
            public void println(Object x) {
                if (x instanceof BindException) binds.incrementAndGet();
                else if (x instanceof NullPointerException) nulls.incrementAndGet();
                else super.println(x);
            }
        });
        // Holding port 1030 first makes the TV's server fail to bind; the extra 200 ms lets a
        // repeated attempt show up in the counts.
        try (ServerSocket taken = new ServerSocket(1030)) {
            tv();
            until(() -> binds.get() > 0);
            Thread.sleep(200);
            assertEquals(1, binds.get());
            assertEquals(0, nulls.get()); // else it calls accept on no socket, again and again
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void deletingBeforeThePlayingSongKeepsThePositionInside() throws Exception {
        AndroidTV tv = tv();
        client.send(2).readUTF();
        plays(tv, "C", true);
        // Removing indexes 0 and 1, A and B, before the playing C leaves C at index 0; the state
        // reply is a boolean followed by the title.
        assertTrue(client.send(5011, 2, 0, 1).readBoolean());
        DataInputStream state = client.send(5010);
        assertTrue(state.readBoolean());
        assertEquals("C", state.readUTF()); // else the server throws and never answers
        client.send(5000).readBoolean();
        plays(tv, "C", false); // else Play/Pause throws and closes the TV
    }

    @Test
    public void serverListsPlaysAndSetsTheMode() throws Exception {
        AndroidTV tv = tv();
        assertEquals("3\n1\nA\n2\nB\n3\nC\n", client.send(5006).readUTF());
        client.send(1).readUTF();
        plays(tv, "B", true);
        // The reply to 5012 must echo, in order, the two booleans just sent with 5013; the Next
        // after that restarts B, so its position falls back under 10 s.
        assertTrue(client.send(5013, false, true).readBoolean());
        DataInputStream mode = client.send(5012);
        assertFalse(mode.readBoolean());
        assertTrue(mode.readBoolean());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        PlayerTest.click(tv, R.id.btNext);
        until(() -> media(tv).getCurrentPosition() < 10_000);
        plays(tv, "B", true);
        // With the other setting, Next records one history entry, and the shown title is the
        // letter at that index of A, B, C.
        client.send(5013, true, false).readBoolean();
        PlayerTest.click(tv, R.id.btNext);
        assertEquals(1, tv.playHistory.size());
        int index = tv.playHistory.get(0);
        until(() -> text(tv, R.id.tvSong).equals("ABC".substring(index, index + 1)));
        assertEquals("ABC".substring(index, index + 1), text(tv, R.id.tvSong));
    }
}
