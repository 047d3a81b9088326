/*
 * Coordinates the SlowPlay activity's playback views, its stored settings and native media
 * routines through one reference-counted instance shared by every getInstance caller. Playback
 * calls go to video_ and update the action panel's play image. A speed change runs the native
 * convert on the temporary copy and restarts the video, and prepared() then sets up audio, the
 * play range and the start position. videoUri copies the source to the temporary path on a worker
 * thread, then posts setDataSource to handler_. Each edit action switches the ViewFlipper to a
 * page and runs a worker that passes a command string to runMp4box. The worker requests a media
 * scan and calls flick to dismiss the spinner and return to the playback page.
 */
package net.pritavo.slowplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

import net.pritavo.libs.ErrorReport;
import net.pritavo.libs.FrenchToast;
import net.pritavo.libs.Res;

public class Mediator {

	// singleton management
	static private int reference_ = 0; // reference counter
	/**
	 * Created by the first getInstance call; later calls return it even when passed a different
	 * SlowPlay, until releaseInstance brings reference_ to zero.
	 */
	static private Mediator instance_ = null; // singleton instance
	static private final String Tag = "<< Mediator >>";
	
	// objects
	static private SlowPlay slowplay_ = null;
	/**
	 * These statics are set along with the instance; releaseInstance nulls pref_, db_ and
	 * slowplay_ but leaves res_ in place.
	 */
	static private Pref pref_ = null;
	static private DB db_ = null;
	static private Res res_ = null;

	private VideoPlayer video_ = null;
	private OpePanel panel_ = null;
	private Flicker flicker_ = null;
	private SeekerPanel seeker_ = null;
	private SpeedPanel speed_ = null;
	private ActionPanel action_ = null;
	private ViewFlipper vf_ = null;
	private ProgressDialog pd_ = null;
	private AudioManager am_ = null;
	
	// status
	private boolean muted_ = false;
	/**
	 * Speed in effect before the last change, passed to convert as the speed to convert from.
	 */
	private int oldSpeed_ = 100;
	/**
	 * Bound to the looper of the thread that constructs the Mediator; worker threads post all
	 * dialog, toast and flipper work through it.
	 */
	private Handler handler_ = new Handler();
	/**
	 * Set when a reload should begin playing; prepared() consumes it and clears it.
	 */
	private boolean autostart_ = false;
	/**
	 * Result of the last native convert; step multiplies it by its delta, and it stays 0 until
	 * convert has run.
	 */
	private float frame_ = 0;
	/**
	 * True only when beginTrack itself started playback, so endTrack pauses only what beginTrack
	 * started.
	 */
	private boolean playStatInTracking_ = false;
	/**
	 * ViewFlipper child indexes; FLIPPER_FLICK is the playback page, and any other displayed index
	 * counts as editing mode.
	 */
	private final static int FLIPPER_FLICK = 0;
	private final static int FLIPPER_SHUTTER = 1;
	private final static int FLIPPER_EDITMENU = 2;
	private final static int FLIPPER_SNAPSHOT = 3;
	private final static int FLIPPER_CLIPPING = 4;
	private final static int FLIPPER_CUTOUT = 5;
	private final static int FLIPPER_EXTRACT = 6;
	private final static int FLIPPER_COMPOSE = 7;
	private final static int FLIPPER_INFO = 8;
	/**
	 * User's mute toggle; while it is on, prepared() leaves the stream's mute state alone.
	 */
	private boolean muteAll_ = false;

	private native boolean audioSource(String file, int sdk, int speed, boolean pitch, int buf, boolean all);
	private native float convert(String tempfile, int speed, int next);
	private native void debuglog(boolean mode);
	private native void runMp4box(String args);

