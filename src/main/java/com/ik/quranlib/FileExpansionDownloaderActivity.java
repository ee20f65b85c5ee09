/*
 * Decides at start whether the audio files are on disk and, when some are missing, runs their
 * download before handing over to CoranFragmentActivity. onCreate first calls
 * expansionFilesDelivered, which checks each expected mp3 and records the present ones in
 * fileModels. If anything is missing, the user has not opted out and a network is available, a
 * dialog offers the download; otherwise startMainActivity runs. Choosing to download switches to
 * the download layout and starts DownloadFileService, whose progress comes back as
 * "filter_notification" broadcasts handled by updateUI while the activity is resumed.
 * startMainActivity shows a splash and waits for CoranApp.isStartApp() before launching the main
 * screen and finishing.
 */
package com.ik.quranlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ik.quranlib.downloader.CloudFileManager;
import com.ik.quranlib.downloader.DownloadFileService;
import com.ik.quranlib.downloader.FileModel;

import java.io.File;
import java.util.Vector;

/**
 * Checks whether the audio files are already present and, if not, offers to
 * download them before the main activity is started.
 */

public class FileExpansionDownloaderActivity extends Activity{

	private static final String LOG_TAG = "LVLDownloader";
	private static final float SMOOTHING_FACTOR = 0.005f;

	/**
	 * One FileModel per file known to be on disk: filled by expansionFilesDelivered, then grown by
	 * updateUI as files finish; its size is the numerator of the percentage.
	 */
	private Vector<FileModel> fileModels = null;

	/**
	 * Holds only the FileModel most recently created by expansionFilesDelivered; updateUI uses its
	 * own local models.
	 */
	private FileModel model = null;

	/**
	 * Scratch total that updateUI rebuilds from fileModels and resets to 0 after each display, so
	 * sums from separate broadcasts never add up.
	 */
	long fullDownloaded = 0;

	/**
	 * Expected byte total for the overall progress line, set from the version content helper on
	 * each progress broadcast.
	 */
	long fullSize = 0;
	
	/**
	 * Counts checked files that were not found. Each check starts it again from 0.
	 */
	static int countExistsFiles;

	/**
	 * These static view references are assigned only in initializeDownloadUI; setButtonPausedState
	 * and updateUI write to them, so they rely on that layout having been set up.
	 */
	private static Button mPauseButton;
	private static Button mWiFiSettingsButton;
	private static Button mCancelButton;

	private static ProgressBar mPB;
	private static TextView mLang;

	private static TextView mStatusText;
	private static TextView mProgressFraction;
	private static TextView mProgressAllFiles;
	private static TextView mCountAllFiles;

	private static TextView mProgressPercent;
	private static TextView mAverageSpeed;
	private static TextView mTimeRemaining;

	private static View mDashboard;
	private static View mCellMessage;

	private int mState;
	/**
	 * Flipped by the pause button; true means the service was last told to pause.
	 */
	private boolean mStatePaused;

	private static Handler handler = new Handler();
	private Dialog splashDialog;

