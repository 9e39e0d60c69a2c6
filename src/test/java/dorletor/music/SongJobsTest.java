/*
 * Runs a player or TV player together with a remote control in the same test, connected over the
 * local host, and checks the remote's song-list jobs end to end. getList waits for the remote's
 * list-updated toast and returns the file the remote saved. The send and delete screens hand a
 * result code back to the remote, which then does the job while the test waits on the files in
 * Music and on the remote's status line. The TV variant creates its phone songs after the TV has
 * loaded its library, so the TV lacks them and they can be sent.
 */
package dorletor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The remote control's song-list jobs: get the list, play one, send songs, delete songs, on a running player. */
public class SongJobsTest extends RemoteHost {

    /**
     * Songs on the shared storage root under Music, where the player keeps its library and where
     * uploads land.
     */
    File music(String name) {
        return new File(storage.getRoot(), "Music/" + name);
    }

    /** Gets the player's song list into the remote control's "list" file. */
    static String getList(MainActivityController remote) throws Exception {
        // Resetting first makes the wait below match only a toast raised after this click.
        ShadowToast.reset();
        remote.findViewById(R.id.btGetList).performClick();
        until(() -> ShadowToast.showedToast(remote.getString(R.string.listUpdated)));
        // The file holds the count, then each 1-based index with its title, one per line; three
        // songs give "3\n1\nAlpha\n2\nBeta\n3\nGamma\n" and none give "0\n".
        return new String(Files.readAllBytes(new File(remote.getFilesDir(), "list").toPath()));
    }

