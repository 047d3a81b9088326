/*
 * Runs a slow-motion video player screen: it picks a video source, reads per-file data from DB and
 * hands playback to the shared Mediator. Other code posts Request values through the static Signal
 * methods; RequestHandler turns each into a Message on this activity's thread and runs the
 * matching EventProc from RequestMap. On resume, a license step must finish first, through
 * LicenseChecker and onActivityResult. Only then are ads or pitch control chosen, the native audio
 * engine created and its rate range stored in Pref. After that come the announcement, guidance or
 * video loading. The native libraries are loaded once per process, and a failure there ends in a
 * fatal dialog.
 */
package net.pritavo.slowplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pritavo.libs.ErrorReport;
import net.pritavo.libs.FrenchToast;
import net.pritavo.libs.Language;
import net.pritavo.libs.Mantra;
import net.pritavo.libs.MetaData;
import net.pritavo.libs.Res;

import shoozhoo.libandrotranslation.TranslationListActivity;

/**
 * Pref, DB, Mediator and MetaData live in static fields, so the lambdas in RequestMap and the
 * Signal methods reach the same objects the lifecycle methods set up and release.
 */
public class SlowPlay extends Activity {

	/*-----------------------------------------------------------------------*/
	/* For debug															 */
	/*-----------------------------------------------------------------------*/
	private static final String Tag = "<< SlowPlay >>";


	/*-----------------------------------------------------------------------*/
	/* SlowPlay members														 */
	/*-----------------------------------------------------------------------*/
	private static Pref pref_       = null;
	private static DB   db_         = null;
	private static Mediator medi_   = null;
	private static MetaData meta_   = null;

	/**
	 * These intents are compared by identity in the two start methods to choose an error toast, so
	 * each must stay a single long-lived object.
	 */
	private Intent cintent_ = null;
	private Intent gintent_ = null;
	private Intent tintent_ = null;
	private Intent hintent_ = null;
	private Intent pintent_ = null;
	private Intent mintent_ = null;
	private Intent fintent_ = null;

	// SlowPlay language
	private final Language lang_ = new Language(new String[] {
		"en",				// English
		"ja",				// Japanese
	});

	// Resources.
	private Res res_ = null;

	// Intent REQUEST code.
	private final static int Camcorder = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The name Gallery is
	 * both this constant and the android.widget.Gallery type in dataSourceDialog; Java tells them
	 * apart by whether it stands as an expression or a type.
	 */
	private final static int Gallery   = 2;
	private final static int License   = 3;
	private final static int Guidance  = 4;

	// Market URL.
	private final static String Market = "market://details?id=net.pritavo.slowplaylvl";

	// License checker.
	private LicenseChecker license_ = null;

	// Guidance complete flag.
	private boolean guideComplete_ = false;

	// Capability check complete flag.
	private boolean capabilityComplete_ = false;

	// Key long press flag.
	private boolean longpress_ = false;


	/*-----------------------------------------------------------------------*/
	/* Video request															 */
	/*-----------------------------------------------------------------------*/
	public static enum Request {
		/**
		 * Each constant's ordinal is the Message.what code. Every constant needs an entry in
		 * RequestMap, because handleMessage calls run on the lookup result directly.
		 */
		LOAD,
		PLAY,
		PAUSE,
		STOP,
		STEP,
		REPEAT,
		SPEED,
		SPBUTTON,
		SP_UP,
		SP_DOWN,
		SOURCE,
		COMPLETE,
		PREPARED,
		POSITION,
		VERROR,
		EDIT,
		DIAL,
		SIZE,
		SEEK,
		BTRACK,
		ETRACK,
		SUBTITLE,
		MUTE,
	}


