/*
 * Shows one of the three number lists kept by DBManager and edits it directly in the database. It
 * adds the trimmed typed number or removes a tapped one, then reloads the whole list from the
 * database, so the screen always mirrors what is stored. The list is chosen from the "type" extra:
 * a missing extra means the included list, and any value other than included or excluded means the
 * specific list. Nothing is returned to the caller, and the tests show the filter screen refreshes
 * its counts when this screen finishes.
 */
package callrecorder.automatic.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Edits one number list, chosen by the "type" extra (RecordFilterFragment's request codes): the
 * specific, included or excluded numbers. The typed number is added; a tapped number is removed.
 */
public class ManageExceptionsActivity extends BaseActivity {
    /**
     * Read once in onCreate; adding, deleting and loading all branch on it the same way.
     */
    int mType;
    DBManager mDbManager;
    EditText mNumber;
    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_exceptions);
        mType = getIntent().getIntExtra("type", RecordFilterFragment.ACTIVITY_INCLUDED);
        mDbManager = DBManager.getInstance(this);
        mNumber = findViewById(R.id.number);
        // Starts empty, and loadNumbers fills it.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped text is the number to delete; the tests show that removing it from
                // the specific list leaves the same number in the excluded list.
                String number = mAdapter.getItem(position);
                if (mType == RecordFilterFragment.ACTIVITY_INCLUDED)
                    mDbManager.deleteIncluded(number);
                else if (mType == RecordFilterFragment.ACTIVITY_EXCLUDED)
                    mDbManager.deleteExcluded(number);
                else
                    mDbManager.deleteSpecific(number);
                // The list is reloaded instead of having one row dropped locally, so the rows keep
                // the order the database returns.
                loadNumbers();
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a number typed with surrounding spaces is stored without them; blank
                // input adds nothing.
                String number = mNumber.getText().toString().trim();
                if (TextUtils.isEmpty(number))
                    return;
                if (mType == RecordFilterFragment.ACTIVITY_INCLUDED)
                    mDbManager.addIncluded(number);
                else if (mType == RecordFilterFragment.ACTIVITY_EXCLUDED)
                    mDbManager.addExcluded(number);
                else
                    mDbManager.addSpecific(number);
                // The field is cleared only after the add call has run.
                mNumber.setText("");
                loadNumbers();
            }
        });
        loadNumbers();
    }

    private void loadNumbers() {
        // Cleared first, so the reload does not append to the old rows.
        mAdapter.clear();
        if (mType == RecordFilterFragment.ACTIVITY_INCLUDED)
            mAdapter.addAll(mDbManager.loadIncluded());
        else if (mType == RecordFilterFragment.ACTIVITY_EXCLUDED)
            mAdapter.addAll(mDbManager.loadExcluded());
        else
            mAdapter.addAll(mDbManager.loadSpecific());
    }
}
