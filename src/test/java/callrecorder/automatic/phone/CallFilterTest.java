/*
 * Robolectric tests that reach the call filter screen the way a user does, through the start
 * screen's menu. They drive its mode choice and the number lists it opens, and check both the
 * counts shown and what DBManager stores. Every test starts from fresh singletons with one
 * specific number and two included ones, and lets the start screen's load finish before the filter
 * opens.
 */
package callrecorder.automatic.phone;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call filter screen and the number lists it opens. */
@RunWith(RobolectricTestRunner.class)
public class CallFilterTest {
    DBManager mDb;
    MainActivity mMain;
    CallfilterActivity mFilter;
    RecordFilterFragment mFragment;

    @Before
    public void setUp() {
        // Fresh singletons come first, so the DBManager.getInstance call below builds a new
        // instance.
        Fixtures.reset();
        mDb = DBManager.getInstance(RuntimeEnvironment.getApplication());
        mDb.addSpecific("5551");
        mDb.addIncluded("5552");
        mDb.addIncluded("5553");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the Loader's result on the main looper, so AppData is filled before the filter
        // screen opens.
        Fixtures.idle();
        openFilter();
    }

    /** Opens the filter screen from the start screen's menu. */
    private void openFilter() {
        shadowOf(mMain).clickMenuItem(R.id.action_filter);
        mFilter = Robolectric.buildActivity(CallfilterActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        Fixtures.idle();
        // The preference fragment sits in the content view, and its fields give the tests direct
        // access to the entries.
        mFragment = (RecordFilterFragment) mFilter.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses a mode as the list dialog does. */
    private void choose(String mode) {
        // Calls the change listener first and stores the value only when the listener accepts it,
        // as a list preference does; choosing a mode here changes which entries are enabled.
        if (mFragment.mRecordMode.getOnPreferenceChangeListener().onPreferenceChange(mFragment.mRecordMode, mode))
            mFragment.mRecordMode.setValue(mode);
    }

    /** Taps the entry at this position of the filter screen and opens the list it starts. */
    private ManageExceptionsActivity open(int position) {
        ListView entries = (ListView) mFragment.getView().findViewById(android.R.id.list);
        // Taps a row of the filter screen's list; as the tests rely on, position 2 opens the
        // included list and position 1 the specific list.
        entries.performItemClick(null, position, 0);
        // peek leaves the started intent in the queue, so a test can still take it later with
        // getNext.
        return Robolectric.buildActivity(ManageExceptionsActivity.class, shadowOf(mFilter).peekNextStartedActivityForResult().intent).setup().get();
    }

    private void add(ManageExceptionsActivity list, String number) {
        ((EditText) list.findViewById(R.id.number)).setText(number);
        list.findViewById(R.id.add).performClick();
    }

    @Test
    public void showsCountsAndTheEntriesTheModeEnables() {
        // One specific number appears in the title, and two included and zero excluded numbers
        // appear in the summaries.
        assertEquals(String.format(mFilter.getString(R.string.selected_contacts), 1), mFragment.mSelectedIncoming.getTitle());
        assertEquals(String.format(mFilter.getString(R.string.selected_contacts), 2), mFragment.mIncluded.getSummary());
        assertEquals(String.format(mFilter.getString(R.string.selected_contacts), 0), mFragment.mExcluded.getSummary());

        // mode_none disables all three entries, and reopening the screen shows the stored mode
        // still keeps them disabled.
        choose("mode_none");
        assertFalse(mFragment.mSelectedIncoming.isEnabled() || mFragment.mIncluded.isEnabled() || mFragment.mExcluded.isEnabled());
        openFilter();
        assertFalse(mFragment.mSelectedIncoming.isEnabled() || mFragment.mIncluded.isEnabled() || mFragment.mExcluded.isEnabled());
        choose("mode_specific");
        openFilter();
        assertTrue(mFragment.mSelectedIncoming.isEnabled() && mFragment.mIncluded.isEnabled() && mFragment.mExcluded.isEnabled());
        // mode_unk keeps only the included and excluded lists enabled, and is saved in the default
        // preferences under mode_key.
        choose("mode_unk");
        assertFalse(mFragment.mSelectedIncoming.isEnabled());
        assertTrue(mFragment.mIncluded.isEnabled() && mFragment.mExcluded.isEnabled());
        assertEquals("mode_unk", PreferenceManager.getDefaultSharedPreferences(mFilter).getString(mFilter.getString(R.string.mode_key), null));
    }

    @Test
    public void editTheIncludedList() {
        ManageExceptionsActivity list = open(2);
        assertEquals(RecordFilterFragment.ACTIVITY_INCLUDED, list.getIntent().getIntExtra("type", -1));
        add(list, "5554");
        // The empty entry is ignored, so three numbers remain; tapping row 0 removes 5552, the
        // first one added.
        add(list, "");
        ListView numbers = list.findViewById(R.id.list);
        assertEquals(3, numbers.getAdapter().getCount());
        numbers.performItemClick(null, 0, 0);
        assertEquals(new ArrayList<>(Arrays.asList("5553", "5554")), mDb.loadIncluded());

        // Finishing the list and delivering a cancelled result still refreshes the included count,
        // which is back to 2 after one add and one removal.
        list.finish();
        ShadowActivity.IntentForResult started = shadowOf(mFilter).getNextStartedActivityForResult();
        shadowOf(mFilter).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Fixtures.idle();
        assertEquals(String.format(mFilter.getString(R.string.selected_contacts), 2), mFragment.mIncluded.getSummary());
    }

    @Test
    public void removingASpecificNumberLeavesTheExcludedOne() {
        // The same number sits in both the specific and the excluded list; deleting it from one
        // must leave the other untouched.
        mDb.addExcluded("5551");
        choose("mode_specific");
        ManageExceptionsActivity list = open(1);
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertTrue(mDb.loadSpecific().isEmpty());
        assertEquals(new ArrayList<>(Arrays.asList("5551")), mDb.loadExcluded());
    }
}