	/**
	 * The views must already be present in the activity's layout, because findViewById returns
	 * null for missing ids and video_.initialize() would then fail.
	 */
	private Mediator(SlowPlay obj) {
		slowplay_ = obj;
		// Only this first native call is guarded, so an UnsatisfiedLinkError here is ignored
		// instead of aborting construction.
		try { debuglog(false); } catch (UnsatisfiedLinkError e) { }
		res_ = new Res(obj);
		video_ = (VideoPlayer) slowplay_.findViewById(R.id.video);
		panel_ = (OpePanel) slowplay_.findViewById(R.id.opepanel);
		flicker_ = (Flicker) slowplay_.findViewById(R.id.flicker);
		action_ = (ActionPanel) slowplay_.findViewById(R.id.actionpanel);
		seeker_ = (SeekerPanel) slowplay_.findViewById(R.id.seekerpanel);
		speed_ = (SpeedPanel) slowplay_.findViewById(R.id.speedpanel);
		vf_ = (ViewFlipper) slowplay_.findViewById(R.id.flipper);
		video_.initialize();
		am_ = (AudioManager) slowplay_.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Every call, including the one that creates the instance, adds one reference that a later
	 * releaseInstance must balance.
	 */
	static public Mediator getInstance(SlowPlay obj) {
		if (instance_ == null) {
			instance_ = new Mediator(obj);
			pref_ = Pref.getInstance(obj);
			db_ = DB.getInstance(obj);
		}
		reference_++;
		return instance_;
	}
	
	/**
	 * Shared DB and Pref instances are released only when the last reference goes, for example
	 * after two getInstance calls the second release does it.
	 */
	public void releaseInstance() {
		if (--reference_ <= 0 && instance_ != null) {
			DB.releaseInstance();
			Pref.releaseInstance();
			db_ = null;
			pref_ = null;
			slowplay_ = null;
			instance_ = null;
		}
	}

	/**
	 * Re-lays out the video and rebuilds the seeker from the stored range so it matches the new
	 * screen size.
	 */
	public void orientationChange() {
		video_.adjustSize();
		seeker_.init(db_.from(), db_.to(), db_.duration());
	}
	
	/**
	 * Toggles playback; playImage receives true after pausing and false after starting.
	 */
	public void play() {
		if (video_.isPlaying()) {
			video_.pause();
			playImage(true);
		} else {
			video_.start();
			playImage(false);
		}
	}

	public void pause() {
		if (video_.isPlaying()) {
			video_.pause();
			playImage(true);
		}
	}

	public void stop() {
		pause();
		video_.seekTo(seeker_.from());
		seeker_.setProgress(seeker_.from());
		// before API 14: briefly play, then pause again after the seek
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// pause() ran just above, so this play() always takes the start branch.
			play();
			handler_.postDelayed(new Runnable() {		
				public void run() {
					pause();
				}
			}, 100);
		}
	}
	
	public void dial() {
		panel_.dial();
	}

	public void step(int delta) {
		video_.step(frame_ * delta);
	}

	/**
	 * Divides by 1000, so 500 gives a factor of 0.5f and 1000 gives 1.0f.
	 */
	public void videoSize(int percent) {
		video_.adjustSize(percent / 1000.0f);
	}

	public void speed(int change) {
		changeSpeed(change);
	}

	public void speedButton() {
		panel_.speedToggle();
	}

	/**
	 * speed_ returns the new speed value, which changeSpeed compares with the stored one.
	 */
	public void speedUp() {
		panel_.speed();
		changeSpeed(speed_.speedUp());
	}

	public void speedDown() {
		panel_.speed();
		changeSpeed(speed_.speedDown());
	}

	public void source() {
		pause();
		slowplay_.dataSourceDialog();
	}

	public void seek(int progress) {
		video_.frame(progress);
	}

	public void activePanel() {
		panel_.active();
	}

	public void deactivePanel() {
		panel_.deactive();
	}

	/**
	 * Leaving an edit page first ensures the panel toggle acts on the playback page.
	 */
	public void togglePanel() {
		if (isEditingMode())
			flick();
		panel_.toggle();
	}
	
	public void repeat() {
		db_.repeat(!db_.repeat());
		seeker_.repeatImage(db_.repeat());
	}

	/**
	 * framerate is in thousandths of normal speed, since 1000 is treated as normal; the buffer
	 * size gets it as a factor, for example 500 gives 0.5.
	 */
	public void prepared(int framerate) {
		boolean result = audioSource(pref_.orgfilepath(), Build.VERSION.SDK_INT, framerate, pref_.pitch(), pref_.buffersize(framerate / 1000.f), pref_.muteOnNotNormal());
		video_.adjustSize();
		speed_.setup(db_.speed());
		if (!muteAll_) {
			// before API 14 the stream is muted through AudioManager
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Muted when the native audio source failed, or when speed is not normal and the
				// preference asks for muting off normal speed.
				boolean mute = !result || (framerate != 1000 && pref_.muteOnNotNormal());
				// AudioManager is touched only when the wanted state differs from muted_.
				if ((mute && !muted_) || (!mute && muted_)) {
					muted_ = mute;
					am_.setStreamMute(AudioManager.STREAM_MUSIC, muted_);
				}
			}
		}
		// No stored range means the whole video, from 0 to its duration.
		if (db_.from() <= 0 && db_.to() <= 0) {
			db_.from(0);
			db_.to(video_.getDuration());
		}
		if (db_.duration() == 0)
			db_.duration(video_.getDuration());
		seeker_.init(db_.from(), db_.to(), db_.duration());
		if (video_.restartPos() > 0) {
			// The saved position is rescaled to the new speed, for example restartPos 4000 at
			// framerate 500 seeks to 8000.
			video_.seekTo((int)(video_.restartPos() / (framerate / 1000.0f)));
			video_.restartPos(0);
		} else {
			video_.seekTo(db_.from());
		}
		
