/*
 * Opens each launcher entry over a storage folder holding a few test songs and checks the first
 * screen it shows. The player shows its address line, one playlist per folder, and the playlist
 * screen. The TV player shows its address and plays its first song, and the remote opens its
 * guide.
 */
package dorletor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

/** Each launcher of the manifest opens its program on its layout. */
public class LaunchTest extends HostTest {

    @Test
    public void playerShowsSongsAndAPlaylistPerFolder() throws Exception {
        // getParent gives each folder's path, which the player uses as the name of that folder's
        // playlist.
        String jazz = song("Jazz/Blue.mp3").getParent();
        String rock = song("Rock/Thunder.mp3").getParent();
        song("Rock/Rain.mp3");
        MainActivityPlayer player = open(MainActivityPlayer.class, Start.launcher("player"));
        // Before any song plays, the title view shows the player's address.
        assertEquals("127.0.0.1", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
        // All songs comes first, then one list per folder; the Rock list at index 2 holds both
        // Rock songs.
        assertEquals(Arrays.asList("All songs", jazz, rock), player.playlistNames);
        assertEquals(2, player.playlists.get(2).size());

        player.findViewById(R.id.btnPlaylist).performClick();
        PlayListActivity list = next(player, PlayListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycleView);
        assertEquals("All songs", ((TextView) list.findViewById(R.id.ActivityTitle)).getText().toString());
        // The playlist screen opens on All songs, with Blue in the first row and Thunder in the
        // third.
        assertEquals("Blue", ((TextView) rows.getChildAt(0).findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Thunder", ((TextView) rows.getChildAt(2).findViewById(R.id.songTitle)).getText().toString());
    }

    @Test
    public void tvPlayerShowsItsAddress() throws Exception {
        song("Blue.mp3");
        AndroidTV tv = open(AndroidTV.class, Start.launcher("tv"));
        assertEquals("127.0.0.1", ((TextView) tv.findViewById(R.id.tvip)).getText().toString());
        TextView title = tv.findViewById(R.id.tvSong);
        tv.findViewById(R.id.btNext).performClick();
        // The title is filled in from another thread, so the test waits for it.
        until(() -> title.length() > 0);
        assertEquals("Blue", title.getText().toString());
    }

    @Test
    public void remoteControlFirstOpensTheGuide() {
        MainActivityController remote = open(MainActivityController.class, Start.launcher("remote"));
        // On first start the remote asks Android to open the guide, and the test opens that guide
        // itself.
        GuideActivity guide = next(remote, GuideActivity.class);
        assertTrue(shows(guide.getWindow().getDecorView(), guide.getString(R.string.guide)));
    }
}
