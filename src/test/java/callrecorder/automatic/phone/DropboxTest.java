/*
 * Robolectric tests of the Dropbox screen and BackupService that check their results in the folder
 * from Fixtures.dropboxFolder, with the account name taken from a system property. They verify
 * that linking stores a token and enables backup and restore, and that backing up and restoring
 * the numbers database round-trips through that folder. They also verify that a missing or broken
 * download leaves the local numbers alone and shows an error. Finally, the service must upload
 * each recording and tell listeners with a single broadcast.
 */
package callrecorder.automatic.phone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Linking Dropbox, backing up and restoring the numbers, uploading recordings. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    File mDropbox;
    DBManager mDb;
    SharedPreferences mPrefs;

    @Before
    public void setUp() {
        Fixtures.reset();
        mDropbox = Fixtures.dropboxFolder();
        // Shown as the linked account's name; it appears in the authorize button's text below.
        System.setProperty("dropbox.account", "Tester");
        mDb = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // The preferences file where the activity keeps the token, the account name and the last
        // backup time.
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("cr_prefs", Context.MODE_PRIVATE);
    }

    private void linked() {
        // A stored token is all it takes to count as linked here; commit writes it before the next
        // step reads it.
        mPrefs.edit().putString(NewDropboxBackupActivity.ACCESS_TOKEN, "token").commit();
    }

    private static void confirm() {
        // Idles so the dialog shows, presses its positive button, then idles again so the
        // confirmed work completes.
        Fixtures.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    @Test
    public void linkAndUnlink() {
        ActivityController<NewDropboxBackupActivity> controller = Robolectric.buildActivity(NewDropboxBackupActivity.class).setup();
        NewDropboxBackupActivity activity = controller.get();
        Button authorize = activity.findViewById(R.id.authorize);
        // Both actions stay disabled until a token exists.
        assertFalse(activity.mBackup.isEnabled());
        assertFalse(activity.mRestore.isEnabled());

        authorize.performClick();
        // Pausing and resuming simulates the return from authorization; the token and the enabled
        // buttons appear only after the resume.
        controller.pause().resume();
        Fixtures.idle();
        assertFalse(mPrefs.getString(NewDropboxBackupActivity.ACCESS_TOKEN, "").isEmpty());
        assertTrue(activity.mBackup.isEnabled());
        assertTrue(activity.mRestore.isEnabled());
        assertEquals("Tester - " + activity.getString(R.string.logout), authorize.getText().toString());

        // A second click unlinks: the token and account name are removed, and the buttons return
        // to their logged-out state.
        authorize.performClick();
        assertFalse(mPrefs.contains(NewDropboxBackupActivity.ACCESS_TOKEN));
        assertFalse(mPrefs.contains(NewDropboxBackupActivity.ACCOUNT_USER_NAME));
        assertFalse(activity.mBackup.isEnabled());
        assertEquals(activity.getString(R.string.login), authorize.getText().toString());

        // Another account linked in the same process gets a client of its own.
        DbxClientV2 first = NewDropboxBackupActivity.getClient();
        authorize.performClick();
        controller.pause().resume();
        // An identity check: a client with equal settings is not enough, because the object itself
        // must differ.
        assertNotSame(first, NewDropboxBackupActivity.getClient());
    }

    @Test
    public void backUpAndRestoreTheNumbers() {
        linked();
        mDb.addIncluded("111");
        NewDropboxBackupActivity activity = Robolectric.buildActivity(NewDropboxBackupActivity.class).setup().get();
        // The backup writes the numbers database under DB_NAME and records a non-zero LAST_BACKUP
        // time.
        activity.mBackup.performClick();
        confirm();
        assertTrue(new File(mDropbox, DBManager.DB_NAME).isFile());
        assertTrue(mPrefs.getLong(NewDropboxBackupActivity.LAST_BACKUP, 0) > 0);

        // Local changes made after the backup, which the restore must undo.
        mDb.deleteIncluded("111");
        mDb.addIncluded("333");
        activity.mRestore.performClick();
        // Restore asks for confirmation twice before the database is replaced; afterwards only 111
        // is left.
        confirm();
        confirm();
        assertEquals(new ArrayList<>(Arrays.asList("111")), mDb.loadIncluded());
    }

    @Test
    public void aDownloadThatIsNoNumbersDatabaseEndsInTheErrorDialog() throws Exception {
        linked();
        mDb.addIncluded("111");
        NewDropboxBackupActivity activity = Robolectric.buildActivity(NewDropboxBackupActivity.class).setup().get();
        // Nothing has been backed up yet, so the download fails.
        activity.mRestore.performClick();
        confirm();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The error dialog has the app name as its message and no title.
        assertEquals(activity.getString(R.string.app_name), shadowOf(error).getMessage().toString());
        assertEquals("", shadowOf(error).getTitle().toString());

        // A file that exists but holds plain text must fail the same way.
        Fixtures.write(new File(mDropbox, DBManager.DB_NAME), "not a database");
        error.dismiss();
        activity.mRestore.performClick();
        confirm();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Neither failed restore changed the local numbers.
        assertEquals(new ArrayList<>(Arrays.asList("111")), mDb.loadIncluded());
    }

    @Test
    public void newRecordingsAreUploadedByThemselves() throws Exception {
        Fixtures.recording(true, "5551", 1000);
        Fixtures.recording(false, "5552", 2000);
        // An array, so the anonymous receiver can count into it.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(BackupService.BACKUP_UPDATED));
        // Creating the start screen starts BackupService, and that start intent is taken below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();

        Intent start = shadowOf(main).getNextStartedService();
        // Without a token the service stops itself and creates nothing in the Dropbox folder.
        assertTrue(shadowOf(Robolectric.buildService(BackupService.class, start).create().get()).isStoppedBySelf());
        assertFalse(new File(mDropbox, "incoming").exists());

        linked();
        // Once linked, creating the service makes both remote folders immediately, but it sends no
        // broadcast yet.
        Robolectric.buildService(BackupService.class, start).create();
        assertTrue(new File(mDropbox, "incoming").isDirectory());
        assertTrue(new File(mDropbox, "outgoing").isDirectory());
        assertEquals(0, updates[0]);

        // Another start, with the looper idled, uploads both files into their folders, records
        // their names in the backup list and sends exactly one BACKUP_UPDATED.
        Robolectric.buildService(BackupService.class).create();
        Fixtures.idle();
        assertTrue(new File(mDropbox, "incoming/5551_1000_.amr").isFile());
        assertTrue(new File(mDropbox, "outgoing/5552_2000_.amr").isFile());
        assertEquals(new ArrayList<>(Arrays.asList("5551_1000_.amr", "5552_2000_.amr")), mDb.getBackupList());
        assertEquals(1, updates[0]);

        // The delete screen shows the uploaded drawable on its first row.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Fixtures.idle();
        RecyclerView items = delete.findViewById(R.id.items_list);
        ImageView uploaded = (ImageView) items.getChildAt(0).findViewById(R.id.upload_indicator);
        assertEquals(R.drawable.uploaded, shadowOf(uploaded.getDrawable()).getCreatedFromResId());
    }
}
