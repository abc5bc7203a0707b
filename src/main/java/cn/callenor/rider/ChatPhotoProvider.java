/*
 * Hands out content URIs for JPEG files kept in a "chat-photo" folder of the app cache, so a
 * camera app can write a picture that the caller can then read back. newPhoto creates an empty
 * temp file and returns its URI. Every other entry point turns the URI back into a file through
 * photo, which accepts only a single "photo-<digits>.jpg" segment. Open, query and delete work on
 * that file, while insert and update throw.
 */
package cn.callenor.rider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ChatPhotoProvider extends ContentProvider {
    private static final String AUTHORITY = "cn.callenor.rider.chatphoto";

    static Uri newPhoto(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "chat-photo");
        // If the folder is missing and mkdirs fails, the cache cannot be used, and the caller gets
        // an IOException instead of a URI.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Camera cache unavailable");
        File[] old = directory.listFiles();
        // Files last changed more than 86,400,000 ms (24 hours) ago are deleted so abandoned
        // captures do not build up. listFiles returns null on an I/O error, which is why it is
        // checked first.
        if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
        return Uri.parse("content://" + AUTHORITY + "/" + File.createTempFile("photo-", ".jpg", directory).getName());
    }

    private File photo(Uri uri) {
        String name = uri.getLastPathSegment();
        // Requiring exactly one path segment that matches the pattern rejects URIs such as
        // "a/photo-1.jpg" or "../x" before any file is touched. A name such as "photo-123.jpg"
        // passes.
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("photo-[0-9]+\\.jpg")) {
            throw new IllegalArgumentException("Invalid photo path");
        }
        return new File(new File(getContext().getCacheDir(), "chat-photo"), name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    /**
     * Reports 1 only when the file existed and was removed, otherwise 0.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return photo(uri).delete() ? 1 : 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "rw" into open flags. A missing file makes open
        // throw FileNotFoundException.
        return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = photo(uri);
        // A null projection yields the display name and size. Columns the loop does not know stay
        // null, so a projection of {"_data"} gives one row holding null.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
            if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }
}
