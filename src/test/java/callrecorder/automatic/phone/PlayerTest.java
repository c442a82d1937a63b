/*
 * Tests the player activity for one stored recording. setUp resets the fixtures, creates a
 * recording and starts the main activity, then clicks its first row and builds the player from the
 * intent that click started. The helpers read text views, click buttons and return the activity a
 * click launched, and starredRows returns to the main screen to count its starred rows. The tests
 * cover playback progress, the intents the player hands on, starring and notes kept in DBManager,
 * and deletion after a confirm dialog.
 */
package callrecorder.automatic.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One recording in the player, opened from the start screen's list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    File mFile;
    DBManager mDb;
    /**
     * Built from the intent MainActivity started, so it gets the same extras a real row click
     * would give it.
     */
    AudioPlayActivity mPlayer;
    /**
     * Kept as a controller rather than an activity, so starredRows can pause and resume the main
     * screen later.
     */
    ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        mDb = DBManager.getInstance(RuntimeEnvironment.getApplication());
        mFile = Fixtures.recording(true, "5551", 1000);
        // The retriever shadow knows nothing of the file, so the duration is registered under its
        // path; without this the total duration could not be checked.
        ShadowMediaMetadataRetriever.addMetadata(mFile.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        // Lets the main activity's loading finish, so the list has its row before it is clicked.
        Fixtures.idle();
        ListView list = main.findViewById(R.id.list);
        // Row 0 is the only recording. Clicking it makes MainActivity start the player, and that
        // started intent is used to build the player.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mPlayer = Robolectric.buildActivity(AudioPlayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) mPlayer.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        mPlayer.findViewById(id).performClick();
        // Idles first so the work posted by the click has run before the started activity is read;
        // the result is null when the click started none.
        Fixtures.idle();
        return shadowOf(mPlayer).getNextStartedActivity();
    }

    /** Goes back to the start screen and counts the rows of its Starred list. */
    private int starredRows() {
        // The pause and resume cycle lets the main screen pick up the changes made in the player
        // before the Starred menu item is chosen.
        mMain.pause().resume();
        Fixtures.idle();
        shadowOf(mMain.get()).clickMenuItem(R.id.action_starred);
        return ((ListView) mMain.get().findViewById(R.id.list)).getAdapter().getCount();
    }

    @Test
    public void showsTheRecordingAndHandsItOn() throws Exception {
        // The timer moves the bar while the recording plays; that alone does not seek the player.
        final SeekBar bar = mPlayer.findViewById(R.id.play_progress);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getProgress() > 0;
            }
        });
        // The progress being above the player's position shows that the bar was moved by the
        // timer, not by seeking the player to it.
        assertTrue(mPlayer.mMediaPlayer.getCurrentPosition() < bar.getProgress());

        assertEquals("5551", text(R.id.name));
        // There is no contact for 5551, so the name field shows the number and the number field is
        // empty.
        assertEquals("", text(R.id.number));
        // The 125000 ms registered in setUp is 125 s, that is 2 minutes 5 seconds, shown as 02:05.
        assertEquals("02:05", text(R.id.total_duration));

        Intent play = click(R.id.play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(mFile), play.getData());

        Intent share = click(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the file's URI sits inside
        // that intent as EXTRA_STREAM.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(mFile), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent dial = click(R.id.call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551", dial.getDataString());

        click(R.id.details);
        // No contact matches 5551, so details shows this toast instead of opening a contact.
        assertEquals(mPlayer.getString(R.string.contact_not_found), ShadowToast.getTextOfLatestToast());

        // A file that can't be read is shown, and the player, as on a device, is not started.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mPlayer, Uri.fromFile(mFile)), new IOException("unreadable"));
        // From now on, every media player created asserts on calls made in an invalid state, so
        // starting a player whose data source failed would fail the test.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        // A second player for the same intent meets the IOException registered above; after pause
        // it must not be playing.
        assertFalse(Robolectric.buildActivity(AudioPlayActivity.class, mPlayer.getIntent()).setup().pause().get().mMediaPlayer.isPlaying());
    }

    @Test
    public void starAndNoteAreKept() {
        // Starring writes a note row with mStarred set. Unstarring a recording that has no note
        // leaves no row at all, and both changes show in the Starred list.
        click(R.id.star);
        assertTrue(mDb.loadNotes().get(0).mStarred);
        assertEquals(1, starredRows());
        click(R.id.star);
        assertTrue(mDb.loadNotes().isEmpty());
        assertEquals(0, starredRows());

        Intent edit = click(R.id.notes);
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, edit).setup();
        ((EditText) note.get().findViewById(R.id.note)).setText("call back");
        note.get().findViewById(R.id.save).performClick();
        ShadowActivity shadowNote = shadowOf(note.get());
        assertTrue(note.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowNote.getResultCode());
        // Robolectric does not route the note activity's result back on its own, so the result is
        // handed to the player together with the intent that started the editor.
        shadowOf(mPlayer).receiveResult(edit, shadowNote.getResultCode(), shadowNote.getResultIntent());

        assertEquals("call back", text(R.id.note_content));
        assertEquals("call back", mDb.loadNotes().get(0).mNote);
        // The note was saved after the star was removed, so the one remaining row carries the note
        // and no star.
        assertFalse(mDb.loadNotes().get(0).mStarred);
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        // Delete only asks first; the recording goes once the dialog's positive button is pressed.
        click(R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertTrue(mPlayer.isFinishing());
        assertTrue(AppData.getInstance().mIncomingCalls.isEmpty());
        // The test waits for the file to disappear instead of checking once, since the removal is
        // not done by the time the activity finishes.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mFile.exists();
            }
        });
    }
}
