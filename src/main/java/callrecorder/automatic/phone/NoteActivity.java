/*
 * Shows the note passed in; save sends the edited text back to the caller and closes the screen,
 * and leaving any other way returns no data.
 */
package callrecorder.automatic.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the note of a recording: the "note" extra comes in, and save returns the edited text under
 * "note" with RESULT_OK. Back returns no result.
 */
public class NoteActivity extends BaseActivity {
    EditText mNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        mNote = findViewById(R.id.note);
        // A missing extra leaves the field empty.
        mNote.setText(getIntent().getStringExtra("note"));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh intent, so it carries only the note and none of the extras this screen
                // was started with.
                Intent data = new Intent();
                data.putExtra("note", mNote.getText().toString());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
