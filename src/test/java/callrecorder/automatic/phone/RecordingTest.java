/*
 * Tests call recording end to end. Phone-state and outgoing-call broadcasts go to the manifest's
 * receivers, and the service commands they send are fed to one RecordingService built on first
 * use. The tests then check the recorder's output path, the new-record broadcasts counted in
 * mNewRecords, the notification, and the player it opens. FailingRecorder replaces the
 * MediaRecorder shadow for the whole class so that start or stop can be made to throw; its static
 * switches outlive each test, so setUp resets them. Other tests cover the record modes, falling
 * back to another audio source, and importing included numbers from a backup database.
 */
package callrecorder.automatic.phone;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a call by itself, the notification it leaves, the numbers import. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.FailingRecorder.class)
public class RecordingTest {
    Application mApp;
    DBManager mDb;
    /**
     * Null until the first command arrives. broadcast builds the service then and reuses it for
     * every later command, so ringing, off-hook and idle all reach the same instance.
     */
    ServiceController<RecordingService> mService;
    /**
     * Counts the ACTION_NEW_RECORD broadcasts sent on the local broadcast manager; a test
     * expecting one recording checks that it is exactly 1.
     */
    int mNewRecords;

    @Before
    public void setUp() {
        Fixtures.reset();
        // The switches are static, so a value left by an earlier test would carry over without
        // this reset.
        FailingRecorder.sFailures = 0;
        FailingRecorder.sStopFails = false;
        mApp = RuntimeEnvironment.getApplication();
        mDb = DBManager.getInstance(mApp);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mNewRecords++;
            }
        }, new IntentFilter(RecordingService.ACTION_NEW_RECORD));
    }

    /**
     * Delivers the broadcast as the system does, to the receivers the manifest names for it (the
     * host registers none of them), and hands the commands they send to the service.
     */
    private void broadcast(Intent intent) throws Exception {
        // queryBroadcastReceivers matches the intent against the manifest's receiver filters, so a
        // receiver the manifest does not name for this action is never called. Each receiver needs
        // a public no-argument constructor for newInstance.
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(mApp, intent);
        Intent command;
        // Drains, in order, every service start the receivers asked for; the loop ends when
        // getNextStartedService returns null.
        while ((command = shadowOf(mApp).getNextStartedService()) != null) {
            assertEquals(RecordingService.class.getName(), command.getComponent().getClassName());
            // Creating the service only once keeps its state across broadcasts, so an idle that
            // follows an off-hook stops the recording started earlier.
            if (mService == null)
                mService = Robolectric.buildService(RecordingService.class, command).create();
            // Every command goes to onStartCommand with flags 0 and start id 1.
            mService.withIntent(command).startCommand(0, 1);
        }
    }

    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private String outputPath() {
        // Reads, through the shadow, the path the service gave its MediaRecorder; this works only
        // after a broadcast has created the service.
        return shadowOf(mService.get().mMediaRecorder).getOutputPath();
    }

    @Test
    public void incomingCallIsRecordedAndLeavesANotificationThatOpensThePlayer() throws Exception {
        Fixtures.contact("5551", "Alice");
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551"));
        File file = new File(outputPath());
        assertEquals(RecordingService.getOutputFolder(true), file.getParentFile());
        // The name is the number, an underscore, digits, an underscore and .amr, for example
        // 5551_1000_.amr, the same form the fixtures' recordings have.
        assertTrue(file.getName().matches("5551_\\d+_\\.amr"));
        // Gives the file content before the call ends; aCallEndedBeforeAnyAudioLeavesNoRecording
        // covers the empty file.
        Fixtures.write(file, "audio");
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(1, mNewRecords);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mService.get().mMediaRecorder).getState());

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the service posts its notification under; getNotification returns null
        // for an id that is not shown.
        Notification notification = shadowOf(notifications).getNotification(1);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), open.getStringExtra("file"));
        assertEquals("5551", open.getStringExtra("number"));
        assertEquals("Alice", open.getStringExtra("name"));

        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, open).setup().get();
        assertEquals("Alice", ((TextView) player.findViewById(R.id.name)).getText().toString());
        // Opening the player has cancelled the notification.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void outgoingCallIsRecordedInOutgoing() throws Exception {
        // The number comes only with ACTION_NEW_OUTGOING_CALL, and the later off-hook carries
        // none, so the service has to keep the number between the two broadcasts for the file name
        // to start with 5559.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        File file = new File(outputPath());
        assertEquals(RecordingService.getOutputFolder(false), file.getParentFile());
        assertTrue(file.getName().startsWith("5559_"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(1, mNewRecords);

        // Restarted by the system after it was killed, the service is handed no intent.
        Robolectric.buildService(RecordingService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
    }

    @Test
    public void aCallEndedBeforeAnyAudioLeavesNoRecording() throws Exception {
        // With stop throwing and the file empty, ending the call must delete the file, send no
        // new-record broadcast and still release the recorder.
        FailingRecorder.sStopFails = true;
        assertTrue(records("5551"));
        File file = new File(outputPath());
        Fixtures.write(file, "");
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertFalse(file.exists());
        assertEquals(0, mNewRecords);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mService.get().mMediaRecorder).getState());
    }

    /** Whether a new service, told of a call from number, starts recording. */
    private boolean records(String number) throws Exception {
        // Clearing the field makes the next broadcast build a fresh service, so each call is
        // judged with no state left from the one before.
        mService = null;
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number));
        // mRecording is read right after off-hook and before any idle, so it tells whether
        // recording started for this number.
        return mService.get().mRecording;
    }

    private void mode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(R.string.mode_key), mode).commit();
    }

    @Test
    public void theRecordModeDecidesWhichNumbersAreRecorded() throws Exception {
        // 5556 is on both the specific and the excluded lists. Because specific mode does not
        // record it, exclusion wins. 5557 gets a contact for the unknown-only mode.
        mDb.addExcluded("5552");
        mDb.addSpecific("5553");
        mDb.addIncluded("5554");
        mDb.addSpecific("5556");
        mDb.addExcluded("5556");
        Fixtures.contact("5557", "Carol");

        // In the default mode every number is recorded except an excluded one.
        assertTrue(records("5551"));
        assertFalse(records("5552"));

        // Specific mode records the specific number 5553 and also the included 5554, but not 5555,
        // which is on no list.
        mode("mode_specific");
        assertTrue(records("5553"));
        assertTrue(records("5554"));
        assertFalse(records("5555"));
        assertFalse(records("5556"));

        // mode_unk records 5551, which has no contact, and skips 5557, which has one.
        mode("mode_unk");
        assertTrue(records("5551"));
        assertFalse(records("5557"));

        mode("mode_none");
        assertFalse(records("5551"));
    }

    @Test
    public void aFailingStartMovesOnToTheNextAudioSource() throws Exception {
        // One failing start: recording still begins, on AUDIO_SOURCES[1], and the choice is saved
        // under the audio source key as the string "2".
        FailingRecorder.sFailures = 1;
        assertTrue(records("5551"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(mApp).getString(mApp.getString(R.string.audio_source_key), null));
        assertEquals(RecordingService.AUDIO_SOURCES[1], shadowOf(mService.get().mMediaRecorder).getAudioSource());
    }

    @Test
    public void firstDatabaseImportsTheIncludedNumbersOfTheBackup() {
        // The backup sits in the external folder before loadIncluded first reads the database, and
        // its numbers come back in the order they were inserted.
        SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(new File(Utils.getExternalFolder(), DBManager.DB_BACKUP_NAME), null);
        // The backup holds only the included table, so the import has to work without the others.
        backup.execSQL("create table included (_id INTEGER PRIMARY KEY, number TEXT)");
        for (String number : new String[]{"111", "222"}) {
            ContentValues cv = new ContentValues();
            cv.put(DBManager.COLUMN_NUMBER, number);
            backup.insert(DBManager.TABLE_INCLUDED, null, cv);
        }
        backup.close();
        assertEquals(new ArrayList<>(Arrays.asList("111", "222")), mDb.loadIncluded());
    }

    /** The device's recorder, failing its first sFailures starts, and its stop when sStopFails. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        static int sFailures;
        static boolean sStopFails;

        @Implementation
        @Override
        protected void start() {
            // Post-decrement. With sFailures at 1, the first start sees 1, throws and leaves 0;
            // the second start sees 0 and goes ahead. Later starts drive the counter negative,
            // which changes nothing.
            if (sFailures-- > 0)
                throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Throws before super.stop, so stop leaves the shadow's state as it was; the tests
            // still expect the recorder to end up released.
            if (sStopFails)
                throw new RuntimeException("stop failed");
            super.stop();
        }
    }
}
