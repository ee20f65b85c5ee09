/*
 * A custom RelativeLayout that wraps a MediaPlayer with play, pause, next and previous buttons, a
 * seek bar with elapsed and total time labels, a repeat switcher and collapse/expand controls.
 * When a new chapter is played, play() looks for a local mp3 under three name variants. If none
 * exists, it starts DownloadFileService, and the receiver reacts to that service's progress
 * broadcasts by starting playback at 10 percent and reloading the file at 100. A one-second Timer
 * polls the player for position and duration in whole seconds and posts the UI updates through a
 * Handler; at the end of a track, updateState applies the repeat mode. Most state changes go
 * through setState, which updates the views and notifies registered AudioChangeListener instances,
 * and positions are saved per track in StorageHelper's audio table. destroy() must be called to
 * unregister the receiver and dismiss the dialog.
 */
package com.ik.quranlib.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.CoranFragmentActivity;
import com.ik.quranlib.Helpers;
import com.ik.quranlib.R;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.db.StorageHelper;
import com.ik.quranlib.downloader.DownloadFileService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerControl extends RelativeLayout {
	/**
	 * SECOND converts between the player's milliseconds and the whole seconds kept in position and
	 * duration; MINUTE is seconds per minute for convertTime.
	 */
	private static final int SECOND = 1000;
	private static final int MINUTE = 60;
	private ImageButton play;
	private ImageButton pause;
	private ImageButton next;
	private ImageButton previous;
	private ImageButton collapse;
	private ImageButton expand;
	/**
	 * Set by collapseControls and cleared by expandControls; refreshView reads it to keep the
	 * controls hidden and the expand button visible.
	 */
	private boolean collapsed;
	private TextView startTextView;
	private TextView endTextView;
	private TripleStateButton repeatSwitcher;
	private SeekBar seekBar;
	private State curState;
	private Repeat repeat;
	private MediaPlayer player;
	private Timer mTimer;
	private final List<AudioChangeListener> listeners;
	/**
	 * Chapter waiting to be loaded from file by the next play(); while null, play() just starts
	 * whatever source the player already holds.
	 */
	private ChapterObject newChapter;
	/**
	 * duration and position are whole seconds, and the seek bar's max and progress use the same
	 * unit.
	 */
	private int duration;
	private int position;
	/**
	 * True while a complete local file is playing, so the timer marks the whole seek bar as
	 * buffered; the receiver starts early playback at 10 percent only while it is false.
	 */
	private boolean isLoaded;
	private ProgressDialog pd;

	public void initDialog(Context context) {
		pd = new ProgressDialog(context);
		pd.setMessage(getContext().getString(R.string.downloading));
		pd.setIndeterminate(false);
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopDownload();
			}
		});
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	}

	/**
	 * setupPlayer must run after createDefaultView, because refreshView touches the inflated views
	 * and the button fields.
	 */
	public PlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		listeners = new ArrayList<>();
		createDefaultView(attrs);
		setupPlayer();
		initDialog(context);

	}

	public PlayerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		listeners = new ArrayList<>();
		createDefaultView(attrs);
		setupPlayer();
		initDialog(context);
	}

	private void createDefaultView(AttributeSet attrs) {
		final View rootView;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.player, null);
		addView(rootView);

		// Each drawable attribute defaults to 0, which means the image from the layout is kept.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerControl, 0, 0);

		play = (ImageButton) rootView.findViewById(R.id.play);
		int resId = a.getResourceId(R.styleable.PlayerControl_play_button_drawable, 0);
		if (resId != 0) {
			play.setImageResource(resId);
		}

		pause = (ImageButton) rootView.findViewById(R.id.pause);
		resId = a.getResourceId(R.styleable.PlayerControl_pause_button_drawable, 0);
		if (resId != 0) {
			pause.setImageResource(resId);
		}

		next = (ImageButton) rootView.findViewById(R.id.next);
		resId = a.getResourceId(R.styleable.PlayerControl_next_button_drawable, 0);
		if (resId != 0) {
			next.setImageResource(resId);
		}

		previous = (ImageButton) rootView.findViewById(R.id.previous);
		resId = a.getResourceId(R.styleable.PlayerControl_previous_button_drawable, 0);
		if (resId != 0) {
			previous.setImageResource(resId);
		}

		collapse = (ImageButton) rootView.findViewById(R.id.collapse);
		resId = a.getResourceId(R.styleable.PlayerControl_collapse_button_drawable, 0);
		if (resId != 0) {
			collapse.setImageResource(resId);
		}
		expand = (ImageButton) rootView.findViewById(R.id.expand);
		resId = a.getResourceId(R.styleable.PlayerControl_expand_button_drawable, 0);
		if (resId != 0) {
			expand.setImageResource(resId);
		}

		repeatSwitcher = (TripleStateButton) rootView.findViewById(R.id.repeat);
		seekBar = (SeekBar) rootView.findViewById(R.id.seek);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags move the player; progress is in seconds, so a drag to 75 calls
				// seekTo(75000).
				if (fromUser) {
					player.seekTo(SECOND * progress);
				}
			}
		});
		// Stays disabled until setState moves to PLAYING or PAUSED.
		seekBar.setEnabled(false);

		startTextView = (TextView) rootView.findViewById(R.id.start_time);
		endTextView = (TextView) rootView.findViewById(R.id.end_time);

		OnClickListener onClickListener = createListener();

		play.setOnClickListener(onClickListener);
		pause.setOnClickListener(onClickListener);
		next.setOnClickListener(onClickListener);
		previous.setOnClickListener(onClickListener);
		collapse.setOnClickListener(onClickListener);
		expand.setOnClickListener(onClickListener);
		repeatSwitcher.setOnClickListener(onClickListener);
		
		try {
			// Download progress arrives as "filter_notification" broadcasts; a registration
			// failure is only printed, leaving the control without progress updates.
			getContext().registerReceiver(receiver, new IntentFilter("filter_notification"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPlayer() {
		if (curState == null) {
			curState = State.IDLE;
		}

		if (repeat == null) {
			repeat = Repeat.NO_REPEAT;
		}

		refreshView(true);
	}

	private OnClickListener createListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == play) {
					play();
				} else if (v == pause) {
					pause();
				} else if (v == next) {
					next();
				} else if (v == previous) {
					previous();
				} else if (v == collapse) {
					collapseControls();
				} else if (v == expand) {
					expandControls();
				} else {
					// Every view not matched above is the repeat switcher, so its clicks land
					// here.
					checkRepeat();
				}
			}
		};
	}

	private void checkRepeat() {
		// All-repeat is checked first so that it wins if the switcher also reports plain repeat.
		if (repeatSwitcher.isRepeatedAll()) {
			repeat = Repeat.REPEAT_ALL;
		} else if (repeatSwitcher.isRepeated()) {
			repeat = Repeat.REPEAT_CURRENT;
		} else {
			repeat = Repeat.NO_REPEAT;
		}
	}

	/**
	 * With true, the stored state, repeat mode and times are pushed back into the views; with
	 * false, only the position timer is cancelled.
	 */
	public void refreshView(boolean isInitialized) {
		if (isInitialized) {
			switch (curState) {
			case PLAYING:
				pause.setVisibility(VISIBLE);
				startListen();
				break;
			case PAUSED:
			case IDLE:
			case STOPPED:
				pause.setVisibility(INVISIBLE);
				break;
			}
			// When disabled, the collapse layout is left alone so hide() keeps the controls out of
			// sight.
			if (enabled) {
				if (collapsed) {
					findViewById(R.id.controls).setVisibility(GONE);
					expand.setVisibility(VISIBLE);
				} else {
					SlideAnimation.slideFromBottomFast(findViewById(R.id.controls));
					expand.setVisibility(GONE);
				}
			}

			switch (repeat) {
			case NO_REPEAT:
				repeatSwitcher.changeState(false, false);
				break;
			case REPEAT_CURRENT:
				repeatSwitcher.changeState(true, false);
				break;
			case REPEAT_ALL:
				repeatSwitcher.changeState(true, true);
				break;
			}

			endTextView.setText(convertTime(duration));
			seekBar.setProgress(position);
			startTextView.setText(convertTime(position));
		} else {
			if (mTimer != null) {
				mTimer.cancel();
			}
		}
	}

	public interface AudioChangeListener {
		void onStateChange(State state);
	}

	public void registerAudioChangedListener(AudioChangeListener listener) {
		// Duplicates are ignored, so each listener gets one callback per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener also asks the download service to stop; any failure there is swallowed.
	 */
	public void removeAudioChangedListener(AudioChangeListener listener) {
		listeners.remove(listener);
		try {			
			stopDownload();
		} catch (Exception e) {
			
		}
		
	}

	public void needStateNotify() {
		notifyStateChanged(curState);
	}

	private void notifyStateChanged(State state) {
		for (AudioChangeListener listener : listeners) {
			// Null entries are skipped rather than failing the whole notification.
			if (listener != null) {
				listener.onStateChange(state);
			}
		}
	}

	public void collapseControls() {
		SlideAnimation.slideToBottom(findViewById(R.id.controls));
		SlideAnimation.slideFromBottom(expand);
		collapsed = true;
	}

	public void expandControls() {
		SlideAnimation.slideToBottom(expand);
		SlideAnimation.slideFromBottom(findViewById(R.id.controls));
		collapsed = false;
	}

	public void disable() {
		enabled = false;
		hide();
	}

	public void enable() {
		enabled = true;
		show();
	}

	public void hide() {
		findViewById(R.id.controls).setVisibility(GONE);
		findViewById(R.id.stub_view).setVisibility(VISIBLE);
	}

	public void show() {
		findViewById(R.id.controls).setVisibility(VISIBLE);
		findViewById(R.id.stub_view).setVisibility(GONE);
	}

	/**
	 * The chapter is accepted only while idle or when it differs from the current one, so
	 * selecting the chapter already loaded leaves playback to resume rather than reload.
	 */
	public void setChapterToPlay(ChapterObject chapter) {
		if (curState == State.IDLE
				|| (chapter != null && !chapter.equals(CoranApp.getInstance().getCurrentChapter()))) {
			newChapter = chapter;
		}
	}

	public void play() {
		try {
			if (player != null) {
				// A tap while playing goes through stop(false), which saves position 0 and sets
				// STOPPED, so the branch below reloads the current chapter from the start.
				if (player.isPlaying()) {
					stop(false);
				}
				// After a stop, the player must be prepared again, so the current chapter is
				// loaded from file even without a pending chapter.
				if (curState == State.STOPPED && newChapter == null) {
					newChapter = CoranApp.getInstance().getCurrentChapter();
				}
				if (newChapter == null) {
					player.start();
					// The saved position is restored only when starting from IDLE or STOPPED;
					// resuming from PAUSED continues where the player is.
					if ((curState == State.IDLE || curState == State.STOPPED) && position > 0) {
						player.seekTo(position * SECOND);
					}
					startListen();
					setState(State.PLAYING);
				} else {
					// Listeners hear STOPPED before the new file loads, and newChapter is cleared
					// so later taps resume instead of reloading.
					notifyStateChanged(State.STOPPED);
					newChapter = null;
					// The suffix is "-" plus the first two letters of the language, lower-cased,
					// so "English" gives "-en"; a name shorter than two characters throws, and the
					// outer catch absorbs it.
					final StringBuilder language = new StringBuilder("-").append(CoranApp.getInstance().getLanguage()
							.substring(0, 2).toLowerCase());
					if (CoranApp.getInstance().getLanguage().substring(0, 2).toLowerCase() == "in") {
						fileName = new StringBuilder(CoranApp.getInstance().getCurrentChapter().getTrackName());
						track = fileName.toString();
					} else {
						fileName = new StringBuilder(CoranApp.getInstance().getCurrentChapter().getTrackName());
						track = fileName.toString();
					}
					String storagePath;

					storagePath = Helpers.getSaveFilePath(getContext());
					// The three candidates are the language-specific file, the "-ar" file and the
					// bare track name, all in the save directory.
					langTrackFile = new File(storagePath + "/" + track + language + ".mp3");
					arTrackFile = new File(storagePath + "/" + track + "-ar.mp3");
					bareTrackFile = new File(storagePath + "/" + track + ".mp3");

					// No local copy of the track: download it first
					if (!langTrackFile.exists() && !bareTrackFile.exists() && !arTrackFile.exists()) {
						// Offline with no local copy, the user gets a toast and nothing plays,
						// though newChapter has already been cleared.
						if (!CoranApp.isNetworkAvailable()) {
							Toast.makeText(getContext(), CoranApp.getInstance().getString(R.string.msg_network),
									Toast.LENGTH_LONG).show();
							return;
						}

						if (!langTrackFile.exists() && !bareTrackFile.exists()) {
							if (CoranApp.isNetworkAvailable()) {
								if (pd != null) {
									try {
										pd.show();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								Toast.makeText(getContext(), "Downloading...please wait", Toast.LENGTH_LONG).show();
								isLoaded = false;
								// The service is asked for the bare track name; its progress comes
								// back through receiver, which starts playback once enough has
								// arrived.
								Intent service = new Intent(getContext(), DownloadFileService.class);
								getContext().startService(
										service.putExtra("name", fileName.toString()));
							} else {
								Toast.makeText(getContext(), CoranApp.getInstance().getString(R.string.msg_network),
										Toast.LENGTH_LONG).show();
							}
						}

					} else {
						try {
							// Preference order here is the language file, then the bare file when
							// CoranApp.LANG is "In", then the Arabic file, then the bare file.
							if (langTrackFile.exists()) {
								playExists(langTrackFile);
							} else if (CoranApp.LANG.equals("In") && bareTrackFile.exists()) {
								playExists(bareTrackFile);
							} else if (arTrackFile.exists()) {
								playExists(arTrackFile);
							} else if (bareTrackFile.exists()) {
								playExists(bareTrackFile);
							}
							isLoaded = true;
							player.start();
							if ((curState == State.IDLE || curState == State.STOPPED) && position > 0) {
								player.seekTo(position * SECOND);
							}
							startListen();
							setState(State.PLAYING);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	StringBuilder fileName;

	/**
	 * Reuses the file fields set by the last play(), preferring the language, then bare, then
	 * Arabic file, and starts playback; any failure shows a playback error toast.
	 */
	private void setPlay() {

		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		isLoaded = true;
		try {

			if (langTrackFile.exists() || bareTrackFile.exists() || arTrackFile.exists()) {
				if (langTrackFile.exists()) {
					playExists(langTrackFile);
				} else if (bareTrackFile.exists()) {
					playExists(bareTrackFile);
				} else if (arTrackFile.exists()) {
					playExists(arTrackFile);
				}

			}
			player.start();
			if ((curState == State.IDLE || curState == State.STOPPED) && position > 0) {
				player.seekTo(position * SECOND);
			}
			startListen();
			setState(State.PLAYING);
			// Cleared after starting so that the timer does not mark the whole bar as buffered;
			// secondary progress then follows the download percentage.
			isLoaded = false;
		} catch (Exception e) {
			Toast.makeText(getContext(), CoranApp.getInstance().getString(R.string.playback_error), Toast.LENGTH_LONG)
					.show();
		}
	}

	// Receives download progress (percent in "sum") for the track being fetched
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The player may have been released by stop(true), so it is recreated before use.
			if (player == null) {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			Bundle extras = intent.getExtras();
			if (extras != null && extras.getString("name") != null) {

				// Only broadcasts whose name contains the current chapter's track name are
				// handled, so progress from a download the user moved away from is ignored.
				if (CoranApp.getInstance() != null
						&& CoranApp.getInstance().getCurrentChapter() != null
						&& CoranApp.getInstance().getCurrentChapter().getTrackName() != null
						&& extras.getString("name").contains(
								CoranApp.getInstance().getCurrentChapter().getTrackName())) {

					int sumAudio = extras.getInt("sum");

					if (sumAudio != 0) {
						// Secondary progress is the downloaded share of the duration, for example
						// 40 percent of 300 seconds gives 120; before playback, duration is 0, so
						// this stays 0.
						int chunk = Math.round(duration * ((float) sumAudio / 100));

						seekBar.setSecondaryProgress(chunk);

					}
					// Exactly 10 percent, with nothing loaded, hides the dialog, starts the partly
					// downloaded file if the player is idle, and records the track.
					if (sumAudio == 10 && !isLoaded) {
						if (pd != null) {
							pd.hide();
						}
						if (!player.isPlaying()) {
							play();
							setPlay();
							StorageHelper.getInstance().getAudioTable().insertTrack(track, duration, position);
						}

					} else if (sumAudio == 100) {
						StorageHelper.getInstance().getAudioTable().insertTrack(track, duration, position);
						pause();
						curState = State.IDLE;
						player.seekTo(position * SECOND);
						setPlay();
						seekBar.setSecondaryProgress(duration);
					}
				}
			}

		}
	};

	/**
	 * Resets the player and prepares it synchronously from the file path. Outside IDLE, position
	 * is restored from the audio table for track, and the later start seeks to it. Errors are only
	 * printed.
	 */
	private void playExists(File existFile) {
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			player.setDataSource(existFile.getPath());
			player.prepare();
			if (curState != State.IDLE) {
				position = StorageHelper.getInstance().getAudioTable().getLastPosition(track);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bare track name; it is the key for saved positions in the audio table and the name sent to
	 * the download service.
	 */
	private String track = "";
	private boolean enabled = true;
	private Handler handler = new Handler();

	/**
	 * Candidate files chosen by play() and read again by setPlay() when a download reports
	 * progress.
	 */
	File langTrackFile = null;
	File arTrackFile = null;
	File bareTrackFile = null;

	/**
	 * Acts only while playing, saving the current position so a later load of this track resumes
	 * there.
	 */
	public void pause() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
				StorageHelper.getInstance().getAudioTable().insertTrack(track, duration, position);
				setState(State.PAUSED);
			}

		}
	}

	/**
	 * REPEAT_CURRENT reloads the same chapter; otherwise the list wraps from the last entry to the
	 * first, so with 5 chapters, index 4 becomes -1 and then 0. A chapter missing from the list
	 * (index -1) also leads to the first.
	 */
	public void next() {
		stop(false);
		setState(State.STOPPED);
		if (repeat == Repeat.REPEAT_CURRENT) {
			newChapter = CoranApp.getInstance().getCurrentChapter();
		} else {
			if (CoranFragmentActivity.getAdapter() == null) {
				return;
			}
			List<ChapterObject> list = CoranFragmentActivity.getAdapter().getList();
			if (list.isEmpty()) {
				return;
			}
			int index = list.indexOf(CoranApp.getInstance().getCurrentChapter());
			if (index == list.size() - 1) {
				index = -1;
			}
			newChapter = list.get(index + 1);
		}
		CoranApp.getInstance().setCurrentChapter(newChapter);
		// Any download of the previous track is cancelled before the new chapter is played.
		stopDownload();
		play();
	}

	/**
	 * Wraps backward: with 5 chapters, index 0 becomes 5 and gives entry 4, while a chapter
	 * missing from the list gives entry 0.
	 */
	public void previous() {
		stop(false);
		setState(State.STOPPED);
		if (repeat == Repeat.REPEAT_CURRENT) {
			newChapter = CoranApp.getInstance().getCurrentChapter();
		} else {
			if (CoranFragmentActivity.getAdapter() == null) {
				return;
			}
			List<ChapterObject> list = CoranFragmentActivity.getAdapter().getList();
			if (list.isEmpty()) {
				return;
			}
			int index = list.indexOf(CoranApp.getInstance().getCurrentChapter());
			if (index == 0) {
				index = list.size();
			}
			if (index == -1) {
				index = 1;
			}
			newChapter = list.get(index - 1);
		}
		CoranApp.getInstance().setCurrentChapter(newChapter);
		stopDownload();
		play();
	}

	/**
	 * The stop request travels as an extra on a startService intent rather than through a separate
	 * call.
	 */
	public void stopDownload() {
		Intent intent = new Intent(getContext(), DownloadFileService.class);
		intent.putExtra("stop", true);
		getContext().startService(intent);
	}

	/**
	 * With false, the track's saved position is reset to 0 if it was playing. With true, the
	 * player is released and nulled and the state becomes IDLE; play() does nothing while player
	 * is null, though playExists, setPlay and receiver recreate it.
	 */
	public void stop(boolean needRelease) {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				if (!needRelease) {
					StorageHelper.getInstance().getAudioTable().insertTrack(track, duration, 0);
				}
			}

			setState(State.STOPPED);

			if (needRelease) {
				player.release();
				player = null;
				setState(State.IDLE);
			}
		}
	}

	/**
	 * If unregistering throws, for example because the receiver was never registered, the dialog
	 * is not dismissed; the player is not released here.
	 */
	public void destroy() {
		try {
			getContext().unregisterReceiver(receiver);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Listeners are notified before the views change. PAUSED cancels the timer but keeps the
	 * position, while IDLE and STOPPED also zero position and duration in the fields and labels.
	 */
	private void setState(State playerState) {
		curState = playerState;
		notifyStateChanged(curState);
		switch (curState) {
		case PLAYING:
			pause.setVisibility(VISIBLE);
			seekBar.setEnabled(true);
			break;
		case PAUSED:
			seekBar.setEnabled(true);
			if (mTimer != null) {
				mTimer.cancel();
			}
			pause.setVisibility(INVISIBLE);
			break;

		case IDLE:
		case STOPPED:
			seekBar.setEnabled(false);
			pause.setVisibility(INVISIBLE);
			position = 0;
			this.duration = 0;
			seekBar.setProgress(position);
			startTextView.setText(convertTime(position));
			endTextView.setText(convertTime(duration));
			if (mTimer != null) {
				mTimer.cancel();
			}
			break;
		}

	}

	/**
	 * Updates only the field and the views; the player is not moved.
	 */
	public void setPosition(int position) {
		this.position = position;
		seekBar.setProgress(position);
		startTextView.setText(convertTime(position));
	}

	public void setDuration(int duration) {
		this.duration = duration;
		seekBar.setMax(duration);
		endTextView.setText(convertTime(duration));
	}

	public int getPosition() {
		return position;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Called by the timer at the end of a track. It opens the database only if it was closed and
	 * closes it again afterwards. REPEAT_CURRENT replays, because play() reloads the current
	 * chapter from STOPPED, and REPEAT_ALL advances.
	 */
	private void updateState() {
		boolean needClose = false;
		if (!StorageHelper.getInstance().isOpen()) {
			needClose = true;
			StorageHelper.getInstance().openDatabase();
		}
		if (track != null) {
			StorageHelper.getInstance().getAudioTable().insertTrack(track, duration, 0);
		}
		setState(State.STOPPED);

		switch (repeat) {
		case REPEAT_CURRENT: {
			play();
			break;
		}
		case REPEAT_ALL: {
			next();
			break;
		}
		default:
			break;
		}
		if (needClose) {
			try {
				StorageHelper.getInstance().closeDatabase();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats seconds as minutes:seconds, so 125 gives "2:05" and 600 gives "10:00"; hours are not
	 * split out, so 3725 gives "62:05".
	 */
	private String convertTime(long totalSecs) {
		if (totalSecs == 0) {
			return "0:00";
		}
		long secs = totalSecs % MINUTE;
		String zero = "";
		if (secs <= 9) {
			zero = "0";
		}
		return totalSecs / MINUTE + ":" + zero + secs;
	}

	/**
	 * Replaces any running timer with one that first fires after one second and then every second.
	 * It reads the player off the UI thread and posts the view updates to handler, which belongs
	 * to the thread that built this view.
	 */
	private void startListen() {
		if (player != null) {
			if (mTimer != null) {
				mTimer.cancel();
			}

			mTimer = new Timer("audio position updater");

			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					PlayerControl.this.duration = player.getDuration() / SECOND;
					PlayerControl.this.position = player.getCurrentPosition() / SECOND;

					handler.post(new Runnable() {
						@Override
						public void run() {
							seekBar.setMax(duration);
							endTextView.setText(convertTime(duration));
							seekBar.setProgress(position);
							startTextView.setText(convertTime(position));
							// The end is reached when the whole-second position equals or exceeds
							// the duration, for example 300 of 300. The PLAYING check makes it
							// fire once, since updateState switches to STOPPED.
							if (position > duration - 1 && curState == State.PLAYING) {
								updateState();
							}

							if (isLoaded) {
								seekBar.setSecondaryProgress(duration);
							}
						}
					});
				}
			}, SECOND, SECOND);
		}
	}

	public enum State {
		PLAYING, PAUSED, STOPPED, IDLE
	}

	/**
	 * Mirrors the repeat switcher's three states; checkRepeat reads them and refreshView writes
	 * them back.
	 */
	private enum Repeat {
		NO_REPEAT, REPEAT_ALL, REPEAT_CURRENT
	}

}
