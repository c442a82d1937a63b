/*
 * Loads every recording on disk, with its star and note from the database and its caller's contact
 * details, together with the number lists, in a background task. It then publishes all of them
 * into the shared AppData at once on the UI thread and shows one of the three lists. A load starts
 * in onResume and whenever a local broadcast announces a new recording or a finished backup, so
 * loads can overlap, and the last one to finish decides what AppData holds. Tapping a row opens
 * the player with the current type and the row's position, which the player resolves against the
 * same AppData list. The menu switches between the lists without reloading, or opens the other
 * screens.
 */
package callrecorder.automatic.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The launcher screen: loads the recordings and number lists into AppData, lists the incoming,
 * outgoing or starred recordings, and leads to the other screens through its menu.
 */
public class MainActivity extends BaseActivity {
    /** The "type" extra AudioPlayActivity reads: 0 incoming, 1 outgoing, 2 starred. */
    public static final int TYPE_INCOMING = 0, TYPE_OUTGOING = 1, TYPE_STARRED = 2;

    /**
     * Shared singleton; Loader replaces its lists as whole objects rather than editing them in
     * place.
     */
    AppData mAppData;
    DBManager mDbManager;
    ListView mList;
    /**
     * Chooses the AppData list that showList displays, and is also sent to the player, so it must
     * match the list on screen.
     */
    int mType = TYPE_INCOMING;

