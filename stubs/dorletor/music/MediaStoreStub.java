/*
 * Stand-in for the device's media store (the "media" content provider), which the host here
 * (Robolectric) does not run. The tests and the start register it; the app never ships it.
 * It answers audio queries with the audio files under external storage's Music/ folder, searched
 * recursively: TITLE is the file name without its extension, DATA the file's path. Each query
 * scans the folder anew, so songs received or deleted show at once.
 */
package dorletor.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStub extends ContentProvider {
    static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "amr", "mid");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, is_music INTEGER)");
        add(db, new File(Environment.getExternalStorageDirectory(), "Music"));
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void add(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (file.isDirectory()) {
                add(db, file);
            } else if (dot > 0 && AUDIO.contains(name.substring(dot + 1).toLowerCase())) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.TITLE, name.substring(0, dot));
                values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                db.insert("audio", null, values);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
