/*
 * Records phone calls to audio files, driven by commands sent in start intents. "prepare" stores
 * the caller's number and direction. "start" checks the user's recording mode and number lists,
 * then sets up and starts a MediaRecorder. "stop" finishes the file, sends a local broadcast,
 * posts a notification and stops the service. The three number lists are read on a background
 * thread at creation, and shouldRecord reads any still missing. When the recorder fails to start,
 * the stored audio source is advanced and the start is retried.
 */
package callrecorder.automatic.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordingService extends Service {
    /**
     * Set only by the prepare command; it picks the output folder and the notification icon.
     */
    boolean mIncoming = false;
    /**
     * Becomes true only after MediaRecorder.start() succeeds, and stopRecording acts only when it
     * is true.
     */
    boolean mRecording = false;
    /**
     * mNumber comes from prepare and is replaced by start when start carries a non-empty number.
     * mFile is the full output path, used for the delete in stopRecording and for the
     * notification.
     */
    String mNumber, mFile;
    /**
     * A non-null recorder blocks startRecording, so a second start command while recording does
     * nothing.
     */
    MediaRecorder mMediaRecorder;
    DBManager mDbManager;
    /**
     * Filled by the Loader thread, or by shouldRecord when a list is still null at the first
     * start.
     */
    ArrayList<String> mAlways, mNever, mSpecific;
    /**
     * Counts audio source switches in startRecording; retries stop once it reaches 7.
     */
    int switchCount = 0;
    /**
     * Set when start() succeeds; the notification reports now minus this, in milliseconds.
     */
    long mStartTime;
    /**
     * Broadcast with no extras through LocalBroadcastManager after each finished recording.
     */
    public static final String ACTION_NEW_RECORD = "recordingservice.NEW_RECORD";

    @Override
    public void onCreate() {
        mDbManager = new DBManager(this);

        // Reading the lists on a separate thread keeps the DBManager queries out of onCreate.
        Loader loader = new Loader();
        loader.start();

        Utils.Log("ABCD", "Recording service started....");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Utils.Log("ABCD", "Recording service stopping....");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Values of the "command" extra handled by onStartCommand.
     */
    public static final String COMMAND_PREPARE = "prepare", COMMAND_START = "start", COMMAND_STOP = "stop";
    /**
     * Position n in the audio source preference (1 to 7) picks entry n-1 here, so the default "1"
     * selects VOICE_COMMUNICATION. A stored position outside 1..7 makes the lookup in initRecorder
     * throw.
     */
    public static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_DOWNLINK, MediaRecorder.AudioSource.VOICE_UPLINK,
            MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.CAMCORDER};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent, which carries no command.
        String command = intent != null ? intent.getStringExtra("command") : null;

        if (COMMAND_PREPARE.equals(command)) {
            mNumber = intent.getStringExtra("number");
            mIncoming = intent.getBooleanExtra("incoming", false);
        } else if (COMMAND_START.equals(command)) {
            String number = intent.getStringExtra("number");
            // An empty or absent number keeps the one stored by prepare.
            if (!TextUtils.isEmpty(number))
                mNumber = number;
            startRecording();
        } else if (COMMAND_STOP.equals(command)) {
            stopRecording();
            // The service ends after every stop command, whether or not a recording was made.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void initRecorder() {
        // Does nothing when a recorder already exists, so it never reconfigures a live recorder.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();

            String audiosourcekey = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.audio_source_key), "1");
            Integer audioSourcePos = 1;
            try {
                audioSourcePos = Integer.parseInt(audiosourcekey);
            } catch (Exception e) {
                Utils.Log("ABCD", "problem in recorder" + e.getMessage());
                e.printStackTrace();
            }
            // A preference that can't be parsed falls back to position 1, VOICE_COMMUNICATION.
            mMediaRecorder.setAudioSource(AUDIO_SOURCES[audioSourcePos - 1]);

            // MediaRecorder needs the output format after the audio source and the encoder after
            // the format. The output file is set later in startRecording, before prepare.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(16);
            mMediaRecorder.setAudioSamplingRate(44100);
        }
    }

    private void startRecording() {
        try {
            // shouldRecord runs again on each retry, so a mode change saved meanwhile is seen.
            if (mMediaRecorder == null && shouldRecord()) {
                initRecorder();

                // For number "12345" and a clock of 42 ms this gives "12345_42_.amr"; a null
                // number gives "null_42_.amr".
                String fileName = "" + mNumber + "_" + System.currentTimeMillis() + "_.amr";
                mFile = getOutputFolder(mIncoming).getAbsolutePath() + "/" + fileName;
                mMediaRecorder.setOutputFile(mFile);

                try {
                    mMediaRecorder.prepare();
                } catch (IOException e) {
                    // A failed prepare releases the recorder and leaves it null, so start() below
                    // throws and the catch moves on to the next source.
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    e.printStackTrace();
                    Utils.Log("init error : " + e.getMessage());
                }

                try {
                    mMediaRecorder.start();
                    Utils.Log("recording success...!");
                    mRecording = true;
                    mStartTime = System.currentTimeMillis();
                } catch (Exception e) {
                    // starting failed: release the recorder, store the next audio source and retry
                    if (mMediaRecorder != null)
                        mMediaRecorder.release();
                    // Example: stored "2" is saved as "3", and the recursive call's initRecorder
                    // then picks MIC. Stored "7" wraps to "1".
                    if (switchCount < 7) {
                        String audiosourcekey = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.audio_source_key), "1");
                        Integer audioSourcePos = 1;

                        try {
                            audioSourcePos = Integer.parseInt(audiosourcekey);
                            if (++audioSourcePos > 7)
                                audioSourcePos = 1;
                            // The advanced position is saved, so the recursive call and later
                            // recordings start from it.
                            PreferenceManager.getDefaultSharedPreferences(this).edit()
                                    .putString(getString(R.string.audio_source_key), "" + audioSourcePos).commit();
                        } catch (Exception e2) {

                            e.printStackTrace();
                        }
                        // Clearing the recorder lets the recursive call pass the null check at the
                        // top.
                        mMediaRecorder = null;
                        Utils.Log("switching audio source");
                        switchCount++;
                        startRecording();
                    }
                }
            }
        } catch (IllegalStateException e1) {
            Utils.Log("ABCD", "problem starting recording e1 : " + e1.getMessage());
            e1.printStackTrace();
        }
    }

    private void stopRecording() {
        // The recorder is stopped and released only if start() succeeded. The new-record broadcast
        // is sent only in that case. stop() throws when no audio was captured: the file it leaves
        // holds no recording and is deleted, with no broadcast.
        if (mRecording && null != mMediaRecorder) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                new File(mFile).delete();
                return;
            } finally {
                mMediaRecorder.release();
            }

            Intent intent = new Intent(ACTION_NEW_RECORD);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            showNotification();
        }
    }

    /**
     * Notification id 1 opens the player on the file just written; the player clears it.
     */
    private void showNotification() {
        Intent intent = new Intent(this, AudioPlayActivity.class);
        intent.putExtra("fromnotification", true);
        intent.putExtra("file", mFile);
        intent.putExtra("number", mNumber);
        // Null when the number matches no contact.
        intent.putExtra("name", getContactDisplayNameByNumber(mNumber));
        intent.putExtra("duration", System.currentTimeMillis() - mStartTime);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the extras
        // of the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(mIncoming ? R.drawable.incoming : R.drawable.outgoing)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mNumber)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
    }


    /**
     * The mode defaults to "mode_all". mode_all records unless the number is in mNever.
     * mode_specific records numbers in mSpecific or mAlways. mode_unk records numbers with no
     * contact name or in mAlways. In both of those, mNever is checked last and overrides.
     * mode_none and unknown modes give false. PhoneNumberUtils.compare matches numbers written in
     * different formats.
     */
    private boolean shouldRecord() {
        boolean shouldRecord = false;
        String mode = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.mode_key), "mode_all");

        if (mAlways == null)
            mAlways = mDbManager.loadIncluded();

        if (mSpecific == null)
            mSpecific = mDbManager.loadSpecific();

        if (mNever == null)
            mNever = mDbManager.loadExcluded();

        if (TextUtils.equals("mode_all", mode)) {
            shouldRecord = true;

            for (String number : mNever)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = false;
                    Utils.Log("all numbers : always excluded number");
                    break;
                }
        } else if (TextUtils.equals("mode_specific", mode)) {
            for (String number : mSpecific)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = true;
                    Utils.Log("specific number : included number");
                    break;
                }

            for (String number : mAlways)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = true;
                    Utils.Log("specific number : always included number");
                    break;
                }

            for (String number : mNever)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = false;
                    Utils.Log("specific number : always excluded number");
                    break;
                }
        } else if (TextUtils.equals("mode_unk", mode)) {
            // Queries the contacts provider on every start in this mode.
            if (getContactDisplayNameByNumber(mNumber) == null) {
                shouldRecord = true;
                Utils.Log("unknown number");
            }
            for (String number : mAlways)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = true;
                    break;
                }

            for (String number : mNever)
                if (PhoneNumberUtils.compare(number, mNumber)) {
                    shouldRecord = false;
                    Utils.Log("unknown number : excluded number");
                    break;
                }

        } else if (TextUtils.equals("mode_none", mode)) {
            shouldRecord = false;
        }
        Utils.Log("recording status : " + mode + " should record : " + shouldRecord);
        return shouldRecord;
    }

    public String getContactDisplayNameByNumber(String number) {
        // The number is URI-encoded into the PhoneLookup filter URI, and only the first matching
        // row's display name is used.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String name = null;

        ContentResolver contentResolver = getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // The cursor starts before the first row, so one moveToNext lands on the first
                // match.
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            Utils.Log("PEECEE", number + " - " + name);
        } catch (Exception e1) {
            e1.printStackTrace();
            Utils.Log("PEECEE", "exception looking contatcs : " + e1.getMessage());
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        // Null when there is no match, the query returns no cursor, or reading fails.
        return name;
    }


    /**
     * Picks the "incoming" or "outgoing" subfolder of the external folder and creates it when
     * absent; mkdir creates only that last level.
     */
    public static File getOutputFolder(boolean isIncoming) {
        File outputFolder;
        File root = Utils.getExternalFolder();
        if (isIncoming)
            outputFolder = new File(root, "incoming");
        else
            outputFolder = new File(root, "outgoing");

        if (!outputFolder.exists())
            outputFolder.mkdir();

        return outputFolder;
    }

    /**
     * Reloads all three lists unconditionally, replacing any that shouldRecord has already filled.
     */
    class Loader extends Thread {
        @Override
        public void run() {
            mAlways = mDbManager.loadIncluded();
            mSpecific = mDbManager.loadSpecific();
            mNever = mDbManager.loadExcluded();
            super.run();
        }
    }
}
