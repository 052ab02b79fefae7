/*
 * Stand-in for the device's media library, the content provider of the "media" authority, which
 * Robolectric does not have. It lists the audio files of the folder it is given: internal content
 * from its Alarms/ folder, external content from its Music/ folder, with DATA the file's path and
 * TITLE its name without the extension, sorted by title.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.util.Arrays;
import org.robolectric.Robolectric;

public class MediaLibrary extends ContentProvider {

    private File folder;

    /** Registers the library for the "media" authority, reading the given folder. */
    public static void register(File folder) {
        Robolectric.buildContentProvider(MediaLibrary.class).create("media").get().folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Selection, its arguments and sortOrder are ignored and the rows always come sorted by
        // title, whereas the platform's media provider filters and sorts as asked; any first path
        // segment other than internal reads Music.
        String part = "internal".equals(uri.getPathSegments().get(0)) ? "Alarms" : "Music";
        File[] files = new File(folder, part).listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> title(a).compareToIgnoreCase(title(b)));
        String[] columns = projection != null ? projection
                : new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : files) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.Audio.Media.DATA.equals(columns[i])) row[i] = file.getPath();
                else if (MediaStore.Audio.Media.TITLE.equals(columns[i])) row[i] = title(file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here, while the platform's media provider accepts inserts, updates
        // and deletes.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
