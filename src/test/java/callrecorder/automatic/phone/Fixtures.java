/*
 * Static helpers every test calls. reset restores a known state before each test; recording and
 * write put files where the app looks for them; idle and waitFor drive the main looper.
 * dropboxFolder gives an empty Dropbox folder, and contact registers a contacts provider that
 * answers PhoneLookup queries from a map. Because AsyncTasks run inline, doInBackground has
 * finished when execute returns, but onPostExecute still waits for idle.
 */
package callrecorder.automatic.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: fresh singletons, AsyncTasks run in place, recordings on disk,
 * a contacts provider, a Dropbox folder.
 */
class Fixtures {

    static void reset() {
        // Clearing the singletons makes the next getInstance calls build new ones, so no state
        // leaks between tests.
        AppData.mAppData = null;
        DBManager.mDBManager = null;
        // Runs each task on the calling thread, so background work is done before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
        // The device plays any file as 125 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(125000, 0);
            }
        });
        // Emptying NAMES also makes the next contact call register the provider again.
        Contacts.NAMES.clear();
    }

    /** Writes a recording named the way RecordingService names it. */
    static File recording(boolean incoming, String number, long millis) throws IOException {
        // Example: incoming, 5551 and 1000 give 5551_1000_.amr in the incoming folder, which
        // MainActivity's Loader parses back into a number and a time.
        File file = new File(RecordingService.getOutputFolder(incoming), number + "_" + millis + "_.amr");
        write(file, "audio");
        return file;
    }

    static void write(File file, String content) throws IOException {
        // Creates or overwrites the file, and the stream is closed even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    static void idle() {
        // Runs everything queued on the main looper, such as posted onPostExecute calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads delete files). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 250 rounds of 20 ms, about five seconds, idling each time; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    /** The Dropbox stand-in's folder, emptied. */
    static File dropboxFolder() {
        // Placed under the JVM temp folder, then deleted and recreated so every test starts with
        // it empty.
        File folder = new File(System.getProperty("java.io.tmpdir"), "dropbox");
        delete(folder);
        folder.mkdirs();
        return folder;
    }

    private static void delete(File file) {
        // Depth first, children before their folder; listFiles gives null for a plain file or a
        // missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /** Registers a contacts provider that knows the numbers in NAMES. */
    static void contact(String number, String name) {
        // The provider is registered only for the first contact since the last reset.
        if (Contacts.NAMES.isEmpty())
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.NAMES.put(number, name);
    }

    public static class Contacts extends ContentProvider {
        static final HashMap<String, String> NAMES = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last path segment is the number MainActivity appended, already decoded.
            String number = uri.getLastPathSegment();
            // An unknown number gets an empty cursor, so lookupContact finds no row and the
            // recording shows its number.
            if (NAMES.containsKey(number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only the name and the id get values, and the id is always 7; other columns
                    // such as the photo stay null, so no photo URI is set.
                    if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]))
                        row[i] = NAMES.get(number);
                    else if (ContactsContract.PhoneLookup._ID.equals(projection[i]))
                        row[i] = "7";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the write methods below do nothing.
            return true;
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
}