    /** A new recording or a finished backup loads the lists again. */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh task each time, because an AsyncTask instance can be executed only once.
            new Loader().execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAppData = AppData.getInstance();
        mDbManager = DBManager.getInstance(this);
        mList = findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The player receives no recording, only the type and position, and looks the
                // recording up in AppData; the position counts rows in that list's order because
                // the adapter is built from it.
                Intent intent = new Intent(MainActivity.this, AudioPlayActivity.class);
                intent.putExtra("type", mType);
                intent.putExtra("position", position);
                intent.putExtra("play", true);
                startActivity(intent);
            }
        });

        // Registered with the local broadcast manager, so only broadcasts sent through it inside
        // this process reach the receiver; onDestroy removes the registration.
        IntentFilter filter = new IntentFilter(RecordingService.ACTION_NEW_RECORD);
        filter.addAction(BackupService.BACKUP_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Starts the backup service on every creation; the tests show it stops itself when no
        // Dropbox token is stored.
        startService(new Intent(this, BackupService.class));
    }

    @Override
    protected void onResume() {
        // onCreate starts no load, so this call is also the first load after launch.
        super.onResume();
        // The player and DeleteActivity change the recordings and their stars.
        new Loader().execute();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep holding this
        // activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three list choices only change mType and redraw from the lists already loaded; the
        // other items open screens whose changes come back through the reload in onResume.
        switch (item.getItemId()) {
            case R.id.action_incoming:
                mType = TYPE_INCOMING;
                showList();
                return true;
            case R.id.action_outgoing:
                mType = TYPE_OUTGOING;
                showList();
                return true;
            case R.id.action_starred:
                mType = TYPE_STARRED;
                showList();
                return true;
            case R.id.action_delete:
                startActivity(new Intent(this, DeleteActivity.class));
                return true;
            case R.id.action_filter:
                startActivity(new Intent(this, CallfilterActivity.class));
                return true;
            case R.id.action_backup:
                startActivity(new Intent(this, NewDropboxBackupActivity.class));
                return true;
            case R.id.action_store:
                launchStore();
                return true;
        }
        // Ids not handled above fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any mType other than incoming or outgoing shows the starred list.
     */
    private void showList() {
        ArrayList<Recording> list;
        if (mType == TYPE_INCOMING) {
            list = mAppData.mIncomingCalls;
        } else if (mType == TYPE_OUTGOING) {
            list = mAppData.mOutGoingCalls;
        } else {
            list = mAppData.mStarredCalls;
        }
        // Null until the first load has finished.
        if (list != null) {
            // Each call builds a new adapter over the current list object; after a reload AppData
            // holds new lists, so an old adapter would keep showing the previous ones.
            mList.setAdapter(new RecordingAdapter(list));
        }
    }

    /**
     * Newest first.
     */
    public static class TimeComparator implements Comparator<Recording> {
        @Override
        public int compare(Recording lhs, Recording rhs) {
            // Compares the values instead of subtracting them, so a long difference never has to
            // be narrowed to int; for example, 1000 against 2000 returns 1, which puts the 2000
            // recording first.
            return lhs.mTimeStamp == rhs.mTimeStamp ? 0 : (lhs.mTimeStamp < rhs.mTimeStamp ? 1 : -1);
        }
    }

    class RecordingAdapter extends ArrayAdapter<Recording> {
        RecordingAdapter(ArrayList<Recording> recordings) {
            // A two-line row layout; text1 is passed so the base class has a TextView to fill
            // before getView overwrites it.
            super(MainActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, recordings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view may be a recycled convertView, so both lines are set on every call and
            // no text from an earlier row stays.
            View view = super.getView(position, convertView, parent);
            // The first line shows the contact name when lookupContact found one and otherwise the
            // raw number from the file name; the second shows the time in the device's default
            // date and time format.
            Recording rec = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(rec.mName) ? rec.mNumber : rec.mName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(DateFormat.getDateTimeInstance().format(new Date(rec.mTimeStamp)));
            return view;
        }
    }

    /**
     * Reads the recordings from the incoming and outgoing folders, their stars and notes from the
     * database, and the number lists, then hands them to AppData on the UI thread.
     */
    class Loader extends AsyncTask<Void, Void, Void> {
        /**
         * Filled off the UI thread and copied into AppData only in onPostExecute, so AppData never
         * holds a half-built list.
         */
        ArrayList<Recording> mIncoming, mOutgoing, mStarred;
        ArrayList<String> mBackupList, mIncluded, mExcluded, mSpecific;

        @Override
        protected Void doInBackground(Void... voids) {
            // Stars and notes are stored in the database by file name; they are read once and
            // matched against each file below.
            ArrayList<Recording> notes = mDbManager.loadNotes();
            mIncoming = loadRecordings(true, notes);
            mOutgoing = loadRecordings(false, notes);
            mStarred = new ArrayList<>();
            // Starred holds the same Recording objects as the other two lists, added incoming
            // first and outgoing second, until the sort below interleaves them by time.
            for (Recording rec : mIncoming)
                if (rec.mStarred)
                    mStarred.add(rec);
            for (Recording rec : mOutgoing)
                if (rec.mStarred)
                    mStarred.add(rec);
            // All three lists are sorted newest first; the position the player receives depends on
            // this order.
            Collections.sort(mIncoming, new TimeComparator());
            Collections.sort(mOutgoing, new TimeComparator());
            Collections.sort(mStarred, new TimeComparator());

            // The number lists are read in the same pass, so one load refreshes all of AppData.
            mBackupList = mDbManager.getBackupList();
            mIncluded = mDbManager.loadIncluded();
            mExcluded = mDbManager.loadExcluded();
            mSpecific = mDbManager.loadSpecific();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; every field gets a new list and replaces whatever an earlier
            // load left.
            mAppData.mIncomingCalls = mIncoming;
            mAppData.mOutGoingCalls = mOutgoing;
            mAppData.mStarredCalls = mStarred;
            mAppData.mBackupList = mBackupList;
            mAppData.mIncluded = mIncluded;
            mAppData.mExcluded = mExcluded;
            mAppData.mSpecific = mSpecific;
            showList();
        }

        /**
         * One recording per file named as RecordingService names it, <number>_<millis>_.amr; a
         * file whose name has another form is skipped.
         */
        private ArrayList<Recording> loadRecordings(boolean incoming, ArrayList<Recording> notes) {
            ArrayList<Recording> recordings = new ArrayList<>();
            // The incoming flag picks both the folder that is read and the value stored in
            // mIncoming.
            for (File file : RecordingService.getOutputFolder(incoming).listFiles()) {
                // Example: 5551_1000_.amr splits into 5551, 1000 and .amr; a number that contains
                // an underscore gives more than three parts, so its file is skipped.
                String[] parts = file.getName().split("_");
                if (parts.length != 3 || !".amr".equals(parts[2]))
                    continue;
                Recording rec = new Recording();
                // A middle part that is not a number, as in 5551_abc_.amr, also skips the file.
                try {
                    rec.mTimeStamp = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                rec.mFile = file;
                rec.mPath = file.getAbsolutePath();
                rec.mIncoming = incoming;
                rec.mNumber = parts[0];
                // The length comes from DeleteActivity's helper, and the contact lookup is a query
                // per file, both done on the background thread.
                rec.mDuration = DeleteActivity.getRecordingLength(rec.mPath);
                lookupContact(rec);
                // Linear search by file name; the first matching note wins, and a file without one
                // keeps the values a new Recording starts with.
                for (Recording note : notes) {
                    if (TextUtils.equals(note.mFile.getName(), file.getName())) {
                        rec.mStarred = note.mStarred;
                        rec.mNote = note.mNote;
                        break;
                    }
                }
                recordings.add(rec);
            }
            return recordings;
        }

        /**
         * Name, id and photo of the contact with this number; left null when there is none.
         */
        private void lookupContact(Recording rec) {
            // The number is URI-encoded as a single path segment, so characters such as + or #
            // reach the provider intact.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rec.mNumber));
            Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
            // Null when no provider answers; the recording then has no name, and its row shows the
            // number.
            if (cursor == null)
                return;
            // Only the first match is used; indexes 0 to 2 follow the order of the projection
            // above.
            if (cursor.moveToFirst()) {
                rec.mContactId = cursor.getString(0);
                rec.mName = cursor.getString(1);
                String photo = cursor.getString(2);
                if (photo != null)
                    rec.mPhotoUri = Uri.parse(photo);
            }
            cursor.close();
        }
    }
}
