/*
 * Shows alert-style error and confirmation dialogs through a nested DialogFragment, and can open
 * the app's store page. Each showError overload fills the fields of a new ErrorDialog directly and
 * shows it with the activity's fragment manager. The dialog then builds its AlertDialog from those
 * fields in onCreateDialog. Every overload returns without showing anything once mDestroyed is
 * true. The dialog refers back to the activity only through a WeakReference, so it does not keep
 * the activity reachable on its own.
 */
package callrecorder.automatic.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {


    private static final int SHOW_RATE_US = 1;

    /**
     * Set true in the two-argument onSaveInstanceState below; nothing in this class resets it.
     */
    boolean mSaved = false;
    /**
     * Checked at the top of every showError overload; when it is true they return before a dialog
     * is created.
     */
    boolean mDestroyed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mSaved = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Single-button variant: no title is set, and because no button text is given, ErrorDialog
     * falls back to the platform OK label.
     */
    public void showError(String message, DialogInterface.OnClickListener clickListener) {
        if(mDestroyed) {
            return;
        }
        ErrorDialog ed = new ErrorDialog();
        ed.mMessage = message;
        ed.mActivity = new WeakReference<>(BaseActivity.this);
        ed.mClickListener = clickListener;

        // show only commits the fragment transaction; the AlertDialog is built later in
        // onCreateDialog, which is why every field must be assigned before this call.
        ed.show(getFragmentManager(), "");
    }

    public void showError(String title, String message, DialogInterface.OnClickListener clickListener) {
        if(mDestroyed) {
            return;
        }
        ErrorDialog ed = new ErrorDialog();
        ed.mTitle = title;
        ed.mMessage = message;
        ed.mActivity = new WeakReference<>(BaseActivity.this);
        ed.mClickListener = clickListener;

        ed.show(getFragmentManager(), "");
    }

    /**
     * cancelable is passed to the dialog fragment, which sets it on the dialog it shows.
     */
    public void showError(String message, boolean cancelable, DialogInterface.OnClickListener clickListener) {
        if(mDestroyed) {
            return;
        }
        ErrorDialog ed = new ErrorDialog();
        ed.mMessage = message;
        ed.mActivity = new WeakReference<>(BaseActivity.this);
        ed.mClickListener = clickListener;
        ed.mCancelable = cancelable;

        ed.show(getFragmentManager(), "");
    }
    /**
     * Two-button variant: the negative button appears only if neg is non-empty, and an empty pos
     * still becomes the OK label.
     */
    public void showError(String message, String pos, DialogInterface.OnClickListener clickListener, String neg, DialogInterface.OnClickListener negClickListener) {
        if(mDestroyed) {
            return;
        }
        final ErrorDialog ed = new ErrorDialog();
        ed.mMessage = message;
        ed.mActivity = new WeakReference<>(BaseActivity.this);
        ed.mClickListener = clickListener;
        ed.mPosText = pos;
        ed.mNegText = neg;
        ed.mNegClickListener = negClickListener;
        ed.show(getFragmentManager(), "");
    }

    public void showError(String title, String message, String pos, DialogInterface.OnClickListener clickListener, String neg, DialogInterface.OnClickListener negClickListener) {
        if(mDestroyed) {
            return;
        }
        final ErrorDialog ed = new ErrorDialog();
        ed.mTitle = title;
        ed.mMessage = message;
        ed.mActivity = new WeakReference<>(BaseActivity.this);
        ed.mClickListener = clickListener;
        ed.mPosText = pos;
        ed.mNegText = neg;
        ed.mNegClickListener = negClickListener;
        ed.show(getFragmentManager(), "");
    }

    public void launchStore() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(BaseActivity.this,
                    "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its fields are assigned by the showError overloads before show and are not stored in the
     * fragment arguments, so they exist only on this instance.
     */
    public static class ErrorDialog extends DialogFragment {

        String mTitle;
        String mMessage;
        String mPosText;
        String mNegText;

        DialogInterface.OnClickListener mClickListener = null;
        DialogInterface.OnClickListener mNegClickListener = null;
        WeakReference<BaseActivity> mActivity;

        /**
         * Defaults to true, so only the overload that takes cancelable can make the dialog
         * non-cancelable.
         */
        boolean mCancelable = true;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A null act means the activity is gone, or the framework rebuilt this fragment (after a
            // rotation or a restore) without its fields, and the dialog falls back to
            // DialogFragment's default.
            final BaseActivity act = mActivity != null ? mActivity.get() : null;
            Dialog dialog;
            if(act != null) {
                // A null or empty positive text is replaced by the platform OK string, so a dialog
                // built here always has a positive button.
                if(TextUtils.isEmpty(mPosText)) {
                    mPosText = getString(android.R.string.ok);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(mMessage)
                        .setTitle(mTitle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(mPosText, mClickListener)
                        .setCancelable(mCancelable);
                // Without negative text no negative button is added, even if a negative listener
                // was passed.
                if(!TextUtils.isEmpty(mNegText))
                {
                    builder.setNegativeButton(mNegText, mNegClickListener);
                }
                dialog = builder.create();
                // DialogFragment overrides the dialog's own flag with its own when it shows it.
                setCancelable(mCancelable);
            } else {
                dialog = super.onCreateDialog(savedInstanceState);
            }
            return dialog;
        }
    }
}
