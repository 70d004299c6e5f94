/*
 * Keeps inserted image paths in memory, numbers rows from 1, and answers queries by row id or by
 * an exact _data match.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Stand-in for Android's media store, which no provider serves under Robolectric: a
 * ContentProvider for the "media" authority that keeps image rows of _id and _data. Rows are
 * added with insert and get the next id; query answers by a row's content Uri, or by
 * "_data = ?" on MediaStore.Images.Media.EXTERNAL_CONTENT_URI, with _id as column 0.
 * Runs and tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

    private final ArrayList<String> paths = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _values) {
        paths.add(_values.getAsString(MediaStore.Images.Media.DATA));
        return ContentUris.withAppendedId(_uri, paths.size());
    }

    @Override
    public Cursor query(Uri _uri, String[] _projection, String _selection, String[] _selectionArgs,
            String _sortOrder) {
        String[] columns = _projection == null ? COLUMNS : _projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean byId = !_uri.getPathSegments().isEmpty()
                && _uri.getLastPathSegment().matches("\\d+");
        for (int id = 1; id <= paths.size(); id++) {
            String path = paths.get(id - 1);
            boolean match = byId ? ContentUris.parseId(_uri) == id
                    : (MediaStore.Images.Media.DATA + " = ?").equals(_selection) && path.equals(_selectionArgs[0]);
            if (match) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = MediaStore.Images.Media._ID.equals(columns[c]) ? Long.valueOf(id) : path;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri _uri) {
        return null;
    }

    @Override
    public int delete(Uri _uri, String _selection, String[] _selectionArgs) {
        // Deletes nothing and always reports 0 rows, unlike the real media store, which removes
        // the matching rows.
        return 0;
    }

    @Override
    public int update(Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs) {
        return 0;
    }
}
