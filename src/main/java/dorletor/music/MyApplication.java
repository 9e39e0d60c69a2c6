/*
 * Process-wide state shared by activities and services: the song list, the playlists with their
 * names at matching indexes, the boot flag and the current album art.
 */
package dorletor.music;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class MyApplication extends Application {
    ArrayList<SongLoader.Song> songs;
    ArrayList<ArrayList<SongLoader.Song>> playlists;
    ArrayList<String> playlistNames;
    Boolean bootCompleted = false;
    Bitmap albumArt = null;
}