	/**
	 * The label shows the action the next press will take, and the service is sent the new state
	 * as the "pause" extra of a startService call.
	 */
	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		int stringResourceID = paused ? R.string.text_button_resume
				: R.string.text_button_pause;
		mPauseButton.setText(stringResourceID);
		startService(new Intent(FileExpansionDownloaderActivity.this,
				DownloadFileService.class).putExtra("pause", mStatePaused));
		mPB.setIndeterminate(false);

	}

	/**
	 * The language code is the first two letters, lowercased, so the language must be at least two
	 * characters long, and the last name in getFilenames is never checked. "in" looks for plain
	 * names, "ar" for names ending "-ar", and any other code for names with its own suffix plus
	 * the "-ar" ones; for "fr" with 5 names that is 4 "-fr" and 4 "-ar" checks. A list of one name
	 * or none runs no checks and gives false. fileModels must already exist.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	boolean expansionFilesDelivered() {
		Helpers.getCacheDirectory(getApplicationContext(), true);
		String suffix = "-" + CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase();
		boolean delivered = false;
		countExistsFiles = 0;
		if(CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("in")) {
			for (int i = 0; i < CloudFileManager.getInstance().getFilenames().length - 1; i++) {
				File file = new File(Helpers.getSaveFilePath(getApplicationContext()), CloudFileManager.getInstance().getFilenames()[i] + ".mp3");
				if (file.exists()) {
					model = new FileModel(CloudFileManager.getInstance().getFilenames()[i] + ".mp3", file.length());
					fileModels.add(model);
					delivered = true;
				} else {
					countExistsFiles++;
				}
			}
		}
		if(CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("ar")
			&& !CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("in")) {
			for (int i = 0; i < CloudFileManager.getInstance().getFilenames().length - 1; i++) {
				File file = new File(Helpers.getSaveFilePath(getApplicationContext()), CloudFileManager.getInstance().getFilenames()[i] + suffix + ".mp3");
				if (file.exists()) {
					model = new FileModel(CloudFileManager.getInstance().getFilenames()[i] + suffix + ".mp3", file.length());
					fileModels.add(model);
					delivered = true;
				} else {
					countExistsFiles++;
				}
			}
		}
		else if(!CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("in")) {
			for (int i = 0; i < CloudFileManager.getInstance().getFilenames().length - 1; i++) {
				File file = new File(Helpers.getSaveFilePath(getApplicationContext()), CloudFileManager.getInstance().getFilenames()[i] + suffix + ".mp3");
				if (file.exists()) {
					model = new FileModel(CloudFileManager.getInstance().getFilenames()[i] + suffix + ".mp3", file.length());
					fileModels.add(model);
					delivered = true;
				} else {
					countExistsFiles++;
				}
			}
		}
		// For every language except "in", the "-ar" files are required as well; "ar" checked them above.
		if(!CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("in")
			&& !CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase().equals("ar")) {
			for (int i = 0; i < CloudFileManager.getInstance().getFilenames().length - 1; i++) {
				File file = new File(Helpers.getSaveFilePath(getApplicationContext()), CloudFileManager.getInstance().getFilenames()[i] + "-ar.mp3");
				if (file.exists()) {
					model = new FileModel(CloudFileManager.getInstance().getFilenames()[i] + "-ar.mp3", file.length());
					fileModels.add(model);
					delivered = true;
				} else {
					countExistsFiles++;
				}
			}
		}
		// One missing file is enough to report the set as not delivered, even when others were
		// found.
		if(countExistsFiles > 0) delivered = false;
		Log.e("DOWNLOAD", "countExistsFiles = " + countExistsFiles);
		CoranApp.setExpansionFilesDelivered(delivered);
		return delivered;
	}

	/**
	 * Replaces the current content with the download layout and binds the views the progress code
	 * writes to. Cancel tells the service to stop and moves on to the main screen; resume over
	 * cellular only hides the cellular message.
	 */
	private void initializeDownloadUI() {
		setContentView(R.layout.activity_downloader);
		mLang = (TextView) findViewById(R.id.current_lang);
		mPB = (ProgressBar) findViewById(R.id.progressBar);
		mStatusText = (TextView) findViewById(R.id.statusText);
		mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		mDashboard = findViewById(R.id.downloaderDashboard);
		mCellMessage = findViewById(R.id.approveCellular);
		mPauseButton = (Button) findViewById(R.id.pauseButton);
		mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
		mProgressFraction = (TextView) findViewById(R.id.progressAllFiles);
		mProgressAllFiles = (TextView) findViewById(R.id.progressAsFraction);
		mCountAllFiles = (TextView) findViewById(R.id.countAllFiles);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				startService(new Intent(FileExpansionDownloaderActivity.this,
						DownloadFileService.class).putExtra("stop", true));
				startMainActivity(1000);
			}
		});

		mPauseButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = ( Button )findViewById( R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new Button.OnClickListener() {
			public void onClick( View view ) {
				mCellMessage.setVisibility( View.GONE );
			}
		});
	}

	/**
	 * Full-screen translucent dialog that cannot be cancelled, shown while startMainActivity
	 * waits; finish() dismisses it.
	 */
	private void showSplash() {
		splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		splashDialog.setContentView(R.layout.splash_dialog);
		splashDialog.setCancelable(false);
		splashDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileModels = new Vector<FileModel>();
		// expansionFilesDelivered always runs first, since it also fills fileModels and records
		// the result in CoranApp; the opt-out flag and the network are checked only when files are
		// missing.
		if (!expansionFilesDelivered() && !getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_longer_offer", false) && CoranApp.isNetworkAvailable()) {
			final CheckBox chBox = new CheckBox(this);
			chBox.setTextColor(Color.BLACK);
			chBox.setText(R.string.no_longer_offer);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.start_dialog)
					.setCancelable(false)
					.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							try {
								Intent fromIntent = getIntent();
								// Build an intent to restart this activity in the
								// same way
								Intent intent = new Intent(
										FileExpansionDownloaderActivity.this,
										FileExpansionDownloaderActivity.this
												.getClass());
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(fromIntent.getAction());
								if (fromIntent.getCategories() != null) {
									for (String category : fromIntent
											.getCategories()) {
										intent.addCategory(category);
									}
								}
								try {
									// The download layout is set up before the service starts, so
									// its views exist when progress broadcasts reach updateUI.
									initializeDownloadUI();
									startService(new Intent(FileExpansionDownloaderActivity.this, DownloadFileService.class).putExtra("name", ""));
								} catch (Exception e) {
									Log.e("DOWNLOAD error", e.getMessage());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})
					.setNeutralButton(R.string.next, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startMainActivity(1000);
							SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
							editor.putBoolean("no_longer_offer", chBox.isChecked());
							editor.commit();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
										 @Override
										 public void onCancel(DialogInterface dialog) {
											 SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
											 editor.putBoolean("no_longer_offer", chBox.isChecked());
											 editor.commit();
											 finish();
										 }
									 });
			builder.setView(chBox);
			AlertDialog alert = builder.create();

			alert.show();

		} else {
			startMainActivity(1000);
		}
	}

	@Override
	protected void onResume() {
		// Registered in onResume and removed in onPause, so progress broadcasts update the screen
		// only while this activity is in the foreground.
		registerReceiver(receiver,
				new IntentFilter("filter_notification"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (receiver != null)
			unregisterReceiver( receiver );
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The splash dialog is dismissed before the window goes away, guarded by isFinishing so a
	 * repeated finish call leaves it alone; the reference is cleared either way.
	 */
	@Override
	public void finish() {
		try {
			if (!isFinishing()) {
				if (splashDialog != null && splashDialog.isShowing())
					splashDialog.dismiss();
			}
		} catch (Exception e) {

		} finally {
			splashDialog = null;
		}
		super.finish();
	}

	/**
	 * Back stops the download service outright, unlike Cancel, which sends it a "stop" extra.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopService(new Intent(FileExpansionDownloaderActivity.this,
				DownloadFileService.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * After timeOut ms the runnable checks CoranApp.isStartApp() and, while it is false, re-posts
	 * itself every 1000 ms. Example: with timeOut 1000 and the app ready at 2.5 s, checks run at 1
	 * s, 2 s and 3 s, and the main activity starts at about 3 s; finish() then removes the splash.
	 */
	private void startMainActivity(int timeOut) {
		showSplash();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (CoranApp.isStartApp()) {
					Intent mainIntent = new Intent(
							FileExpansionDownloaderActivity.this,
							CoranFragmentActivity.class);
					startActivity(mainIntent);
					finish();
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		}, timeOut);
	}

	/**
	 * Broadcasts without extras are ignored, and exceptions from updateUI are printed instead of
	 * propagated.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getExtras() != null) {
					updateUI(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A broadcast carrying "name" reports progress on the current file; one without it reports a
	 * finished file, whose model is appended. The percentage is fileModels.size() * 100 /
	 * fullCount in integer arithmetic, so fullCount must be non-zero: 57 of 114 files gives 50.
	 * Progress broadcasts must carry "cur_lang", since it is upper-cased for display.
	 */
	private void updateUI(Intent intent) {
		String lang = null;

		if (intent.getExtras().getString("name") != null) {
			long total = intent.getExtras().getLong("total");
			long lengthOfFile = intent.getExtras().getLong("lenghtOfFile");
			lang = intent.getExtras().getString("cur_lang");
			FileModel model = intent.getExtras().getParcelable("file_model");
			fullSize = CoranApp.getInstance().getVersionContentHelper().fullSize;
			int cnt = fileModels.size() * 100 / CoranApp.getInstance().getVersionContentHelper().fullCount;
			mCountAllFiles.setText("(" + fileModels.size() + "/" + CoranApp.getInstance().getVersionContentHelper().fullCount + ")");
			// For any code other than "id" the expected total also includes the Arabic files; the
			// count and its label use the same formula in both cases.
			if (!"id".equals(lang)) {
				fullSize = CoranApp.getInstance().getVersionContentHelper().fullSize + CoranApp.getInstance().getVersionContentHelper().fullSizeAr;
				cnt = fileModels.size() * 100 / CoranApp.getInstance().getVersionContentHelper().fullCount;
				mCountAllFiles.setText("(" + fileModels.size() + "/" + CoranApp.getInstance().getVersionContentHelper().fullCount + ")");
			}
			mProgressPercent.setText(cnt + "%");
			mPB.setProgress(cnt);
			mLang.setText(lang.toUpperCase());
			mProgressFraction.setText(Helpers.getDownloadProgressString(
					total, lengthOfFile));
			// Summing the sizes of all recorded files gives the overall downloaded bytes shown
			// against fullSize.
			for (int i = 0; i < fileModels.size(); i++) {
				fullDownloaded += fileModels.get(i).size;
			}
			mProgressAllFiles.setText(Helpers.getDownloadProgressString(
					fullDownloaded, fullSize));
			fullDownloaded = 0;
			// At 100% the current file's model is appended, the service is told to stop and the
			// main screen is opened.
			if (cnt == 100) {
				fileModels.add(model);
				Log.e("load", "proc fileModels add = "
						+ fileModels.get(fileModels.size() - 1).toString());
				Log.e("load", "proc fileModels size = " + fileModels.size());
				startService(new Intent(FileExpansionDownloaderActivity.this,
						DownloadFileService.class).putExtra("stop", true));
				startMainActivity(1000);
			}
		} else {
			FileModel model = intent.getExtras().getParcelable("file_model");
			fileModels.add(model);
			Log.e("load", "total fileModels add = "
					+ fileModels.get(fileModels.size() - 1).toString());
			Log.e("load", "total fileModels size = " + fileModels.size());
			for (int i = 0; i < fileModels.size(); i++) {
				fullDownloaded += fileModels.get(i).size;
			}
			mProgressAllFiles.setText(Helpers.getDownloadProgressString(
					fullDownloaded, fullSize));
			fullDownloaded = 0;
		}
	}
}