		if (autostart_) {
			play();
			autostart_ = false;
		}
		// Re-enables the flicker that operationStop disabled when loading began.
		operationStart();
	}

	/**
	 * Reaching the end of the selected range while playing ends the pass, even before the file
	 * ends.
	 */
	public void position(int progress) {
		seeker_.setProgress(progress);
		if (video_.isPlaying() && seeker_.to() <= progress)
			complete();
	}

	/**
	 * Rewinds to the range start and starts again when repeat is on, which gives looping.
	 */
	public void complete() {
		video_.pause();
		playImage(true);
		video_.seekTo(seeker_.from());
		seeker_.setProgress(seeker_.from());
		if (db_.repeat())
			play();
	}

	public void beginTrack() {
		if (!video_.isPlaying()) {
			video_.start();
			playStatInTracking_ = true;
		}
	}

	public void endTrack() {
		if (playStatInTracking_) {
			video_.pause();
			playStatInTracking_ = false;
		}
	}

	/**
	 * Selecting the current speed does nothing. Otherwise the temporary file is converted from the
	 * old speed to the new one, and the playing state is kept in autostart_ so prepared() resumes
	 * after the restart.
	 */
	private void changeSpeed(int change) {
		oldSpeed_ = db_.speed();
		if (oldSpeed_ != change) {
			db_.speed(change);
			frame_ = convert(pref_.tmpfilepath(), oldSpeed_, db_.speed());
			autostart_ = video_.isPlaying();
			video_.restart(db_.speed());
		}
	}

	public boolean isSpeedMode() {
		return speed_.active();
	}
	
	public void speedBarOn() {
		speed_.active(true);
	}

	public void speedBarOff() {
		speed_.active(false);
	}
	
	public void operationStart() {
		flicker_.effective(true);
	}
	
	/**
	 * Disables the flicker during loading; deactivating then reactivating the panel resets it.
	 */
	public void operationStop() {
		flicker_.effective(false);
		panel_.deactive();
		panel_.active();
	}

	private void playImage(boolean mode) {
		action_.playImage(mode);
	}

	public void rate(int speed) {
		video_.rate(speed);
	}

	/**
	 * Non-content URIs use their path directly; content URIs are resolved through the DATA column.
	 * On any rejection or failed lookup the path stays empty and pref_.init still receives it.
	 */
	public void uri2pref(Uri data) {
		String path = "";
		if (!data.getScheme().equals("content")) {
			path = data.getPath();
		} else {
			if (data.toString().indexOf("/picasa/") != -1) {
				new FrenchToast(slowplay_, R.string.CanNotPlay, FrenchToast.LENGTH_LONG);
			} else {
				Cursor c = slowplay_.getContentResolver().query(data, null, null, null, null);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index == -1) {
						new FrenchToast(slowplay_, R.string.CanNotPlay, FrenchToast.LENGTH_LONG);
					} else {
						path = c.getString(index);
					}
				} else {
					new FrenchToast(slowplay_, R.string.FileNotFound, FrenchToast.LENGTH_LONG);
				}
				if (c != null) c.close();
			}
		}
		pref_.init(path);
	}

	/**
	 * Posted from worker threads so the error dialog opens on the handler thread.
	 */
	private class ErrorOnVideoUri implements Runnable {
		private int message_;
		public ErrorOnVideoUri(int message) {
			message_ = message;
		}
		public void run() {
			slowplay_.messageDialog(R.string.Error, message_);
		}
	}
	
	/**
	 * Fills the secondary progress and clears the restart position, so prepared() seeks to the
	 * stored range start.
	 */
	private void setDataSource() {
		seeker_.repeatImage(db_.repeat());
		seeker_.incrementSecondary(1.0f);
		video_.restartPos(0);
		video_.setDataSource(pref_.tmpfilepath());
	}

	/**
	 * current is the speed the temporary file has now; convert brings it to the stored speed, and
	 * setDataSource is posted because this can run on the copy thread.
	 */
	private void mp4scan(int current) {
		frame_ = convert(pref_.tmpfilepath(), current, db_.speed());
		autostart_ = true;
		handler_.post(new Runnable() {
			public void run() {
				setDataSource();
			}
		});
	}
	
	/**
	 * Returns true when loading has begun, either by reusing a copy or with a copy still running,
	 * and false for a missing source or too little space.
	 */
	public boolean videoUri() {
		operationStop();
		video_.rate(db_.speed());

		File fsrc = new File(pref_.orgfilepath());
		File fdst = new File(pref_.tmpfilepath());
		boolean ret = false;
		

		// file not found
		if (!fsrc.exists()) {
			slowplay_.messageDialog(R.string.Error, R.string.FileNotFound);
		}
		// temporary copy of the same size exists
		else if (fdst.exists() && fsrc.length() == fdst.length()) {
			 // The existing copy is reused by passing the stored speed as both the current and
			 // target speed of convert.
			 mp4scan(db_.speed());
			 ret = true;
		}
		else {
			// cleanup old copy
			File tmppath = new File(pref_.tmppath());
			// Every file in the temporary folder is deleted before copying, so the free-space
			// check below counts that space.
			File[] files = tmppath.listFiles();
			for (File file: files)
				file.delete();
			// no disk space
			if (tmppath.getUsableSpace() < fsrc.length()) {
				slowplay_.messageDialog(R.string.Error, R.string.DiskSpace);
			}
			// enough disk space exists and then start copy
			else {
				// Copies in chunks of size/50 bytes (at least 1), adding 0.02 to the secondary
				// progress each pass; a 10,000,000-byte file moves 200,000 bytes per pass and
				// reaches 1.0 after 50 passes.
				final Thread t = new Thread() {
					public void run() {
						FileChannel src = null;
						FileChannel dst = null;
						try {
							src = new FileInputStream(pref_.orgfilepath()).getChannel();
							dst = new FileOutputStream(pref_.tmpfilepath()).getChannel();
							long size = src.size();
							seeker_.setSecondary(0);
							for (long p = 0; p < size; ) {
								p += src.transferTo(p, Math.max(size / 50, 1), dst);
								seeker_.incrementSecondary(0.02f);
							}
							src.close();
							dst.close();
							// A fresh copy is at normal speed, hence 100 as the current speed.
							mp4scan(100);
						} catch (FileNotFoundException e) {
							handler_.post(new ErrorOnVideoUri(R.string.FileNotFound));
						} catch (IOException e) {
							handler_.post(new ErrorOnVideoUri(R.string.IOError));
						} finally {
							try {
								if (src != null) src.close();
								if (dst != null) dst.close();
							} catch (IOException e) { }
						}
					}
				};
				t.start();
				ret = true; // copying continues in the background
			}
		}
		return ret;
	}
	
	private void toast2ui(final int msg) {
		handler_.post(new Runnable() {
			public void run() {
				new FrenchToast(slowplay_, msg, FrenchToast.LENGTH_LONG);
			}
		});
	}

	private void toast2ui(final String msg) {
		handler_.post(new Runnable() {
			public void run() {
				new FrenchToast(slowplay_, msg, FrenchToast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Shows the output path in a warning dialog titled Save, from any thread.
	 */
	private void message2ui(final String msg) {
		handler_.post(new Runnable() {
			public void run() {
				slowplay_.warningDialog(R.string.Save, msg);
			}
		});
	}

	/**
	 * The spinner cannot be cancelled by the user; flick or makeInfo dismisses it when the worker
	 * finishes.
	 */
	public void shutter() {
		pd_ = new ProgressDialog(slowplay_);
		pd_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd_.setMessage(Res.getString("Saving"));
		pd_.setCancelable(false);
		pd_.show();
	}

	private void mediascan() {
		// From API 19 only the system may send MEDIA_MOUNTED; apps ask the media scanner instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent i = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + pref_.expath()));
			slowplay_.sendBroadcast(i);
		} else {
			MediaScannerConnection.scanFile(slowplay_, new String[] { pref_.expath() }, null, null);
		}
	}
	
	/**
	 * True whenever the flipper shows any page other than playback.
	 */
	public boolean isEditingMode() {
		return vf_.getDisplayedChild() != FLIPPER_FLICK;		
	}
	
	/**
	 * Posted so worker threads can call it; it also dismisses a pending spinner before returning
	 * to playback.
	 */
	public void flick() {
		handler_.post(new Runnable() {
			public void run() {
				if (pd_ != null) {
					pd_.cancel();
					pd_ = null;
				}
				vf_.setDisplayedChild(FLIPPER_FLICK);
			}
		});
	}
	
	public boolean muteAll() {
		return muteAll_;
	}

	public void toggleMuteAll() {
		// Flips muteAll_ first, then updates the icon and the music stream with the new value.
		action_.muteImage(muteAll_ = !muteAll_);
		am_.setStreamMute(AudioManager.STREAM_MUSIC, muteAll_);
	}
	
	//
	//  helper for edit menu (fragment view flipper)
	//
	
	private String getBaseNameFromSpinner(int id) {
		// Strips only the last extension, for example "song.m4a" gives "song"; index > 0 leaves
		// names starting with a dot unchanged.
		String fname = (String)((Spinner)vf_.findViewById(id)).getSelectedItem();
		int index = fname.lastIndexOf(".");
		if (index > 0)
			fname = fname.substring(0, index);
		return fname;
	}

	private void setComposeFileName() {
		// Joins the two base names, for example "song.m4a" and "run.mp4" give "song+run".
		String fname = String.format("%s+%s", getBaseNameFromSpinner(R.id.audio_track), getBaseNameFromSpinner(R.id.video_track));
		((EditText)vf_.findViewById(R.id.compose_file)).setText(fname);
	}
	
	private void setFileList(int id, String path) {
		Spinner sp = (Spinner)vf_.findViewById(id);
		// The spinner lists the directory's entries, and each selection rewrites the compose file
		// name.
		ArrayAdapter<String> ad = new ArrayAdapter<String>(slowplay_, android.R.layout.simple_spinner_item, new File(path).list());
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(ad);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setComposeFileName();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	public void editmenu() {
		pause();
		vf_.setDisplayedChild(FLIPPER_EDITMENU);
	}

	public void snapshot() {
		pause();
		// Steps by zero so the current frame is shown before the snapshot page opens.
		video_.step(0);
		vf_.setDisplayedChild(FLIPPER_SNAPSHOT);
	}
	
	public void clipping() {
		pause();
		vf_.setDisplayedChild(FLIPPER_CLIPPING);
	}

	public void cutout() {
		pause();
		vf_.setDisplayedChild(FLIPPER_CUTOUT);
	}

	public void extract() {
		pause();
		// Extract and compose open their pages only when the license check passes.
		if (!pref_.license())
			slowplay_.noLicenseDialog();
		else
			vf_.setDisplayedChild(FLIPPER_EXTRACT);
	}

	public void compose() {
		pause();
		if (!pref_.license())
			slowplay_.noLicenseDialog();
		else {
			setFileList(R.id.audio_track, pref_.audiotrackpath());
			setFileList(R.id.video_track, pref_.videotrackpath());
			vf_.setDisplayedChild(FLIPPER_COMPOSE);
		}
	}

	/**
	 * The spinner goes up while makeInfo runs, and makeInfo dismisses it itself.
	 */
	public void info() {
		pause();
		vf_.setDisplayedChild(FLIPPER_INFO);
		shutter();
		(new makeInfo()).start();
	}

	/**
	 * Each start method shows the spinner, and its worker's closing flick dismisses it.
	 */
	public void startSnapshot() {
		shutter();
		(new makeSnapshot()).start();
	}
	
	public void startClipping() {
		shutter();
		(new makeClipping()).start();
	}

	public void startCutout() {
		shutter();
		(new makeCutout()).start();
	}

	public void startExtract() {
		shutter();
		(new makeExtract()).start();
	}

	public void startCompose() {
		shutter();
		(new makeCompose()).start();
	}
	
	private String makeSafeName(String file) {
		// Paths go into one space-separated argument string for runMp4box, so spaces become
		// underscores.
		return file.replaceAll(" ", "_");
	}
	
	private String makeSafeCopy(String file) {
		return makeSafeCopy(file, pref_.tmppath() + "safecopy");
	}

	/**
	 * Returns dest after copying when the path contains a space, otherwise the original path,
	 * which removeSafeCopy then leaves alone.
	 */
	private String makeSafeCopy(String file, String dest) { // return new file path
		if (file.indexOf(' ') != -1) { // path contains spaces, so copy it to dest first
			FileChannel src = null;
			FileChannel dst = null;
			try {
				src = new FileInputStream(file).getChannel();
				dst = new FileOutputStream(dest).getChannel();
				src.transferTo(0, src.size(), dst);
			} catch (FileNotFoundException e) {
				handler_.post(new ErrorOnVideoUri(R.string.FileNotFound));
			} catch (IOException e) {
				handler_.post(new ErrorOnVideoUri(R.string.IOError));
			} finally {
				try {
					if (src != null) src.close();
					if (dst != null) dst.close();
				} catch (IOException e) { }
			}
		} else {
			dest = file;
		}
		return dest;
	}
	
	/**
	 * Deletes only when the path differs from the original file, so an unchanged original path is
	 * never removed.
	 */
	private void removeSafeCopy(String file) {
		if (!file.equals(pref_.orgfilepath())) {
			File f = new File(file);
			f.delete();
		}
	}
	
	/**
	 * from and to are computed by the callers from seeker positions, for example 20000 at speed 50
	 * gives 20000*50/100000 = 10.0.
	 */
	private String clip(float from, float to) {
		String fname = makeSafeCopy(pref_.orgfilepath());
		String clip = makeSafeName(pref_.clippingpath() + pref_.file());
		String command = String.format(Locale.US, "-tmp %s -cat %s -splitz %f:%f -new %s", pref_.tmppath(), fname, from, to, clip);
		ErrorReport.d(Tag, "clip: " + command);
		runMp4box(command);
		removeSafeCopy(fname);
		
		// the newest file in the clipping folder is the result
		File clipfp = new File(clip);
		File parent = new File(clipfp.getParent());
		// The file at the exact requested name is deleted before the scan, and the scan picks the
		// newest remaining entry.
		clipfp.delete();
		File[] files = parent.listFiles();
		long mod = 0;
		String name = null;
		for (File file: files) {
			if (mod < file.lastModified()) {
				mod = file.lastModified();
				name = file.getName();
			}
		}
		return pref_.clippingpath() + name;
	}
	
	private String getSelectedFile(int id) {
		return (String) ((Spinner) vf_.findViewById(id)).getSelectedItem();
	}

	/**
	 * Runs the info command, then reads its text output from a fixed file in 1024-byte chunks,
	 * decoded with the platform default charset.
	 */
	private String getInfo() {
		String fname = makeSafeCopy(pref_.orgfilepath());
		String command = String.format("-info %s", fname);
		ErrorReport.d(Tag, "info: " + command);
		runMp4box(command);
		
		String result = "";
		FileChannel ch = null;
		try {
			ch = new FileInputStream("/mnt/sdcard/stderrout.txt").getChannel();
			ByteBuffer buff = ByteBuffer.allocateDirect(1024);
			byte[] b = new byte[1024];
			buff.clear();
			while (ch.read(buff) > 0){
				int n = buff.flip().remaining();
				buff.get(b, 0, n);
				result += new String(b, 0, n);
				buff.clear();
			}
		} catch (IOException e) {
			result = "error: " + e.getLocalizedMessage();
		} finally {
			try {
				if (ch != null)
					ch.close();
			} catch (IOException e) {
				result = "error: " + "channel close";
			}
		}
		removeSafeCopy(fname);
		return result;
	}
	
	/**
	 * Fills the info page and dismisses the spinner on the handler thread.
	 */
	private class makeInfo extends Thread {
		public void run() {
			final TextView tv = (TextView) vf_.findViewById(R.id.inforesult);
			final String info = getInfo();
			handler_.post(new Runnable() {		
				public void run() {
					tv.setText(info);
					if (pd_ != null) { pd_.cancel(); pd_ = null; }
				}
			});
		}
	}
	
	/**
	 * Combines the selected audio and video tracks into the compose folder under the typed name
	 * plus ".mp4". If requested, it loads the result as a file URI and signals a reload.
	 */
	private class makeCompose extends Thread {
		public void run() {
			String audio = pref_.audiotrackpath() + getSelectedFile(R.id.audio_track);
			String video = pref_.videotrackpath() + getSelectedFile(R.id.video_track);
			String fname = pref_.composepath() + ((EditText)vf_.findViewById(R.id.compose_file)).getText() + ".mp4";
			String command = String.format("-v -tmp %s -add %s -add %s %s", pref_.tmppath(), audio, video, fname);
			ErrorReport.d(Tag, "compose: " + command);
			runMp4box(command);
			mediascan();
			message2ui(fname);
			flick();
			
			CheckBox cb = (CheckBox)vf_.findViewById(R.id.open_composed);
			if (cb.isChecked()) {
				uri2pref((new Uri.Builder()).scheme("file").authority("").path(fname).build());
				SlowPlay.Signal(SlowPlay.Request.LOAD);
			}
		}
	}
	
	/**
	 * The checked button's tag picks the track: "audio" writes to the audio track folder, any
	 * other tag to the video track folder; "#" attaches the tag to the input path.
	 */
	private class makeExtract extends Thread {
		public void run() {
			String fname = makeSafeCopy(pref_.orgfilepath(), makeSafeName(pref_.extractpath() + pref_.file()));
			RadioGroup rg = (RadioGroup)slowplay_.findViewById(R.id.tracktype);
			RadioButton rb = (RadioButton)slowplay_.findViewById(rg.getCheckedRadioButtonId());
			String trk = rb.getTag().toString();
			String out = makeSafeName((trk.equals("audio") ? pref_.audiotrackpath() : pref_.videotrackpath()) + pref_.file());
			String com = String.format("-v -tmp %s -add %s#%s -new %s", pref_.tmppath(), fname, trk, out);
			ErrorReport.d(Tag, "    command: " + com);
			runMp4box(com);
			removeSafeCopy(fname);
			mediascan();
			message2ui(out);
			flick();
		}
	}
	
	/**
	 * Keeps the parts before from and after to: it clips [0, from] and [to, end], joins them into
	 * the cutout folder, then deletes both temporary clips.
	 */
	private class makeCutout extends Thread {
		public void run() {
			float from = (float) seeker_.from() * db_.speed() / 100000.0f;
			float to = (float) seeker_.to() * db_.speed() / 100000.0f;
			float end = (float) video_.getDuration() * db_.speed() / 100000.0f;
			String front = clip(0, from);
			String back = clip(to, end);
			String cut = makeSafeName(pref_.cutoutpath() + pref_.file());
			String command = String.format("-tmp %s -add %s -cat %s -new %s", pref_.tmppath(), front, back, cut);
			ErrorReport.d(Tag, "cutout: " + command);
			runMp4box(command);
			(new File(front)).delete();
			(new File(back)).delete();
			mediascan();
			message2ui(cut);
			flick();
		}
	}
	
	/**
	 * Speeds are scaled as in makeCutout, then the selected range is written as one clip.
	 */
	private class makeClipping extends Thread {
		public void run() {
			float from = (float) seeker_.from() * db_.speed() / 100000.0f;
			float to = (float) seeker_.to() * db_.speed() / 100000.0f;
			String fname = clip(from, to);
			mediascan();
			message2ui(fname);
			flick();			
		}
	}

	/**
	 * The checked button's text names the Bitmap.CompressFormat, for example "PNG" gives PNG and a
	 * ".png" file named after the current frame position. A failed frame removes the partial file,
	 * and flick runs on every path.
	 */
	private class makeSnapshot extends Thread {
		public void run() {
			Bitmap b;
			FileOutputStream fos = null;

			RadioGroup rg = (RadioGroup)slowplay_.findViewById(R.id.format);
			RadioButton rb = (RadioButton)slowplay_.findViewById(rg.getCheckedRadioButtonId());
			String format = rb.getText().toString();
			Bitmap.CompressFormat cf = Bitmap.CompressFormat.valueOf(format);
			String fname = pref_.file() + "_" + video_.getCurrentFramePos() + "." + format.toLowerCase();
			try {
				fos = new FileOutputStream(new File(pref_.snapshotpath(), fname));
				b = video_.getFrame();
				if (b == null || !b.compress(cf, 100, fos)) {
					toast2ui(R.string.NoFrame);
					new File(pref_.snapshotpath(), fname).delete();
				} else {
					mediascan();
					message2ui(pref_.snapshotpath() + "/" + fname);
				}
			} catch (IOException e) {
				toast2ui(R.string.IOError);
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					toast2ui(R.string.IOError);
				}
			}
			flick();
		}
	}
}
