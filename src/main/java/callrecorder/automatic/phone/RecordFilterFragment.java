/*
 * Settings screen that decides which calls get recorded. It holds a mode list and three entries
 * that open ManageExceptionsActivity for the specific incoming, included and excluded number
 * lists. The saved mode decides which entries are enabled, both at start and whenever the user
 * picks a new mode. Each entry shows the size of a list held in AppData. After the exceptions
 * screen returns, Loader reloads all three lists from DBManager in the background and then
 * refreshes the counts.
 */
package callrecorder.automatic.phone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

public class RecordFilterFragment extends PreferenceFragment
{
    /**
     * These values serve as the "type" extra for ManageExceptionsActivity and as the request code,
     * so onActivityResult can recognise the returning screen.
     */
    public static final int ACTIVITY_SPECIFIC_INCOMING = 0;
    public static final int ACTIVITY_SPECIFIC_OUTGOING = 1;
    public static final int ACTIVITY_INCLUDED = 2;
    public static final int ACTIVITY_EXCLUDED = 3;
    ListPreference mRecordMode;
    Preference mExcluded;
    Preference mIncluded;
    Preference mSelectedIncoming;
    DBManager mDbManager;
    AppData mAppData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_filters);
        init ();
    }

    private void init()
    {
        mAppData = AppData.getInstance ();
        mDbManager = new DBManager(getActivity());
        mRecordMode = (ListPreference) findPreference(getString(R.string.mode_key));
        // The listener uses fields assigned further down; it only runs on a user change after init
        // has finished, so they are set by then.
        mRecordMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                // o is the newly chosen value. "mode_none" disables all three entries,
                // "mode_specific" enables all three, and any other value enables only included and
                // excluded.
                if(o.equals("mode_none"))
                {
                    mSelectedIncoming.setEnabled(false);
                    mIncluded.setEnabled(false);
                    mExcluded.setEnabled(false);
                }
                else if(o.equals("mode_specific"))
                {
                    mSelectedIncoming.setEnabled(true);
                    mIncluded.setEnabled(true);
                    mExcluded.setEnabled(true);
                }
                else
                {
                    mSelectedIncoming.setEnabled(false);
                    mIncluded.setEnabled(true);
                    mExcluded.setEnabled(true);
                }
                // Returning true lets the list save the new value.
                return true;
            }
        });

        mSelectedIncoming = findPreference(getString(R.string.key_sel_contacts_incoming));
        mSelectedIncoming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                launchExceptions(ACTIVITY_SPECIFIC_INCOMING);
                return false;
            }
        });

        mIncluded = findPreference(getString(R.string.included_numbers_key));
        mIncluded.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                launchExceptions(ACTIVITY_INCLUDED);
                return false;
            }
        });

        mExcluded = findPreference(getString(R.string.excluded_numbers_key));
        mExcluded.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                launchExceptions(ACTIVITY_EXCLUDED);
                return false;
            }
        });

        // Applies the saved mode at start to all three entries, as the listener does.
        updateIncomingStatus();

        updateCounts();
    }

    private void updateCounts()
    {
        // A list that was never loaded counts as 0. The specific entry shows its count in the
        // title; the other two show theirs in the summary.
        mSelectedIncoming.setTitle(String.format(getString(R.string.selected_contacts), mAppData.mSpecific != null ? mAppData.mSpecific.size() : 0));
        mExcluded.setSummary(String.format(getString(R.string.selected_contacts), mAppData.mExcluded != null ? mAppData.mExcluded.size() :0));
        mIncluded.setSummary(String.format(getString(R.string.selected_contacts), mAppData.mIncluded != null ?  mAppData.mIncluded.size() : 0));
    }

    private void updateIncomingStatus()
    {

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // With no saved mode, "" takes the same path as any other value: the specific entry is
        // disabled, and included and excluded are enabled.
        String value = sp.getString(getString(R.string.mode_key), "");
        Utils.Log("value : " + value);
        if(TextUtils.equals(value, "mode_specific"))
            mSelectedIncoming.setEnabled(true);
        else
            mSelectedIncoming.setEnabled(false);
        mIncluded.setEnabled(!TextUtils.equals(value, "mode_none"));
        mExcluded.setEnabled(!TextUtils.equals(value, "mode_none"));
    }

    private void launchExceptions(int which)
    {
        Intent i = new Intent(getActivity(), ManageExceptionsActivity.class);
        i.putExtra("type",which);
        // The request code is the same value as the extra, so the result can be matched to the
        // list.
        startActivityForResult(i, which);
    }

    @Override
    public void onResume()
    {
        Utils.Log("onresume");
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads regardless of resultCode, so the counts refresh even after the user backs out.
        switch (requestCode)
        {
            case ACTIVITY_SPECIFIC_INCOMING:
            case ACTIVITY_SPECIFIC_OUTGOING:
            case ACTIVITY_EXCLUDED:
            case ACTIVITY_INCLUDED:
                Loader loader = new Loader();
                loader.execute();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class Loader extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Runs on a background thread and writes into the shared AppData; the counts refresh
            // in onPostExecute on the UI thread.
            mAppData.mExcluded = mDbManager.loadExcluded();
            mAppData.mIncluded = mDbManager.loadIncluded();
            mAppData.mSpecific = mDbManager.loadSpecific();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            updateCounts();
            super.onPostExecute(aVoid);
        }
    }

}
