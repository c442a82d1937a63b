/*
 * Backs up and restores the app's database through Dropbox, using an OAuth access token kept in
 * the "cr_prefs" preferences. onResume takes a token from a sign-in that just finished, or else
 * the stored one, builds the shared client and shows the account name; without a token the backup
 * and restore buttons are disabled. Each transfer button first opens a confirmation dialog. Backup
 * runs DropboxUploadTask, which deletes the remote file and then writes the database file at the
 * top of the app's Dropbox space. Restore runs DropboxDownloadTask into a cache folder and checks
 * the copy with verifyDB; the dialog id the task returns then lets startReplace copy it over the
 * live database.
 */
package callrecorder.automatic.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Lets the user link a Dropbox account, upload the app's database file, and download a stored copy
 * into the cache, check it and put it in place of the app's database. The backup and restore
 * buttons are disabled here whenever no access token is stored.
 */
public class NewDropboxBackupActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Key handed to Auth by reqAuthToDropbox to start the OAuth sign-in.
     */
    final static public String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Preference keys inside "cr_prefs": storeKeys writes ACCESS_TOKEN and USER_NAME, clearKeys
     * removes them, and LAST_BACKUP holds the time in milliseconds of the last successful upload.
     */
    final static public String ACCESS_TOKEN = "ACCESS_TOKEN";
    final static public String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static public String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    final static public String LAST_BACKUP = "LAST_BACKUP";
    final static public String ACCOUNT_USER_NAME = "USER_NAME";
    /**
     * Dialog ids for showDialog; DropboxDownloadTask returns DIALOG_UNKNOWN_ERROR or
     * DIALOG_CONFIRM_RESTORE as its result, and that result is the id of the dialog shown next.
     */
    private static final int DIALOG_CONFIRM_RESTORE = 2;
    private static final int DIALOG_BACKUP_NOTFOUND = 5;


    private static final int DIALOG_UNKNOWN_ERROR = 6;
    private static final int DIALOG_CONFIRM_PROCEED = 9;
    private static final int DIALOG_CONFIRM_BACKUP = 10;

    private static final int DIALOG_INSERT_SDCARD = 3;
    /**
     * Shown in onDestroy, but only when it is set and has finished loading.
     */
    private InterstitialAd mInterstitial;

    Button mBackup;
    Button mRestore;
    Button mAuthorize;
    ProgressDialog mDialog;
    DBManager mDbManager;

    /**
     * Absolute path of the cache subfolder temp_dropbox, set by getTempDBPath during init;
     * downloads land there under DBManager.DB_NAME, and startReplace copies from there.
     */
    private String mTempDBPath = "";
    /**
     * Row count of the included table in the last copy that verifyDB accepted.
     */
    int mBackupCount = 0;
    /**
     * Text of the DIALOG_UNKNOWN_ERROR dialog; the download task writes it from its background
     * thread, and onCreateDialog reads it when the dialog is built again.
     */
    String mMessage;

    /**
     * Shared by every instance of this activity, and built again whenever the token differs from
     * sToken, the one it was built with.
     */
    private static DbxClientV2 sDbxClient;
    private static String sToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(getSharedPreferences("cr_prefs",MODE_PRIVATE));
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.dropboxbackup );
        // init looks up the buttons in the layout, so it has to run after setContentView.
        init ();
    }

    @Override
    protected void onDestroy()
    {
        // When no ad was set or it has not loaded yet, the screen closes without showing one.
        if (mInterstitial != null && mInterstitial.isLoaded()) {
            mInterstitial.show();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * showDialog builds each id only once and then reuses that dialog. The download task removes
     * DIALOG_UNKNOWN_ERROR before showing it, so its text is read from mMessage each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder dlg;
        switch ( id )
        {
            case DIALOG_UNKNOWN_ERROR:
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                errorBuilder.setMessage(mMessage);
                // A null listener means the button only closes the dialog.
                errorBuilder.setPositiveButton(R.string.app_name, null);
                dialog = errorBuilder.create();
                break;
            case DIALOG_CONFIRM_BACKUP:
                dlg = new AlertDialog.Builder(this);
                dlg.setIcon(android.R.drawable.ic_dialog_alert);
                dlg.setTitle(R.string.app_name);
                dlg.setMessage(R.string.app_name);
                // Confirming starts the upload; the dialog closes by itself after the click.
                dlg.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        backupToDropBox();
                    }
                });
                dlg.setNegativeButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dialog = dlg.create();
                break;
            case DIALOG_CONFIRM_PROCEED:
                dlg = new AlertDialog.Builder(this);
                dlg.setMessage(R.string.app_name);
                // Confirming starts the download. The live database is only replaced after the
                // copy passes verifyDB and the user confirms again in DIALOG_CONFIRM_RESTORE.
                dlg.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        restoreFromDropbox();
                    }
                });
                dlg.setNegativeButton(R.string.app_name, null);
                dialog = dlg.create();
                break;
            case DIALOG_CONFIRM_RESTORE:
                dlg = new AlertDialog.Builder(this);
                dlg.setIcon(android.R.drawable.ic_dialog_alert);
                dlg.setTitle(R.string.app_name);
                dlg.setMessage(getString(R.string.app_name));
                // This is the second confirmation, shown only after a downloaded copy passed
                // verifyDB; it overwrites the live database with that copy.
                dlg.setPositiveButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startReplace();
                    }
                });

                // The neutral button has an empty listener, so a click only closes the dialog.
                dlg.setNeutralButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }

                });
                dlg.setNegativeButton(R.string.app_name, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dialog = dlg.create();
                break;

            default:
                // Ids not handled above go to the platform default, which builds no dialog.
                dialog = super.onCreateDialog ( id );
        }
        return dialog;
    }

    /**
     * Called once from onCreate. Routes all three buttons to onClick and prepares the temporary
     * download folder.
     */
    void init()
    {
        mDbManager = DBManager.getInstance ( this );
        mBackup = findViewById ( R.id.backup );
        mRestore = findViewById ( R.id.restore );
        mAuthorize = findViewById ( R.id.authorize );
        mAuthorize.setOnClickListener ( this );
        mBackup.setOnClickListener ( this );
        mRestore.setOnClickListener ( this );

        getTempDBPath ();
    }

    private void setTheme(SharedPreferences sp)
    {
    }

    /**
     * Needs sDbxClient to exist, as onResume ensures before calling it. When no account name is
     * stored yet, the button shows the plain logout text and GetCurrentAccountTask fetches the
     * name, then fills in the button and saves it.
     */
    private void loaduserName()
    {
        SharedPreferences sp = getSharedPreferences ( "cr_prefs",
                MODE_PRIVATE );
        String name = sp.getString ( ACCOUNT_USER_NAME, null );
        if ( TextUtils.isEmpty ( name ) )
        {
            mAuthorize.setText ( R.string.logout );
            GetCurrentAccountTask task = new GetCurrentAccountTask ( sDbxClient );
            task.execute ();
        } else
            mAuthorize.setText ( name + " - " + getString ( R.string.logout ) );
    }

    @Override
    public void onClick(View view)
    {
        // The authorize button toggles the link. With a token stored, it logs out locally by
        // clearing the token and name and disabling the transfer buttons. Without one, it starts
        // the sign-in. The shared client is kept; initDropBoxClient replaces it once a different
        // token arrives.
        switch ( view.getId () )
        {
            case R.id.authorize:
                String token = getKey ( ACCESS_TOKEN );
                if ( !TextUtils.isEmpty ( token ) )
                {
                    clearKeys ();
                    mAuthorize.setText ( R.string.login );
                    mRestore.setEnabled ( false );
                    mBackup.setEnabled ( false );
                } else
                    reqAuthToDropbox ();
                break;
            case R.id.backup:
                // Backup and restore only open confirmation dialogs here; the work starts from the
                // dialog buttons.
                showDialog(DIALOG_CONFIRM_BACKUP);
                break;

            case R.id.restore:
                showDialog(DIALOG_CONFIRM_PROCEED);
                break;
        }
    }

    private void reqAuthToDropbox()
    {
        // Opens the Dropbox sign-in; the token comes back through Auth.getOAuth2Token in onResume
        // when the user returns to this screen.
        Auth.startOAuth2Authentication(NewDropboxBackupActivity.this, APP_KEY);
    }

    @Override
    protected void onResume()
    {
        // A token is returned here only right after a sign-in; otherwise the token saved earlier
        // is used.
        String accessToken = Auth.getOAuth2Token();
        if ( !TextUtils.isEmpty ( accessToken ) )
        {
            // Saved first, so a later resume with no fresh sign-in still finds the token.
            storeKeys ( ACCESS_TOKEN, accessToken );
            initDropBoxClient(accessToken);
            loaduserName ();
            mBackup.setEnabled ( true );
            mRestore.setEnabled ( true );
            Toast.makeText ( this, getString ( R.string.backup_status ), Toast.LENGTH_SHORT ).show ();
        } else
        {
            String token = getKey ( ACCESS_TOKEN );
            if ( !TextUtils.isEmpty ( token ) )
            {
                // With a stored token the buttons are not changed here and keep whatever state
                // they already have.
                initDropBoxClient ( token );
                loaduserName ();
            } else
            {
                mBackup.setEnabled ( false );
                mRestore.setEnabled ( false );
            }
        }
        super.onResume ();
    }

    /**
     * DBManager closes the database after every call, so its file can be replaced here by the
     * checked download.
     */
    private void startReplace()
    {
        // The path is read before the delete; getDBPath opens and closes the database just to
        // learn it.
        String dbPath = getDBPath();
        try
        {
            // deleteDatabase also removes the journal and other side files, so none of them is
            // left next to the copied file.
            SQLiteDatabase.deleteDatabase(new File(dbPath));
            // Reads the checked copy that the download task left at mTempDBPath/DB_NAME and writes
            // it to the database's own path.
            convertStreamToFile(new FileInputStream(new File(mTempDBPath, DBManager.DB_NAME)), dbPath);
            Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database only to read the path of its file, then closes it.
     */
    public String getDBPath()
    {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        String dbPath = db.getPath();
        db.close();
     return dbPath;
    }

    /**
     * Sets mTempDBPath as a side effect instead of returning a value.
     */
    public void getTempDBPath()
    {
        Environment.getExternalStorageState();
        final File cacheDir = getCacheDir();
        File tmpFolder = new File(cacheDir.getAbsolutePath() + "/temp_dropbox");
        // Whether or not the delete succeeds, the folder exists after mkdir, and the
        // FileOutputStream in the download task truncates any file of the same name it finds
        // there.
        if(tmpFolder.exists())
            tmpFolder.delete();
        tmpFolder.mkdir();
        mTempDBPath = tmpFolder.getAbsolutePath();
    }

    /**
     * Returns true only if the file opens and DBManager's included and excluded tables can be
     * queried. Any exception yields false. openOrCreateDatabase creates a missing file, and the
     * queries on that empty file then fail. On success, mBackupCount holds the number of included
     * numbers.
     */
    private boolean verifyDB(String dbPath)
    {
        boolean validFile = false;
        SQLiteDatabase sqlitedb = null;
        try
        {
            sqlitedb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            if(sqlitedb.isOpen())
            {
                // A copy that lacks this table throws here, and the catch then returns false.
                Cursor cur = sqlitedb.rawQuery("select * from " + DBManager.TABLE_INCLUDED, null);
                mBackupCount = cur.getCount();
                cur.close();

                // Runs only to prove the excluded table exists; the cursor is closed without being
                // read.
                cur = sqlitedb.rawQuery("select * from " + DBManager.TABLE_EXCLUDED, null);
                cur.close();

                sqlitedb.close();
                validFile = true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            // Also closes the handle after a failed query, before returning false.
            if(sqlitedb != null)
                sqlitedb.close();
        }
        return validFile;
    }

    /**
     * Uploads the live database file under its own file name. The empty folder argument gives the
     * remote path "/" + name, which is at the root of the app's space. getClient throws if no
     * client has been built yet.
     */
    private void backupToDropBox()
    {
        String path = getDBPath();
        DropboxUploadTask upload = new DropboxUploadTask(getClient(), "", new File(path));
        upload.execute();
    }


    /**
     * Searches the root of the app's Dropbox space for an entry named DBManager.DB_NAME and
     * downloads it into mTempDBPath.
     */
    private void restoreFromDropbox()
    {
        DropboxDownloadTask downloader = new DropboxDownloadTask(getClient(), DBManager.DB_NAME, mTempDBPath);
        downloader.execute();
    }

    /**
     * Returns {key, secret} from "cr_prefs", or null when either one is missing.
     */
    public static String[] getKeys(Context context)
    {
        String[] ret = null;
        SharedPreferences prefs = context.getSharedPreferences ( "cr_prefs", MODE_PRIVATE );
        String key = prefs.getString ( ACCESS_KEY_NAME, null );
        String secret = prefs.getString ( ACCESS_SECRET_NAME, null );
        if ( key != null && secret != null )
        {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }

    /**
     * Writes the value secret under the preference key key; used for both the token and the
     * account name. commit writes synchronously.
     */
    private void storeKeys(String key, String secret)
    {
        SharedPreferences prefs = getSharedPreferences ( "cr_prefs", MODE_PRIVATE );
        SharedPreferences.Editor edit = prefs.edit ();
        edit.putString ( key, secret );
        edit.commit ();
    }

    /**
     * Removes only the token and the account name; LAST_BACKUP is kept.
     */
    private void clearKeys()
    {
        SharedPreferences prefs = getSharedPreferences ( "cr_prefs", MODE_PRIVATE );
        SharedPreferences.Editor edit = prefs.edit ();
        edit.remove ( ACCESS_TOKEN );
        edit.remove ( ACCOUNT_USER_NAME );
        edit.commit ();
    }

    /**
     * Returns "" rather than null for a missing key, which is why callers test the result with
     * TextUtils.isEmpty.
     */
    private String getKey(String key)
    {
        SharedPreferences prefs = getSharedPreferences ( "cr_prefs", MODE_PRIVATE );
        return prefs.getString ( key, "" );
    }

    /**
     * Copies the stream into destFilePath, creating or truncating that file. A null stream writes
     * nothing, and errors are only logged.
     */
    private void convertStreamToFile(InputStream inputStream, String destFilePath)
    {
        if (inputStream != null)
        {
            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(destFilePath));
                int read = 0;
                byte[] bytes = new byte[1024];
                // read returns -1 at the end. Only the bytes actually read are written, so a
                // 2500-byte file is copied as 1024, 1024 and 452.
                while ((read = inputStream.read(bytes)) != -1)
                {
                    fileOutputStream.write(bytes, 0, read);
                }
                fileOutputStream.close();
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Does nothing when a client already exists for this accessToken; another token (a new
     * account linked after a logout) gets a new client.
     */
    private void initDropBoxClient(String accessToken)
    {
        if(sDbxClient == null || !accessToken.equals(sToken))
        {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sToken = accessToken;
        }
    }

    /**
     * Static, so the inner tasks and any other caller can reach the shared client. It throws
     * IllegalStateException until initDropBoxClient has run.
     */
    public static DbxClientV2 getClient()
    {
        if(sDbxClient == null)
            throw new IllegalStateException("Client not initialized.");
        return sDbxClient;
    }

    /**
     * Fetches the linked account off the main thread, then shows and saves its display name on the
     * main thread.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount>
    {

        private final DbxClientV2 mDbxClient;
        private Exception mException;

        GetCurrentAccountTask(DbxClientV2 dbxClient)
        {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute(FullAccount account)
        {
            super.onPostExecute(account);
            // Account lookup failed in the background
            if (account == null)
                return;
            String name = account.getName().getDisplayName();
            mAuthorize.setText ( name + " - " + getString ( R.string.logout ) );
            // Saved so that the next loaduserName shows the name without calling the network.
            storeKeys ( ACCOUNT_USER_NAME, name );
        }

        @Override
        protected FullAccount doInBackground(Void... params)
        {
            FullAccount account = null;
            try
            {
                account = mDbxClient.users ().getCurrentAccount ();
            } catch ( DbxException e )
            {
                mException = e;
            }
            return account;
        }
    }


    /**
     * Async task for download from Dropbox to a local path
     */
    public class DropboxDownloadTask extends AsyncTask<Void, String, Integer>
    {
        /**
         * A file name compared with the entries at the root, not a full remote path.
         */
        private String mDbxPath;
        private String mDestPath;
        private ProgressDialog mDialog;
        private String mErrorMsg;
        private final DbxClientV2 mDbxClient;


        /**
         * Created on the main thread, so the progress dialog opens before doInBackground starts.
         */
        public DropboxDownloadTask(DbxClientV2 client, String dropboxPath, String destPath)
        {
            mDbxClient = client;
            this.mDbxPath = dropboxPath;
            this.mDestPath = destPath;
            mDialog = new ProgressDialog(NewDropboxBackupActivity.this);
            mDialog.setMessage(getString(R.string.app_name));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Starts at the error id, so an early return or a caught exception ends in the error
            // dialog.
            int nRet = DIALOG_UNKNOWN_ERROR;
            try {
                Utils.Log("abt to download");
                // List the root folder of the app's Dropbox space
                ListFolderResult result = mDbxClient.files().listFolder("");
                List<Metadata> files = result.getEntries();
                Metadata backup = null;
                for(Metadata file : files)
                {
                    Utils.Log("file name : " + file.getName());
                    // Exact, case-sensitive comparison with the entry name; the first match wins.
                    if(mDbxPath.equals(file.getName()))
                    {
                        backup = file;
                        break;
                    }
                }

                if(backup == null)
                {
                    // Written from the background thread and read when the error dialog is rebuilt
                    // in onPostExecute.
                    mMessage = getString(R.string.app_name);
                    return nRet;
                }

                // The local file takes the remote name, so it lands at mTempDBPath/DB_NAME, where
                // startReplace reads it.
                File f = new File(mDestPath, mDbxPath);
                try (OutputStream outputStream = new FileOutputStream(f))
                {
                    // getPathLower gives the entry's lowercased path, which the download call
                    // accepts. The try-with-resources closes the file before verifyDB opens it.
                    mDbxClient.files().download(backup.getPathLower()).download(outputStream);
                }

                boolean valid = verifyDB(mDestPath + "/" + mDbxPath);
                if(!valid)
                {
                    mMessage = getString(R.string.app_name);
                }
                else
                    nRet = DIALOG_CONFIRM_RESTORE;
            } catch (DbxException e) {
                // The exception text replaces mMessage in onPostExecute and so becomes the error
                // dialog's text.
                mErrorMsg = e.getMessage();
            } catch (IOException e) {
                mErrorMsg = e.getMessage();
            }
            return nRet;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            if(mDialog != null && mDialog.isShowing())
            {
                mDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(mDialog != null && mDialog.isShowing())
            {
                mDialog.dismiss();
            }
            // A download error is the error dialog's text.
            if(mErrorMsg != null)
                mMessage = mErrorMsg;
            removeDialog(DIALOG_UNKNOWN_ERROR);
            // The result is a dialog id: DIALOG_CONFIRM_RESTORE opens the replace prompt, and
            // DIALOG_UNKNOWN_ERROR opens the error dialog.
            showDialog(result);
        }
    }

    /**
     * Async task for upload to Dropbox
     */
    class DropboxUploadTask extends AsyncTask<Void, String, Boolean>
    {

        private final ProgressDialog mDialog;
        private final DbxClientV2 mDbxClient;
        private String mPath;
        private File mFile;
        private String mErrorMsg;

        public DropboxUploadTask(DbxClientV2 api, String dropboxPath, File file)
        {
            mDbxClient = api;
            mPath = dropboxPath;
            mFile = file;

            mDialog = new ProgressDialog(NewDropboxBackupActivity.this);
            // Not cancelable, so the user cannot dismiss it while the upload runs.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.app_name));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean bRet = false;
            File localFile = mFile;
            Utils.Log(localFile.getAbsolutePath() + "");
            if (localFile != null)
            {
                // With the empty folder the activity passes, a file called name goes to "/name".
                String remoteFolderPath = mPath;
                String remoteFileName = localFile.getName();

                try
                {
                    // Errors here are only logged, for example when no earlier backup exists, so
                    // the upload still runs.
                    mDbxClient.files().delete(remoteFolderPath + "/" + remoteFileName);
                } catch (DeleteErrorException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }

                try (InputStream inputStream = new FileInputStream(localFile))
                {
                    // OVERWRITE replaces any file still at that path, even if the delete above
                    // failed.
                    mDbxClient.files().uploadBuilder(remoteFolderPath + "/" + remoteFileName)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);
                    // Set only after uploadAndFinish returns without throwing.
                    bRet = true;
                } catch (DbxException | IOException e) {
                    Utils.Log("exception - " + mErrorMsg);
                    mErrorMsg = e.getMessage();
                }
            }
            return bRet;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            String message = values[0];
            if(mDialog != null && mDialog.isShowing())
                mDialog.setMessage("Uploading attachments: " + message);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(mDialog != null && mDialog.isShowing())
            {
                mDialog.dismiss();
            }

            // Only a successful upload records the time under LAST_BACKUP.
            if(result)
            {
                SharedPreferences sp = getSharedPreferences("cr_prefs", MODE_PRIVATE);
                sp.edit().putLong(LAST_BACKUP, System.currentTimeMillis()).commit();
                Toast.makeText(NewDropboxBackupActivity.this, "Success", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(NewDropboxBackupActivity.this, "Fail: " + mErrorMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
