/*
 * Backs up recordings to Dropbox when the service is created. onCreate reads an access token from
 * the "cr_prefs" preferences and, if one exists, builds or reuses a client and runs
 * DropboxUploadTask on a background thread; otherwise it stops at once. The task makes sure the
 * remote incoming and outgoing folders exist and uploads each local recording whose name is not
 * yet in the matching folder. It then stores the backed-up names through DBManager and broadcasts
 * BACKUP_UPDATED locally. A folder that is missing is only created, so its files are uploaded on a
 * later run, once the listing finds it. The service stops itself when the task ends.
 */
package callrecorder.automatic.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupService extends Service {
	/**
	 * Kept static, so the client and the token it was built with are shared across service
	 * instances in the process.
	 */
	private static DbxClientV2 sDbxClient;
	private static String sToken;
	/**
	 * Local broadcast action sent after the backup list has been stored with at least one name.
	 */
	public static final String BACKUP_UPDATED = "backup_updated";

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The work starts in onCreate, which runs once per service instance, so another start
		// request while it runs does not launch a second upload.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		Utils.Log("starting backup service...");
		// An empty token means no client is made, no task runs and the service stops itself.
		String token = getKey(NewDropboxBackupActivity.ACCESS_TOKEN);

		if (!TextUtils.isEmpty(token)) {
			initDropBoxClient(token);
			DropboxUploadTask uploadTask = new DropboxUploadTask(
					sDbxClient);
			uploadTask.execute();
		} else {
			stopSelf();
		}
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Utils.Log("stopping backup service...");
		super.onDestroy();
	}

	/**
	 * Always returns 1, whether the uploads succeed or fail. mErrorMsg keeps only the last error
	 * message, which is logged.
	 */
	public class DropboxUploadTask extends AsyncTask<Void, String, Integer> {
		private final DbxClientV2 mDbxClient;
		private String mErrorMsg;

		public DropboxUploadTask(DbxClientV2 dbxClient) {
			mDbxClient = dbxClient;
		}

		@Override
		protected void onPreExecute() {
			Utils.Log("drop box upload task");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				boolean inpresent = false;
				boolean outpresent = false;

				// An empty path lists the root folder, where the two subfolders are looked for by
				// exact name.
				ListFolderResult result = mDbxClient.files().listFolder("");
				List<Metadata> rootFolder = result.getEntries();
				// Collects every name already in a remote folder plus each name uploaded now, and
				// is stored whole in the database at the end.
				ArrayList<String> backupList = new ArrayList<String>();
				for (Metadata meta : rootFolder) {
					if (meta.getName().equals("incoming")) {
						inpresent = true;
					} else if (meta.getName().equals("outgoing")) {
						outpresent = true;
					}
				}
				if (!inpresent) {
					mDbxClient.files().createFolder("/incoming");
				} else {
					List<Metadata> uploadedIncoming = mDbxClient.files()
							.listFolder("/incoming").getEntries();
					File incoming = RecordingService.getOutputFolder(true);
					File[] allInCalls = incoming.listFiles();
					Utils.Log("no. of rootFolder in sdcard - "
							+ allInCalls.length);
					ArrayList<File> toBackup = new ArrayList<File>();
					for (Metadata bFile : uploadedIncoming) {
						backupList.add(bFile.getName());
					}
					// Matching is by file name only. With local files a, b and c and remote a,
					// only b and c are uploaded.
					for (File file : allInCalls) {
						boolean found = false;
						for (Metadata bFile : uploadedIncoming) {
							if (bFile.getName().equals(file.getName())) {
								found = true;
								break;
							}
						}
						if (!found) {
							toBackup.add(file);
						}
					}

					Utils.Log("incoming rootFolder to backup - "
							+ toBackup.size());
					for (File file : toBackup) {
						// Try-with-resources closes each stream. A failed file is logged and
						// skipped, its name is not added, and the loop goes on with the next one.
						try (InputStream inputStream = new FileInputStream(
								file.getAbsolutePath())) {
							mDbxClient
									.files()
									.uploadBuilder("/incoming/" + file.getName())
									.withMode(WriteMode.OVERWRITE)
									.uploadAndFinish(inputStream);
							backupList.add(file.getName());
						} catch (DbxException | IOException e) {
							mErrorMsg = e.getMessage();
							Utils.Log("exception - " + mErrorMsg);
						}
					}
				}

				if (!outpresent) {
					mDbxClient.files().createFolder("/outgoing");
				} else {
					List<Metadata> uploadedOutgoing = mDbxClient.files()
							.listFolder("/outgoing").getEntries();
					File outgoing = RecordingService.getOutputFolder(false);
					File[] allOutCalls = outgoing.listFiles();
					Utils.Log("no. of rootFolder in sdcard - "
							+ allOutCalls.length);

					ArrayList<File> outToBackup = new ArrayList<File>();
					for (Metadata bFile : uploadedOutgoing) {
						backupList.add(bFile.getName());
					}
					for (File file : allOutCalls) {
						boolean found = false;
						for (Metadata bFile : uploadedOutgoing) {
							if (bFile.getName().equals(file.getName())) {
								found = true;
								break;
							}
						}
						if (!found) {
							outToBackup.add(file);
						}
					}
					Utils.Log("outgoing rootFolder to backup - "
							+ outToBackup.size());
					for (File file : outToBackup) {
						try (InputStream inputStream = new FileInputStream(
								file.getAbsolutePath())) {
							mDbxClient
									.files()
									.uploadBuilder("/outgoing/" + file.getName())
									.withMode(WriteMode.OVERWRITE)
									.uploadAndFinish(inputStream);
							backupList.add(file.getName());
						} catch (DbxException | IOException e) {
							mErrorMsg = e.getMessage();
							Utils.Log("exception - " + mErrorMsg);
						}
					}
				}
				// The list is stored even when empty, but the broadcast is sent only when it has
				// names.
				Utils.Log("backup count b1: " + backupList.size());
				DBManager dbm = DBManager.getInstance(BackupService.this);
				dbm.updateBackupList(backupList);
				if (backupList.size() > 0) {
					LocalBroadcastManager.getInstance(BackupService.this)
							.sendBroadcast(new Intent(BACKUP_UPDATED));
				}
			} catch (DbxException e) {
				mErrorMsg = e.getMessage();
				Utils.Log("main exception : " + mErrorMsg);
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the main thread after doInBackground, whatever its outcome.
			stopSelf();
		}
	}

	private void initDropBoxClient(String accessToken) {
		// One client per process, built again when the stored token differs from sToken, the one
		// it was built with.
		if (sDbxClient == null || !accessToken.equals(sToken)) {
			// Create Dropbox client
			DbxRequestConfig requestConfig = DbxRequestConfig
					.newBuilder("examples-v2-demo")
					.withHttpRequestor(
							new OkHttp3Requestor(OkHttp3Requestor
									.defaultOkHttpClient())).build();

			// sToken is saved with the client, so the next onCreate can tell whether the stored
			// token changed.
			sDbxClient = new DbxClientV2(requestConfig, accessToken);
			sToken = accessToken;
		}
	}

	/**
	 * Returns an empty string when the key is missing, which onCreate treats as not logged in.
	 */
	private String getKey(String key) {
		SharedPreferences spr = getSharedPreferences("cr_prefs",
				Context.MODE_PRIVATE);
		return spr.getString(key, "");
	}
}
