/*
 * Checks the chat photo content provider through a launched activity's ContentResolver. A URI from
 * newPhoto must report a JPEG type, take written bytes and read them back, and answer an
 * OpenableColumns query with its name and size. Deleting it must remove its file from the cache.
 * The second test plants two files on either side of the one-day age limit and expects newPhoto to
 * prune only the older one.
 */
package cn.callenor.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ChatPhotoProviderTest extends RiderTest {

    @Test public void servesCameraFilesByUri() throws Exception {
        launch(new Intent());
        ContentResolver resolver = activity.getContentResolver();
        Uri photo = ChatPhotoProvider.newPhoto(activity);
        assertEquals("image/jpeg", resolver.getType(photo));
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        try (InputStream in = resolver.openInputStream(photo)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            row.moveToFirst();
            // The display name equals the URI's last path segment, and the size is the three bytes
            // written above.
            assertEquals(photo.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Delete reports one row, and the file under cacheDir/chat-photo named by the last path
        // segment must be gone.
        assertEquals(1, resolver.delete(photo, null, null));
        assertFalse(new File(activity.getCacheDir(), "chat-photo/" + photo.getLastPathSegment()).exists());
        // A name with another extension and a nested path are both refused with
        // IllegalArgumentException instead of being mapped to a file.
        for (String path : new String[]{"photo-1.png", "x/photo-1.jpg"}) {
            assertThrows(IllegalArgumentException.class, () -> resolver.query(
                    Uri.parse("content://cn.callenor.rider.chatphoto/" + path), null, null, null, null));
        }
    }

    @Test public void newPhotoPrunesFilesOlderThanADay() throws Exception {
        launch(new Intent());
        File directory = new File(activity.getCacheDir(), "chat-photo");
        directory.mkdirs();
        File old = new File(directory, "photo-1.jpg");
        File recent = new File(directory, "photo-2.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Ages sit one minute either side of 86,400,000 ms (one day), so the cutoff is pinned
        // between them without relying on exact timing.
        old.setLastModified(System.currentTimeMillis() - 86_400_000L - 60_000L);
        recent.setLastModified(System.currentTimeMillis() - 86_400_000L + 60_000L);
        ChatPhotoProvider.newPhoto(activity);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