    @Test
    public void getListThenChooseASongToPlay() throws Exception {
        song("Alpha.mp3"); song("Beta.mp3"); song("Gamma.mp3");
        MainActivityPlayer player = open(MainActivityPlayer.class, Start.launcher("player"));
        MainActivityController remote = connected("Alpha");
        assertEquals("3\n1\nAlpha\n2\nBeta\n3\nGamma\n", getList(remote));

        remote.openListButton.performClick();
        PlaylistActivityForSendIndex choose = next(remote, PlaylistActivityForSendIndex.class);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(choose.recyclerView));
        ((EditText) choose.findViewById(R.id.etSearch)).setText("MA");
        assertEquals(Arrays.asList("Gamma"), rows(choose.recyclerView));
        choose.recyclerView.getChildAt(0).performClick();
        // The chosen row closes the screen with result code 15; the remote then shows Gamma, and
        // the player soon plays it.
        assertEquals(15, shadowOf(choose).getResultCode());
        back(remote, choose);
        assertEquals("Gamma", text(remote.songTextView));
        TextView playing = player.findViewById(R.id.songTitle);
        until(() -> text(playing).equals("Gamma"));
        assertEquals("Gamma", text(playing));
    }

    /** The send screen of a remote control on the TV player, which knows only Music/Old.mp3; the phone's songs come after. */
    PlayListActivitySendSong sendScreen(MainActivityController remote) {
        remote.findViewById(R.id.btSendSong).performClick();
        return next(remote, PlayListActivitySendSong.class);
    }

    MainActivityController remoteOnTv(String... phoneSongs) throws Exception {
        // Old.mp3 exists before the TV opens and the phone songs only after, so the send screen
        // lists Old first and the phone songs after it.
        song("Old.mp3");
        open(AndroidTV.class, Start.launcher("tv"));
        for (String name : phoneSongs) song("Phone/" + name + ".mp3");
        return connected("Old");
    }

    @Test
    public void sendAllUploadsTheSongsThePlayerLacks() throws Exception {
        MainActivityController remote = remoteOnTv("A", "B");
        PlayListActivitySendSong send = sendScreen(remote);
        assertEquals(Arrays.asList("Old", "A", "B"), rows(send.recyclerView));
        send.findViewById(R.id.bt_sendAll).performClick();
        back(remote, send);
        // Waits until both uploads reach 3 bytes, the length the test takes as a finished upload.
        until(() -> music("A.mp3").length() == 3 && music("B.mp3").length() == 3);
        assertTrue(music("A.mp3").length() == 3 && music("B.mp3").length() == 3);
        until(() -> ShadowToast.showedToast(remote.getString(R.string.sendComlete)));
        assertEquals(remote.getString(R.string.sendComlete), text(remote.songTextView));
    }

    @Test
    public void sendMarkedUploadsOnlyThose() throws Exception {
        MainActivityController remote = remoteOnTv("A", "B");
        PlayListActivitySendSong send = sendScreen(remote);
        // Row 2 is B in the list Old, A, B.
        send.recyclerView.getChildAt(2).performClick();
        send.findViewById(R.id.bt_sendChosen).performClick();
        back(remote, send);
        until(() -> music("B.mp3").length() == 3 && ShadowToast.showedToast(remote.getString(R.string.sendComlete)));
        assertEquals(3, music("B.mp3").length());
        assertFalse(music("A.mp3").exists());
    }

    @Test
    public void longPressUploadsOneSongAndASongThePlayerHasIsRefused() throws Exception {
        MainActivityController remote = remoteOnTv("New");
        PlayListActivitySendSong send = sendScreen(remote);
        // Long-pressing row 1, New, returns result code 13 and uploads only that song; the remote
        // then shows its title.
        send.recyclerView.getChildAt(1).performLongClick();
        assertEquals(13, shadowOf(send).getResultCode());
        back(remote, send);
        until(() -> music("New.mp3").length() == 3 && text(remote.songTextView).equals("New"));
        assertEquals(3, music("New.mp3").length());

        send = sendScreen(remote);
        // Row 0 is Old, which the TV already has, so the remote refuses it with the songExist
        // toast.
        send.recyclerView.getChildAt(0).performLongClick();
        back(remote, send);
        until(() -> ShadowToast.showedToast(remote.getString(R.string.songExist)));
        assertTrue(ShadowToast.showedToast(remote.getString(R.string.songExist)));
    }

    PlayListActivityDeleteSong deleteScreen(MainActivityController remote) {
        remote.findViewById(R.id.btDeleteSong).performClick();
        return next(remote, PlayListActivityDeleteSong.class);
    }

    @Test
    public void deleteAllNeedsTheListAndOk() throws Exception {
        song("A.mp3"); song("B.mp3");
        open(MainActivityPlayer.class, Start.launcher("player"));
        MainActivityController remote = connected("A");
        PlayListActivityDeleteSong delete = deleteScreen(remote);
        // No list has been fetched yet, so the delete screen has nothing to show; it toasts and
        // closes at once.
        assertEquals(remote.getString(R.string.listEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());

        getList(remote);
        delete = deleteScreen(remote);
        assertEquals(Arrays.asList("A", "B"), rows(delete.recyclerView));
        delete.findViewById(R.id.bt_deleteAll).performClick();
        // The negative button in the confirm dialog keeps the screen open; the positive one
        // returns result code 16.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(delete.isFinishing());
        delete.findViewById(R.id.bt_deleteAll).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(16, shadowOf(delete).getResultCode());
        back(remote, delete);
        File list = new File(remote.getFilesDir(), "list");
        // After the deletion the remote's list file becomes "0\n", two bytes long, which the wait
        // checks along with the missing files.
        until(() -> !music("A.mp3").exists() && !music("B.mp3").exists() && list.length() == 2);
        assertFalse(music("A.mp3").exists() || music("B.mp3").exists());
        assertEquals("0\n", new String(Files.readAllBytes(list.toPath())));
    }

    @Test
    public void deleteMarkedDeletesOnlyThose() throws Exception {
        song("A.mp3"); song("B.mp3"); song("C.mp3");
        open(MainActivityPlayer.class, Start.launcher("player"));
        MainActivityController remote = connected("A");
        getList(remote);
        PlayListActivityDeleteSong delete = deleteScreen(remote);
        // Row 1 is B; only it is deleted, and the remote reports deleteDone.
        delete.recyclerView.getChildAt(1).performClick();
        delete.findViewById(R.id.bt_deleteChosen).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        back(remote, delete);
        until(() -> !music("B.mp3").exists() && text(remote.songTextView).equals(remote.getString(R.string.deleteDone)));
        assertFalse(music("B.mp3").exists());
        assertTrue(music("A.mp3").exists() && music("C.mp3").exists());
    }
}
