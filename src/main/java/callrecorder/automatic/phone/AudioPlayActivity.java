/*
 * Shows one call recording and its actions. The recording comes either from intent extras, when
 * the screen is opened from a notification, or from the shared AppData list chosen by type and
 * position. init wires the buttons: open in an external player, share, delete after confirmation,
 * view contact, dial, edit note and toggle star. Note and star changes are written through
 * DBManager, and the extra entry is removed once neither a note nor a star remains. A MediaPlayer
 * is prepared in initMediaPlayer. A Timer advances the seek bar each second while it plays, and
 * both stop on pause and are released on destroy.
 */
package callrecorder.automatic.phone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioPlayActivity extends BaseActivity {
	MediaPlayer mMediaPlayer;
	/**
	 * Set to PLAYING only when initMediaPlayer starts playback, and back to STOPPED by pause or by
	 * the completion listener.
	 */
	int mState = STOPPED;
	private final static int PLAYING = 0x01;
	private final static int STOPPED = 0x02;
	Handler mHandler;
	int mType;
	SeekBar mSeekbar;
	TextView mSpent, mTotal, mNoteContent;
	Timer mTimer;

	public static final int ACTIVITY_NOTE = 100;
	View mPlay, mShare, mDelete;
	Recording mRecording;
	AdView mAdView;
	LinearLayout mAdHolder;

	/**
	 * Index into the list picked by mType; not used when the recording is built from notification
	 * extras.
	 */
	int mPosition;
	ImageView mContactImage, mStar;
	AppData mAppData;
	DBManager mDBManager;
	boolean mNativeClicked = false;
	boolean mDeleted = false;
	/**
	 * When true, Up and Back first start the parent activity, so leaving this screen lands on the
	 * parent screen rather than closing the task.
	 */
	boolean mFromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_play);
		init();
		loadBannerAd();
	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Without the notification flag, finish alone returns to whatever screen started this
			// one.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (mFromNotification) {
				startActivity(upIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (mFromNotification) {
			startActivity(upIntent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Pausing playback also stops the timer, so the seek bar does not keep advancing while the
		// screen is hidden.
		pause();
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	private void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mAppData = AppData.getInstance();

		mDBManager = DBManager.getInstance(this);

		Intent intent = getIntent();
		// Defaults to 0, the first entry of the chosen list.
		mPosition = intent.getIntExtra("position", 0);
		// When true, initMediaPlayer starts playback and the timer as soon as the player is
		// prepared.
		boolean play = intent.getBooleanExtra("play", false);
		// TYPE_INCOMING picks incoming, TYPE_OUTGOING outgoing and any other value starred; position
		// must be a valid index in that list.
		mType = intent.getIntExtra("type", MainActivity.TYPE_INCOMING);

		mFromNotification = getIntent().getBooleanExtra("fromnotification",
				false);
		if (mFromNotification) {
			// Only file, name, number and duration come from the extras; a missing duration
			// becomes 1000 ms. Star, note, contact and photo fields keep the Recording defaults.
			mRecording = new Recording();
			mRecording.mFile = new File(intent.getStringExtra("file"));
			mRecording.mName = intent.getStringExtra("name");
			mRecording.mNumber = intent.getStringExtra("number");
			mRecording.mDuration = intent.getLongExtra("duration", 1000);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification with id 1.
			notificationManager.cancel(1);
		} else {
			if (mType == MainActivity.TYPE_INCOMING) {
				mRecording = mAppData.mIncomingCalls.get(mPosition);
			} else if (mType == MainActivity.TYPE_OUTGOING) {
				mRecording = mAppData.mOutGoingCalls.get(mPosition);
			} else {
				mRecording = mAppData.mStarredCalls.get(mPosition);
			}
		}

		mAdHolder = findViewById(R.id.ad_holder);
		mSpent = findViewById(R.id.spent_duration);
		mTotal = findViewById(R.id.total_duration);
		mContactImage = findViewById(R.id.contact_image);
		mStar = findViewById(R.id.star);

		mPlay = findViewById(R.id.play);
		mShare = findViewById(R.id.share);
		mDelete = findViewById(R.id.delete);
		mNoteContent = findViewById(R.id.note_content);

		mSeekbar = findViewById(R.id.play_progress);
		mSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only a move by the user seeks; the timer's moves follow the playback.
				if (fromUser)
					mMediaPlayer.seekTo(progress);

			}
		});
		// This button hands the file to an external player through ACTION_VIEW with an audio MIME
		// type; it does not use mMediaPlayer.
		mPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mRecording.mFile), "audio/*");
				startActivity(intent);
			}
		});

		mShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareFile();
			}
		});

		mDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion happens only on the confirming option; the cancel listener does
				// nothing.
				showError(
						getString(R.string.confirm_record_delete),
						getString(R.string.option_delete),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteFile();
							}
						},
						getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		});
		findViewById(R.id.details).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no contact id, a toast is shown instead of opening the contacts app.
				if (!TextUtils.isEmpty(mRecording.mContactId)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI,
							String.valueOf(mRecording.mContactId));
					intent.setData(uri);
					startActivity(intent);
				}else{
					Toast.makeText(AudioPlayActivity.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.call).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri number = Uri.parse("tel:" + mRecording.mNumber);
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(callIntent);
			}
		});

		findViewById(R.id.notes).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(AudioPlayActivity.this,
						NoteActivity.class);
				callIntent.putExtra("note", mRecording.mNote);
				// The edited note comes back in onActivityResult under ACTIVITY_NOTE.
				startActivityForResult(callIntent, ACTIVITY_NOTE);
			}
		});

		TextView name = findViewById(R.id.name);
		TextView number = findViewById(R.id.number);

		// With no name, the number goes into the name field and the number field keeps its layout
		// text.
		if (TextUtils.isEmpty(mRecording.mName)) {
			name.setText(mRecording.mNumber);
		} else {
			name.setText(mRecording.mName);
			number.setText(mRecording.mNumber);
		}

		mHandler = new Handler();

		// Shown as mm:ss, with minutes not wrapped at 60. For example, 125000 ms gives 2 minutes
		// and 125 - 120 = 5 seconds, so "02:05"; 3700000 ms gives "61:40".
		mTotal.setText(String.format(
				"%s:%s",
				getNumber(TimeUnit.MILLISECONDS.toMinutes(mRecording.mDuration)),
				getNumber(TimeUnit.MILLISECONDS.toSeconds(mRecording.mDuration)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(mRecording.mDuration)))));

		// Must run after mSeekbar and mSpent are found, because it sets the seek bar maximum and
		// its listeners use both views.
		initMediaPlayer(play);
		
		ImageView img = findViewById(R.id.inout);
		if(mRecording.mIncoming){
			img.setImageResource(R.drawable.incoming);
		}else{
			img.setImageResource(R.drawable.outgoing);
		}
		mNoteContent.setText(mRecording.mNote);
		if (mRecording.mPhotoUri != null) {
			// The contact photo is resized to 100x100 and cropped to a circle.
			Picasso.with(this).load(mRecording.mPhotoUri)
					.resize(100, 100).transform(new Utils.CircleTransform())
					.into(mContactImage);
		}
		updateStar();
		mStar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRecording.mStarred = !mRecording.mStarred;

				// Unstarring a recording that has no note removes its extra entry. Otherwise the
				// new star state is stored with addStar.
				if (!mRecording.mStarred && TextUtils.isEmpty(mRecording.mNote)) {
					mDBManager.removeExtraEntry(mRecording.mFile.getName());
				} else {
					mDBManager.addStar(mRecording.mFile.getName(), mRecording.mStarred);
				}

				updateStar();
			}
		});
	}

	/**
	 * Switches the star icon between filled and outline to match mRecording.mStarred.
	 */
	private void updateStar() {
		if (mRecording.mStarred) {
			mStar.setImageResource(R.drawable.ic_star_white_36dp);
		} else {
			mStar.setImageResource(R.drawable.ic_star_outline_white_36dp);
		}
	}

	private void pause() {
		// Acts only while the player is playing, so repeated calls, or calls after playback
		// completed, change nothing.
		if (mMediaPlayer.isPlaying()) {
			mState = STOPPED;
			mMediaPlayer.pause();
			stopTimer();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_NOTE:
			if (resultCode == Activity.RESULT_OK) {
				String note = data.getStringExtra("note");
				mNoteContent.setText(note);
				mRecording.mNote = note;
				
				// Mirrors the star toggle. An empty note on an unstarred recording removes the
				// entry; otherwise the note is stored, even if it is empty.
				if (TextUtils.isEmpty(note) && !mRecording.mStarred) {
					mDBManager.removeExtraEntry(mRecording.mFile.getName());
				} else {
					mDBManager.addNote(mRecording.mFile.getName(), note);
				}
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showIssues() {
	}

	private void initMediaPlayer(boolean play) {
		mMediaPlayer = new MediaPlayer();
		// The seek bar maximum is the duration in milliseconds, so progress values are the same
		// unit that seekTo expects.
		mSeekbar.setMax((int) mRecording.mDuration);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mMediaPlayer.setDataSource(getApplicationContext(),
					Uri.fromFile(mRecording.mFile));
			// Prepared synchronously; on IOException the error is printed and the player stays
			// unprepared, so it is not started.
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			play = false;
		}

		// On completion the bar and the spent time reset to zero and the timer stops, so a later
		// start counts from 00:00.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Utils.Log("media play completed - playing - "
						+ mp.isPlaying());
				if (!mp.isPlaying()) {
					Utils.Log("media not playing");
					mState = STOPPED;
					stopTimer();
					mSeekbar.setProgress(0);
					mSpent.setText("00:00");
				}
			}
		});

		if (play) {
			mState = PLAYING;
			mMediaPlayer.start();
			// The timer is started through runOnUiThread after the player starts; its ticks post
			// back through mHandler.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Utils.Log("setting the resource");					
					startTimer();
				}
			});

		}
	}

	/**
	 * After 100 ms and then every 1000 ms, each tick posts to the handler and adds 1000 to the
	 * seek bar progress. The label shows the value read before the increment. On the first tick
	 * the bar goes 0 to 1000 while the text shows "00:00", so the label trails the bar by one
	 * second. Ticks count wall time and do not read the player position, but a user seek changes
	 * the progress they build on.
	 */
	private void startTimer() {
		Utils.Log("call to start timer");
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						int progress = mSeekbar.getProgress();
						mSeekbar.setProgress(progress + 1000);
						mSpent.setText(String.format(
								"%s:%s",
								getNumber(TimeUnit.MILLISECONDS
										.toMinutes(progress)),
								getNumber(TimeUnit.MILLISECONDS
										.toSeconds(progress)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes(progress)))));
						Utils.Log("fired");
					}
				});
			}
		}, 100, 1000);
	}

	/**
	 * Pads to at least two digits: 5 gives "05" and 12 gives "12"; values of 100 or more print in
	 * full.
	 */
	private String getNumber(long number) {
		return number < 10 ? "0" + number : "" + number;
	}

	/**
	 * mTimer is null when no timer was ever started. A cancelled Timer cannot be scheduled again,
	 * which is why startTimer builds a new one each time.
	 */
	private void stopTimer() {
		Utils.Log("stop timer");
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Stop the timer before releasing the player: each tick moves the seek bar.
		stopTimer();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	private void deleteFile() {
		String file = mRecording.mFile.getName();
		// Removes from the incoming or outgoing list, chosen by mIncoming, the first recording
		// with the same file name. The loop breaks right after remove, so the iterator is never
		// advanced over the changed list.
		if (mRecording.mIncoming) {
			for (Recording rec : mAppData.mIncomingCalls) {
				if (TextUtils.equals(rec.mFile.getName(), file)) {
					mAppData.mIncomingCalls.remove(rec);
					break;
				}
			}
		} else {
			for (Recording rec : mAppData.mOutGoingCalls) {
				if (TextUtils.equals(rec.mFile.getName(), file)) {
					mAppData.mOutGoingCalls.remove(rec);
					break;
				}
			}
		}
		// The same name is then removed from the starred list, where a starred recording also
		// appears.
		for (Recording rec : mAppData.mStarredCalls) {
			if (TextUtils.equals(rec.mFile.getName(), mRecording.mFile.getName())) {
				mAppData.mStarredCalls.remove(rec);
				break;
			}
		}

		// Deleting the file and its database entry runs on a separate thread, and the activity
		// finishes without waiting for it.
		Thread deleteRec = new Thread() {

			@Override
			public void run() {
				mRecording.mFile.delete();
				mDBManager.removeExtraEntry(mRecording.mFile.getName());
				super.run();
			}
		};
		deleteRec.start();
		// RESULT_OK tells the starting screen that a recording was deleted.
		setResult(Activity.RESULT_OK);
		Toast.makeText(this, getString(R.string.recording_deleted),
				Toast.LENGTH_SHORT).show();
		mDeleted = true;
		finish();
	}

	private void shareFile() {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("audio/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + mRecording.mFile.getAbsolutePath()));
		startActivity(Intent.createChooser(shareIntent, "Share audio"));
	}

	private void loadBannerAd() {
		// The banner is built in code and added to mAdHolder, which init must have found first.
		// The listener only logs load failures.
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest ar = new AdRequest.Builder().build();
		mAdView.loadAd(ar);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Utils.Log("ad failed : " + errorCode);
				super.onAdFailedToLoad(errorCode);
			}
		});
		mAdHolder.addView(mAdView);
	}
}
