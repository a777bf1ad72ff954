/*
 * Host stand-in: the Android system's media provider (authority "media"), which Robolectric does
 * not have. It is not part of the app: the start example and the tests register it. It keeps an
 * SQLite table of the files under the storage volumes' folders, brought in step with the disk on
 * each query, and serves MediaStore.Files, Images, Audio and Video URIs with the usual columns.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This stub serves every volume name and collection from one in-memory table and sends no change
 * notifications, while the platform provider keeps volumes apart and notifies observers.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "aac", "flac", "m4a", "amr", "mid", "wma");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "webm", "mov", "wmv", "flv");

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _size INTEGER, date_modified INTEGER, date_added INTEGER, mime_type TEXT,"
                + " title TEXT, _display_name TEXT, media_type INTEGER, format INTEGER)");
        return true;
    }

    /** Brings the table in step with the files now under the storage volumes. */
    private synchronized void sync() {
        Map<String, long[]> known = new HashMap<>();
        try (Cursor c = mDb.rawQuery("SELECT _data, _size, date_modified FROM files", null)) {
            while (c.moveToNext()) {
                known.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2)});
            }
        }
        mDb.beginTransaction();
        try {
            StorageManager sm = getContext().getSystemService(StorageManager.class);
            for (StorageVolume volume : sm.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir != null && dir.isDirectory()) {
                    walk(dir, known);
                }
            }
            for (String gone : known.keySet()) {
                mDb.delete("files", "_data=?", new String[] {gone});
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void walk(File dir, Map<String, long[]> known) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            String path = f.getAbsolutePath();
            long size = f.isDirectory() ? 0 : f.length();
            long modified = f.lastModified() / 1000;
            long[] row = known.remove(path);
            if (row == null || row[0] != size || row[1] != modified) {
                mDb.insertWithOnConflict("files", null, values(f, size, modified),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            if (f.isDirectory()) {
                walk(f, known);
            }
        }
    }

    private static ContentValues values(File f, long size, long modified) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        int mediaType = IMAGE.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : AUDIO.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : VIDEO.contains(ext) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_size", size);
        v.put("date_modified", modified);
        // This stub sets date_added to the modification time, while the platform records when the
        // item was added.
        v.put("date_added", modified);
        v.put("mime_type", f.isDirectory() ? null : URLConnection.guessContentTypeFromName(name));
        v.put("title", f.isDirectory() || dot <= 0 ? name : name.substring(0, dot));
        v.put("_display_name", name);
        v.put("media_type", mediaType);
        v.put("format", f.isDirectory() ? 0x3001 : 0x3000);
        return v;
    }

    /** The rows a URI stands for: its media type, and its row id when it names one item. */
    private static String scope(Uri uri, StringBuilder where, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "file";
        int type = -1;
        if ("images".equals(kind)) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if ("audio".equals(kind)) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if ("video".equals(kind)) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        if (type >= 0) {
            where.append("media_type=?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            where.append(where.length() > 0 ? " AND " : "").append("_id=?");
            args.add(last);
        }
        return where.toString();
    }

    private static String[] join(String scope, List<String> scopeArgs, String selection,
            String[] selectionArgs, StringBuilder out) {
        out.append(scope);
        if (!TextUtils.isEmpty(selection)) {
            out.append(out.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
        }
        if (selectionArgs != null) {
            scopeArgs.addAll(Arrays.asList(selectionArgs));
        }
        return scopeArgs.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        sync();
        List<String> args = new java.util.ArrayList<>();
        String scope = scope(uri, new StringBuilder(), args);
        StringBuilder where = new StringBuilder();
        String[] all = join(scope, args, selection, selectionArgs, where);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(",", projection))
                + " FROM files" + (where.length() > 0 ? " WHERE " + where : "")
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return mDb.rawQuery(sql, all);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        StringBuilder where = new StringBuilder();
        String[] all = join(scope(uri, new StringBuilder(), args), args, selection, selectionArgs, where);
        // This stub deletes only table rows, never files on disk. While a file exists, the next
        // query's sync adds its row back. The platform provider also deletes the file.
        return mDb.delete("files", where.length() > 0 ? where.toString() : null, all);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        StringBuilder where = new StringBuilder();
        String[] all = join(scope(uri, new StringBuilder(), args), args, selection, selectionArgs, where);
        return mDb.update("files", values, where.length() > 0 ? where.toString() : null, all);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // This stub always returns a Files URI for "external", whatever the target collection. The
        // platform returns a URI in the collection the item was inserted into.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the platform provider.
        return null;
    }
}
