/*
 * Tests the main screen, the delete screen, the dialogs MainActivity inherits, and the
 * Application. setUp resets the shared fixtures and takes the AppData singleton, whose incoming,
 * outgoing and starred lists the tests inspect once the screens have loaded recordings. Each test
 * builds its own MainActivity and idles the fixtures, so background loading has finished before
 * any list is read.
 */
package callrecorder.automatic.phone;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen, deleting several, BaseActivity's dialogs, the Application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The singleton that the screens fill with loaded calls; it is read only after Fixtures.idle,
     * so its lists are complete.
     */
    AppData mAppData;

    @Before
    public void setUp() {
        Fixtures.reset();
        mAppData = AppData.getInstance();
    }

    @Test
    public void applicationAndItsProvidersStart() throws Exception {
        CallRecorderApplication app = (CallRecorderApplication) RuntimeEnvironment.getApplication();
        // Every content provider the manifest declares is created with its own ProviderInfo, so a
        // provider whose onCreate throws fails the test.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    @Test
    public void startListsRecordingsNewestFirstAndOpensThePlayer() throws Exception {
        Fixtures.recording(true, "5551", 1000);
        Fixtures.recording(true, "5552", 3000);
        Fixtures.recording(false, "5553", 2000);
        // stray.amr lacks the number and digits that the other names carry; the two-entry incoming
        // list asserted below shows that it is not loaded.
        Fixtures.write(new File(RecordingService.getOutputFolder(true), "stray.amr"), "x");
        Fixtures.contact("5552", "Bob");
        // Stars are keyed by file name, so this stars the 5551 recording made above at 1000.
        DBManager.getInstance(RuntimeEnvironment.getApplication()).addStar("5551_1000_.amr", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();

        // Starting the main screen also starts BackupService, and it is the first service the
        // screen asks for.
        assertEquals(BackupService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Two incoming calls, not three, because stray.amr is left out. 5552 (3000) comes before
        // 5551 (1000): newest first.
        assertEquals(2, mAppData.mIncomingCalls.size());
        assertEquals("5552", mAppData.mIncomingCalls.get(0).mNumber);
        assertEquals("Bob", mAppData.mIncomingCalls.get(0).mName);
        assertEquals(1, mAppData.mOutGoingCalls.size());
        assertEquals("5551", mAppData.mStarredCalls.get(0).mNumber);
        assertTrue(mAppData.mStarredCalls.get(0).mStarred);

        ListView list = main.findViewById(R.id.list);
        // Row 1 of the incoming list is 5551, the older of the two.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("5551", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
        // In this test, type 0 goes with the incoming list and position is the clicked row; play
        // is true.
        assertEquals(0, play.getIntExtra("type", -1));
        assertEquals(1, play.getIntExtra("position", -1));
        assertTrue(play.getBooleanExtra("play", false));

        Fixtures.recording(true, "5554", 4000);
        // The broadcast makes the open screen reload: 5554, at 4000, becomes the newest call and
        // the list grows to 3.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(RecordingService.ACTION_NEW_RECORD));
        Fixtures.idle();
        assertEquals("5554", mAppData.mIncomingCalls.get(0).mNumber);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteSeveralAfterConfirming() throws Exception {
        final File oldest = Fixtures.recording(true, "5551", 1000);
        Fixtures.recording(false, "5552", 2000);
        final File newest = Fixtures.recording(true, "5553", 3000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Fixtures.idle();

        // With nothing selected, delete shows the select_item toast and opens no dialog.
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        assertEquals(delete.getString(R.string.select_item), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RecyclerView items = delete.findViewById(R.id.items_list);
        // The delete list orders both kinds of call newest first: 5553 (3000), 5552 (2000,
        // outgoing), 5551 (1000).
        assertEquals("5553", delete.mItemsList.get(0).mNumber);
        assertEquals("5552", delete.mItemsList.get(1).mNumber);
        assertEquals("5551", delete.mItemsList.get(2).mNumber);
        // Rows 0 and 2 select the two incoming recordings and leave the outgoing one.
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        Fixtures.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();

        // After confirming, both incoming entries are gone from AppData, the outgoing one stays,
        // and the adapter is down to one row.
        assertEquals(0, mAppData.mIncomingCalls.size());
        assertEquals(1, mAppData.mOutGoingCalls.size());
        assertEquals(1, items.getAdapter().getItemCount());
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !oldest.exists() && !newest.exists();
            }
        });
    }

    @Test
    public void errorDialogsAndStore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        final boolean[] clicked = {false};
        // The full form takes a title, a message, a positive label with its listener, and a
        // negative label with no listener.
        main.showError("Title", "Message", "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked[0] = true;
            }
        }, "No", null);
        Fixtures.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertTrue(clicked[0]);

        // The short form gives a single OK button with the negative one gone; the assertions show
        // that false goes with a dialog that cannot be cancelled.
        main.showError("Only OK", false, null);
        Fixtures.idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // Rotated while it shows: the framework rebuilds the dialog's fragment without its fields.
        controller.recreate();
        main = controller.get();

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // a device without a store is imitated and the toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_store);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
        // Once a resolver for the market URI is registered, the same menu item starts the view
        // intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, ShadowResolveInfo.newResolveInfo("Store", "com.store"));
        shadowOf(main).clickMenuItem(R.id.action_store);
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