	/**
	 * An anonymous HashMap subclass filled in its instance initializer, keyed by Request ordinal.
	 * Since both Signal and the map use ordinal(), reordering the enum keeps them in step.
	 */
	private Map<Integer, EventProc> RequestMap = new HashMap<Integer, EventProc>() {

		/*-------------------------------------------------------------------*/
		/* Member and inner classes														 */
		/*-------------------------------------------------------------------*/
		static final long serialVersionUID = 1L;


		{
			put(Request.LOAD.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { loadVideo(); }
			}
			);

			put(Request.PLAY.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.play(); }
			}
			);

			put(Request.PAUSE.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.pause(); }
			}
			);

			put(Request.STOP.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.stop(); }
			}
			);

			put(Request.STEP.ordinal(), new EventProc() {
				// arg1 is the first int passed to Signal. Requests sent without arguments arrive
				// with arg1 and arg2 as 0.
				@Override public void run(int arg1, int arg2) { medi_.step(arg1); }
			}
			);

			put(Request.REPEAT.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.repeat(); }
			}
			);

			put(Request.SPEED.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.speed(arg1); }
			}
			);

			put(Request.SPBUTTON.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.speedButton(); }
			}
			);

			put(Request.SP_UP.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.speedUp(); }
			}
			);

			put(Request.SP_DOWN.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.speedDown(); }
			}
			);

			put(Request.SOURCE.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.source(); }
			}
			);

			put(Request.COMPLETE.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.complete(); }
			}
			);

			put(Request.PREPARED.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.prepared(arg1); }
			}
			);

			put(Request.POSITION.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.position(arg1); }
			}
			);

			put(Request.VERROR.ordinal(), new EventProc() {
				// Error messages carry the MediaPlayer what and extra codes in arg1 and arg2.
				@Override public void run(int arg1, int arg2) { videoError(arg1, arg2); }
			}
			);

			put(Request.EDIT.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.editmenu(); }
			}
			);

			put(Request.DIAL.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.dial(); }
			}
			);

			put(Request.SIZE.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.videoSize(arg1); }
			}
			);

			put(Request.SEEK.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.seek(arg1); }
			}
			);

			put(Request.BTRACK.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.beginTrack(); }
			}
			);

			put(Request.ETRACK.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.endTrack(); }
			}
			);

			put(Request.SUBTITLE.ordinal(), new EventProc() {
				// Keeps SUBTITLE mapped so its lookup is not null, though the request does nothing
				// here.
				@Override public void run(int arg1, int arg2) { }
			}
			);

			put(Request.MUTE.ordinal(), new EventProc() {
				@Override public void run(int arg1, int arg2) { medi_.toggleMuteAll(); }
			}
			);
		}

	};

	/**
	 * Holds the message of a failed native library load. It is non-null for the whole process once
	 * set, and onResume and onPause check it before any native call.
	 */
	private static String unsatisfiedlinkerror_ = null;
	/**
	 * Stays null until onCreate, so Signal calls made earlier are silently dropped.
	 */
	private static Handler Chain = null;


	static {
		// Libraries load in this order, and the first failure skips all the rest.
		try {
			System.loadLibrary("GLESv1_CM");
			System.loadLibrary("dl");
			System.loadLibrary("log");
			System.loadLibrary("convert");
			System.loadLibrary("audio");
		}
		catch (UnsatisfiedLinkError ex) {
			// Keep the message; it is reported in a fatal dialog on resume.
			unsatisfiedlinkerror_ = ex.getMessage();
		}
	}


	/**
	 * Constructor.
	 */
	public SlowPlay() {

		// The constructor only builds intents that need no Context. Intents tied to this
		// activity's classes are made in onCreate.
		ErrorReport.setup(false);
		ErrorReport.d(Tag, "\n\n/*------------------------------------*/");
		ErrorReport.d(Tag, "  SlowPlay Start !!");
		ErrorReport.d(Tag, "  API level " + Build.VERSION.SDK_INT);
		ErrorReport.d(Tag, "/*------------------------------------*/\n\n");

		cintent_ = new Intent(
			MediaStore.ACTION_VIDEO_CAPTURE
		);

		mintent_ = new Intent(
			Intent.ACTION_VIEW,
			Uri.parse(Market)
		);

		gintent_ = new Intent(Intent.ACTION_GET_CONTENT);
		gintent_.setType("video/*");
	}


	/**
	 * Posts a request to the handler of this activity.
	 */
	public static void Signal(Request request) {
		// obtainMessage takes a pooled Message with what set to the ordinal. handleMessage runs
		// later on the thread that created Chain, not inside this call.
		if (Chain != null) {
			Chain.sendMessage(
				Chain.obtainMessage(request.ordinal())
			);
		}
	}


	/**
	 * Sends arg as arg1 and 0 as arg2.
	 */
	public static void Signal(Request request, int arg) {
		if (Chain != null) {
			Chain.sendMessage(
				Chain.obtainMessage(request.ordinal(), arg, 0)
			);
		}
	}


	public static void Signal(Request request, int arg1, int arg2) {
		if (Chain != null) {
			Chain.sendMessage(
				Chain.obtainMessage(request.ordinal(), arg1, arg2)
			);
		}
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		// Creates the handler and the shared singletons; nothing here depends on the license
		// result, which onResume handles.
		super.onCreate(savedInstanceState);

		// Set global variables.
		db_    = DB.getInstance(this);
		setContentView(R.layout.main);
		Chain  = new RequestHandler();
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		// Keeps the display on during playback for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		meta_  = new MetaData(this);
		res_   = new Res(this);
		medi_  = Mediator.getInstance(this);
		makeTranslationIntent();
		makeHelpIntent();
		pintent_ = new Intent(this, PrefActivity.class);
		fintent_ = new Intent(this, Guidance.class);
		// The constructor probes for the license package. If it is absent, complete_ is already
		// true, so the first onResume proceeds without an extra activity.
		license_ = new LicenseChecker();

	}


	@Override public void onDestroy() {
		// Releases the singletons taken in onCreate. The static fields keep their references until
		// the next onCreate overwrites them.
		medi_.releaseInstance();
		DB.releaseInstance();
		super.onDestroy();
	}


	/**
	 * Advertise period.
	 */
	private void advertising() {

		// Deploy Ad.
		AdView adView = (AdView)findViewById(R.id.adView);
		// Shown only on the unlicensed path of onResume. LicenseChecker.check hides the same view
		// again when a license is confirmed.
		adView.setVisibility(View.VISIBLE);

		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}


	/**
	 * While the license is not complete, onResume only calls invoke. The license activity's result
	 * comes through onActivityResult, and the following onResume then takes the full path.
	 */
	@Override protected void onResume() {

		super.onResume();

		// Example: with no license package installed, complete() is true and result() is false.
		// Pitch is turned off, ads are shown and license false is stored.
		if (license_.complete()) {
			pref_ = Pref.getInstance(this);
			// Ads and pitch are decided only while the stored license flag is false. Once true has
			// been stored, later resumes skip this block.
			if (!pref_.license()) {
				// Advertising or not.
				if (license_.result() && (14 <= Build.VERSION.SDK_INT)) {
					pref_.pitch(true);
				}
				else {
					pref_.pitch(false);
					advertising();
				}
			}
			pref_.license(license_.result());
			// The native audio engine must exist before its rate range is queried on the next two
			// lines. Without the native libraries there is none, and the fatal dialog below says so.
			if (unsatisfiedlinkerror_ == null) {
				audioCreate();
				pref_.minrate(audioMinRate());
				pref_.maxrate(audioMaxRate());
			}
			// Restores the speed saved in DB for the current file before any video loads.
			medi_.rate(db_.speed());
			setRequestedOrientation(pref_.orientation());

			if (unsatisfiedlinkerror_ != null) {
				fatalDialog(unsatisfiedlinkerror_, R.string.Fatal);
				// Loading a video calls the native libraries too, so nothing follows the dialog.
				return;
			}
			else if (!capabilityComplete_) {
				// Shown at most once per activity instance. The dialog's OK also clears the stored
				// flag, so it does not come back later.
				if (pref_.soundCapability()) {
					capabilityComplete_ = true;
					soundCapabilityDialog();
				}
			}

			// Open first then guide book or load video.
			if (!announceDialog(R.string.AnnounceTitle, R.string.Announcement)) {
				if (pref_.guidance() && !guideComplete_) {
					guideComplete_ = true;
					start(Guidance, fintent_);
				}
				else {
					loadVideo();
				}
			}
		}
		else {
			license_.invoke();
		}

	}


	/**
	 * pref_ stays null until the first resume that completed the license step, so a pause before
	 * that saves and releases nothing.
	 */
	@Override protected void onPause() {
		if (pref_ != null) {
			medi_.pause();
			// DB is written before the audio engine is destroyed, and Pref is released last.
			// onResume takes Pref again with getInstance.
			db_.write();
			if (unsatisfiedlinkerror_ == null) audioDestroy();
			Pref.releaseInstance();
		}
		super.onPause();
	}


	/**
	 * An empty stored file name means there is no current video, so the source picker is shown
	 * instead.
	 */
	private void loadVideo() {
		if (pref_.file().equals("")) {
			dataSourceDialog();
		}
		else {
			try {
				// Per-file data is read by the original path before Mediator opens the video. If
				// opening fails, the stored file is cleared so the next resume shows the picker.
				db_.read(pref_.orgfilepath());
				if (!medi_.videoUri()) {
					pref_.init("");
				}
			}
			catch (IllegalArgumentException ex) {
				// Ignored.
			}
			catch (RuntimeException e) {
				// Ignored.
			}
		}
	}


	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The manifest must route configuration changes here for this to run; Mediator then relays
		// out its views itself.
		medi_.orientationChange();
	}


	/**
	 * Used for activities that return no result. Playback is paused and the current operation
	 * stopped before leaving.
	 */
	private void start(Intent intent) {

		try {
			medi_.pause();
			medi_.operationStop();
			startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException e) {
			int mess;
			// Any intent other than the translation or help one, in practice the preference
			// intent, gets the preference message.
			if (intent == tintent_) {
				mess = R.string.CanNotStartTranslation;
			}
			else if (intent == hintent_) {
				mess = R.string.CanNotStartHelp;
			}
			else {
				mess = R.string.CanNotStartPreference;
			}
			new FrenchToast(this, mess, Toast.LENGTH_LONG);
		}
	}


	/**
	 * Used for activities whose result comes back to onActivityResult under id. Any intent other
	 * than the camera one gets the gallery message.
	 */
	private void start(int id, Intent intent) {

		try {
			medi_.pause();
			startActivityForResult(intent, id);
		}
		catch (android.content.ActivityNotFoundException e) {
			int mess;
			if (intent == cintent_) {
				mess = R.string.CanNotStartCamera;
			}
			else {
				mess = R.string.CanNotStartGallery;
			}
			new FrenchToast(this, mess, Toast.LENGTH_LONG);
		}
	}


	/**
	 * onActivityResult runs before the following onResume. A picked URI stored through uri2pref is
	 * therefore loaded by that resume's loadVideo.
	 */
	@Override protected void onActivityResult (int request, int result, Intent data) {

		switch (request) {
		case Camcorder:
			// The recorded video is taken as a picked one is.
		case Gallery:
			// A cancelled pick or a missing result intent leaves the stored file as it was.
			if ((result == Activity.RESULT_OK) && (data != null)) {
				medi_.uri2pref(data.getData());
			}
			break;

		case License:
			// check marks the license step complete even when data is null, so the next onResume
			// takes the licensed or unlicensed path instead of asking again.
			license_.check(data);
			break;

		case Guidance:
			// The guidance result is stored as the guidance flag; RESULT_OK stores true.
			pref_.guidance(result == Activity.RESULT_OK);
			break;

		default:
			break;
		}
	}


	@Override public boolean onKeyDown(int key, KeyEvent event) {
		// Clearing the flag on every key down keeps a long press of an earlier key from affecting
		// this one.
		longpress_ = false;
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
			// Tracking is needed for onKeyLongPress to be called for Back.
			event.startTracking();
			return true;
		}
		return super.onKeyDown(key, event);
	}


	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Marks the press as long so onKeyUp does not also toggle the panel.
		longpress_ = true;
		exitDialog(R.string.ExitTitle, R.string.ExitMessage);
		return super.onKeyLongPress(keyCode, event);
	}


	@Override public boolean onKeyUp(int key, KeyEvent event) {
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
			// A short Back press toggles the control panel instead of leaving. After a long press
			// the key goes to the default handling.
			if (!longpress_) {
				medi_.togglePanel();
				return true;
			}
			break;
		}
		return super.onKeyUp(key, event);
	}


	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.option_menu, menu);
		return true;
	}


	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu first clears the on-screen speed bar.
		medi_.flick();
		medi_.speedBarOff();
		MenuItem mi = menu.findItem(R.id.menu_mute);
		// The icon follows the current mute state each time the menu opens.
		mi.setIcon(medi_.muteAll() ?
				R.drawable.ic_lock_silent_mode_off :
					R.drawable.ic_lock_silent_mode);
		return true;
	}


	@Override public boolean onOptionsItemSelected(MenuItem item) {
		medi_.deactivePanel();
        // Preferences are written before any choice, since several choices open another activity.
        pref_.write();
		switch (item.getItemId()) {
		case R.id.menu_edit:
			medi_.editmenu();
			break;

		case R.id.menu_preference:
			start(pintent_); 
			break;

		case R.id.menu_help:
			start(hintent_);
			break;

		case R.id.menu_translation:
			start(tintent_);
			break;

		case R.id.menu_mute:
			medi_.toggleMuteAll();
			break;

		default:
			break;
		}
		return true;
	}


	/**
	 * Table of MediaPlayer.OnError, MediaPlayer.OnInfo from Reference Manual.
	 * 
	 *                      what                 extra Description
	 * Media Error Types
	 * MEDIA_ERROR_TYPES    MEDIA_ERROR_UNKNOWN       1
	 * MEDIA_ERROR_TYPES    MEDIA_ERROR_SERVER_DIED 100
	 * 
	 * Media Info Types
	 * Media Info Types            MEDIA_INFO_UNKNOWN                  1
	 * Media Info Types            MEDIA_INFO_VIDEO_TRACK_LAGGING    700
	 * Media Info Types            MEDIA_INFO_BUFFERING_START        701
	 * Media Info Types            MEDIA_INFO_BUFFERING_END          702
	 * 
	 */
	public boolean videoError(int what, int extra) {
		ErrorReport.d(Tag, "MediaPlayer.OnError: " + what);
		// Example: what 100, MEDIA_ERROR_SERVER_DIED, gives ServerDied; any other code gives
		// UnknownError.
		int i = (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) ?
			R.string.ServerDied :
				R.string.UnknownError;

		// Clears the stored file so the failing video is not opened again. The dialog's OK then
		// leads to the source picker.
		pref_.init("");
		messageDialog(R.string.Error, i);
		return true;
	}


	/*-----------------------------------------------------------------------*/
	/* Dialogs                                                               */
	/*-----------------------------------------------------------------------*/
	public void exitDialog(int title, int message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setCancelable(true);

		// Set positive button.
		ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Mute is turned off before finishing so it does not outlast the app.
				if (medi_.muteAll()) {
					medi_.toggleMuteAll();
				}
				SlowPlay.this.finish();
			}
		}
		);

		// Set negative button.
		ad.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}
		);

		ad.show();
	}


	public void fatalDialog(String title, int message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		ad.setCancelable(false);

		// Set positive button.
		ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				SlowPlay.this.finish();
			}
		}
		);
		ad.show();
	}


	public void messageDialog(int title, int message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setCancelable(false);

		// Set positive button.
		ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			// Every message dialog leads back to choosing a video source.
			@Override public void onClick(DialogInterface dialog, int which) {
				dataSourceDialog();
			}
		}
		);
		ad.show();
	}


	public void warningDialog(int title, int message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setCancelable(false);

		// Set positive button.
		ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}
		);
		ad.show();
	}


	public void warningDialog(int title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setCancelable(false);

		// Set positive button.
		ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}
		);
		ad.show();
	}


	public boolean announceDialog(int title, int message) {
		try {
			PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Example: stored version 11 and installed versionCode 12 store 12 and go on. The next
			// call finds 12 <= 12 and returns false, so the announcement appears once per new
			// versionCode.
			if (p.versionCode <= pref_.version()) {
				return false;
			}
			pref_.version(p.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		// The version is updated even when the license package is installed; in that case the
		// announcement is skipped and false is returned.
		if (!license_.installed()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(SlowPlay.this);
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setCancelable(false);

			// Set positive button: Go to Market.
			ad.setPositiveButton(R.string.Market, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					SlowPlay.this.startActivity(mintent_);
				}
			});

			// Set negative: continue without market.
			ad.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadVideo();
				}
			});

			ad.show();
			// True tells onResume that loading now waits on this dialog.
			return true;
		}
		return false;
	}


	public void soundCapabilityDialog() {
		// Rechecked here so a caller cannot show the dialog after OK has cleared the flag.
		if (pref_.soundCapability()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.SoundCapability);
			// The first line reports the rate range that onResume read from the native engine into
			// Pref.
			String m1 = String.format(
				Res.getString("PlaybackRateSummary"),
				pref_.minrate(), pref_.maxrate()
			);
			String m2;
			// The pitch line has three cases: API below ICE_CREAM_SANDWICH, no stored license, or
			// pitch available.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				m2 = String.format(
					Res.getString("PlaybackPitchSummaryNG"),
					Build.VERSION.RELEASE
				);
			}
			else if (!pref_.license()) {
				m2 = String.format(
					Res.getString("PlaybackPitchSummaryNoLicense"),
					Build.VERSION.RELEASE
				);
			}
			else {
				m2 = String.format(
					Res.getString("PlaybackPitchSummaryOK"),
					Build.VERSION.RELEASE
				);
			}
			String message = String.format("%s\n%s", m1, m2);
			ad.setMessage(message);

			// Dismiss and don't show again.
			ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					pref_.soundCapability(false);
					dialog.cancel();
				}
			}
			);
			ad.show();
		}
	}


	/**
	 * Shown by LicenseChecker.invoke when the license package is too old. The dialog has no
	 * cancel, and the license step stays incomplete.
	 */
	public void oldFashionDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.OldFashionTitle);
		ad.setMessage(R.string.OldFashionMessage);
		ad.setCancelable(false);

		// Set positive button: Go to Market.
		ad.setPositiveButton(R.string.Market, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				SlowPlay.this.startActivity(mintent_);
			}
		});
		ad.show();
	}


	public void noLicenseDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.NoLicense);
		ad.setMessage(R.string.YouNeedLicense);
		ad.setCancelable(false);

		// Set positive button: Go to Market.
		ad.setPositiveButton(R.string.Market, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				medi_.flick();
				SlowPlay.this.startActivity(mintent_);
			}
		});

		// Set negative button.
		ad.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				medi_.flick();
				dialog.cancel();
			}
		});
		ad.show();
	}


	/*-----------------------------------------------------------------------*/
	/* View component event call back										 */
	/*-----------------------------------------------------------------------*/
	public void flick(View view) {
		// Handlers for the layout's onClick attributes; each passes the tap to Mediator without
		// using the view.
		medi_.flick();
	}


	public void snapshot(View view) {
		medi_.snapshot();
	}


	public void clipping(View view) {
		medi_.clipping();
	}


	public void cutout(View view) {
		medi_.cutout();
	}


	public void extract(View view) {
		medi_.extract();
	}


	public void compose(View view) {
		medi_.compose();
	}


	public void info(View view) {
		medi_.info();
	}


	public void startSnapshot(View view) {
		medi_.startSnapshot();
	}


	public void startClipping(View view) {
		medi_.startClipping();
	}


	public void startCutout(View view) {
		medi_.startCutout();
	}

	public void startExtract(View view) {
		medi_.startExtract();
	}


	public void startCompose(View view) {
		medi_.startCompose();
	}


	public void dataSourceDialog() {
		View view = getLayoutInflater().inflate(R.layout.source, null);
		Gallery gal = (Gallery)view.findViewById(R.id.recent);
		Display display = getWindowManager().getDefaultDisplay();
		// Uses the shorter display side. Example: 480 by 800 gives gsize 480, thumbnails 160
		// pixels square and a dialog 480 pixels wide.
		int gsize = (display.getWidth() < display.getHeight()) ? display.getWidth() : display.getHeight();
		ImageAdapter  adapter = new ImageAdapter(
			this, 
			gsize/3,
			db_.getRecent()
		);
		gal.setAdapter(adapter);

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.SelectVideoSource);
		dialog.setContentView(view);
		dialog.setCancelable(true);

		View camv = view.findViewById(R.id.camcorder);
		camv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is cancelled before starting the picker activity so it is not left
				// behind it.
				dialog.cancel();
				start(Camcorder, cintent_);
			}
		}
		); 

		View gall = view.findViewById(R.id.gallery);
		gall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				start(Gallery, gintent_);
			}
		}
		); 

		// Back key without any data source closes the application.
		dialog.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				@Override public boolean onKey(DialogInterface d, int key, KeyEvent event) {
					switch (key) {
					case KeyEvent.KEYCODE_BACK:
						// With no current video there is nothing to return to, so Back closes the
						// app. Otherwise false lets the dialog's default Back handling cancel it.
						if (pref_.file().equals("")) {
							SlowPlay.this.finish();
							return true;
						}
						break;
					}
					return false;
				}
			}
		);

		gal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
				AdapterView<?>parent, View v, int pos, long id
			) {
				String fname = (String)parent.getItemAtPosition(pos);
				// The current file's data is written before pref_.init switches files, so it is
				// not lost when loadVideo reads the new file's data.
				db_.write();
				pref_.init(fname);
				loadVideo();
				dialog.cancel();
			}
		}
		); 

		// Fit the dialog width to the shorter display side.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = gsize;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}


	private class RequestHandler extends Handler {

		/*-------------------------------------------------------------------*/
		/* Override methods													 */
		/*-------------------------------------------------------------------*/
		@Override public void handleMessage(final Message msg) {
			// msg.what is a Request ordinal from Signal, and arg1 and arg2 pass straight to the
			// EventProc.
			RequestMap.get(msg.what).run(msg.arg1, msg.arg2);
		}

	}


	private interface EventProc {
		/**
		 * One action per Request. It receives the Message ints, and actions that need fewer ignore
		 * the rest.
		 */
		void run(int arg1, int arg2);
	}


	/*-----------------------------------------------------------------------*/
	/* Function for video recent list.										 */
	/*-----------------------------------------------------------------------*/
	public class ImageAdapter extends ArrayAdapter<String> {

		/*-------------------------------------------------------------------*/
		/* Member and inner classes											 */
		/*-------------------------------------------------------------------*/
		int size_ = 0;

		/*-------------------------------------------------------------------*/
		/* Constructor and override methods									 */
		/*-------------------------------------------------------------------*/
		public ImageAdapter(Context context, final int size, String[] fname) {
			// Resource id 0 is passed because getView inflates its own item layout.
			super(context, 0, fname);
			size_ = size;
		}


		@Override public View getView(int pos, View view, final ViewGroup parent) {
			// Recycled views are reused as they are; only the image and its size are set again.
			if (view == null) {
				view = getLayoutInflater().inflate(
					R.layout.recentitem,
					parent,
					false
				);
			}

			ImageView iv = (ImageView)view.findViewById(R.id.recentitem);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			// Every thumbnail is a square of size_ pixels, a third of the dialog width.
			lp.width = lp.height = size_;
			iv.setLayoutParams(lp);
			// The thumbnail is built from the file path on every getView call, on the UI thread.
			iv.setImageBitmap(
				ThumbnailUtils.createVideoThumbnail(
					getItem(pos),
					MediaStore.Video.Thumbnails.MICRO_KIND
				)
			);

			return view;
		}


		/*-------------------------------------------------------------------*/
		/* Public methods													 */
		/*-------------------------------------------------------------------*/
		public int itemSize() {
			return size_;
		}

	}


	/*-----------------------------------------------------------------------*/
	/* Translation and Help													 */
	/*-----------------------------------------------------------------------*/
	private void makeTranslationIntent() {
		tintent_ = new Intent(this, TranslationListActivity.class);

		// Mail address and application name.
		tintent_.putExtra("INTENT_EXTRA_MAIL_TO", "translation@mail.example");
		tintent_.putExtra("INTENT_EXTRA_MAIL_APPNAME", "SlowPlay");

		ArrayList<String> ignores = new ArrayList<String>();

		// display name ignore
		ignores.add("app_name");

		// everything starting with "no_i18n" ignore
		ignores.add("no_i18n.+");

		tintent_.putExtra("INTENT_EXTRA_IGNORE_PATTERNS", ignores);
	}


	/**
	 * Makes intent for opening help URL from the manual version. 
	 */
	private void makeHelpIntent() {
		String pname = getPackageName();
		// getInt returns 0 when the key is missing, and then the package versionCode is used. If
		// that lookup fails too, the version stays 0.
		int version = MetaData.bundle().getInt("ManualVersion");
		if (version == 0) {
			try {
				version = getPackageManager().getPackageInfo(pname, 0).versionCode;
			}
			catch(PackageManager.NameNotFoundException e) {
				// Nothing to do.
			}
		}
		// Dots become hyphens, so the path segments read "help-en/net-pritavo-slowplay/v12"
		// for language en and version 12.
		String base = pname.replaceAll("\\.", "-");
		// The language part comes from Language.code(), so the help page follows the app's current
		// language.
		String uri  = String.format("http://www.help.example/help-%s/%s/v%d", Language.code(), base, version);
		hintent_ = new Intent(
			Intent.ACTION_VIEW,
			Uri.parse(uri)
		);
	}


	/*-----------------------------------------------------------------------*/
	/* License checker                                                       */
	/*-----------------------------------------------------------------------*/
	private class LicenseChecker {

		/*-------------------------------------------------------------------*/
		/* Member and inner classes											 */
		/*-------------------------------------------------------------------*/
		private final String lvlname     = "net.pritavo.slowplaylvl";
		private final Intent intent      = new Intent("net.pritavo.slowplaylvl.start");
		/**
		 * Example: an installed versionCode of 4 is below 5 and sets oldfashion_. invoke then
		 * shows the upgrade dialog instead of starting the license activity.
		 */
		private final int    MinLvlVer   = 5;

		private boolean installed_  = false;
		private boolean complete_   = false;
		private boolean result_     = false;
		private boolean oldfashion_ = false;


		/*-------------------------------------------------------------------*/
		/* Constructor and override methods									 */
		/*-------------------------------------------------------------------*/
		public LicenseChecker() {
			try {
				PackageInfo p = getPackageManager().getPackageInfo(lvlname, 0);
				installed_ = true;
				if (p.versionCode < MinLvlVer) {
					oldfashion_ = true;
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				// With no license package there is nothing to ask, so the step is complete with
				// result_ false.
				complete_ = true;
			}
		}


		/*-------------------------------------------------------------------*/
		/* Public methods													 */
		/*-------------------------------------------------------------------*/
		public boolean installed() { return installed_; }
		public boolean complete()  { return complete_;  }
		public boolean result()    { return result_;    }
		public boolean oldfashion() { return oldfashion_; }


		public void invoke() {
			// An outdated package leaves complete_ false, so each resume shows this dialog again.
			if (oldfashion_) {
				oldFashionDialog();
			}
			else if (installed_ && !complete_) {
				try {
					startActivityForResult(intent, License);
				}
				catch (ActivityNotFoundException e) {
					// If the package cannot start the activity, only a log line is written and
					// complete_ stays false.
					ErrorReport.d(Tag, "LicenseChecker: ActivityNotFoundException");
				}
			}
		}


		public void check(Intent data) {
			complete_ = true;
			if (data != null) {
				if (data.getExtras() != null) {
					boolean result     = data.getExtras().getBoolean("result");
					byte[] mantranote  = data.getExtras().getByteArray("mantra");
					Mantra mantra      = new Mantra(SlowPlay.this);
					// All three must hold: the result extra is true, the byte array is present and
					// Mantra accepts it. Otherwise result_ stays false while complete_ is still
					// set.
					if (result && (mantranote != null) && mantra.dispell(mantranote)) {
						AdView adView = (AdView)findViewById(R.id.adView);
						// Hides the ad view as soon as the license is confirmed, before onResume
						// runs again.
						adView.setVisibility(View.GONE);
						result_ = true;
					}
				}
			}
		}

	}


	/*-----------------------------------------------------------------------*/
	/* Native methods														 */
	/*-----------------------------------------------------------------------*/
	private native void audioCreate();
	/**
	 * Implemented in the libraries loaded by the static block. Callers check unsatisfiedlinkerror_
	 * first, and create and destroy are paired by onResume and onPause.
	 */
	private native void audioDestroy();
	private native int  audioMinRate();
	private native int  audioMaxRate();

}
