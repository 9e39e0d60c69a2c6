/*
 * Queries the external audio media store for rows flagged as music and turns each row into a Song
 * that holds its title and file path, in the order the query returns them.
 */
package dorletor.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reads the device's music from the media store.
 */
public class SongLoader {

    /**
     * Serializable, so a list of songs can be passed along as one value; selected starts false.
     */
    static class Song implements Serializable {
        String title;
        String path;
        boolean selected;

        Song(String title, String path) {
            this.title = title;
            this.path = path;
        }
    }

    public static ArrayList<Song> getAllSongs(Context context) {
        ArrayList<Song> songs = new ArrayList<>();
        // The selection keeps only rows whose IS_MUSIC column is not "0".
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null);
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) return songs;
        while (cursor.moveToNext()) {
            // Column 0 is the title and column 1 the path, following the order of the projection
            // above.
            songs.add(new Song(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return songs;
    }
}
