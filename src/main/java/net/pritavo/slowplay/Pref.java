/*
 * Holds the app's settings and working folders as one shared, reference-counted object backed by
 * the default SharedPreferences. getInstance builds it on first use, which creates the folder tree
 * under external storage and loads every stored value. Each getInstance call must be paired with
 * releaseInstance; the last release writes all values back and drops the object. In between, the
 * getter/setter pairs work on in-memory copies that are saved only by write(), which init and the
 * last release call.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Pref {
	/**
	 * Default orientation. It is kept as a string because read and write store ORIENTATION as a
	 * string, and orientation() parses it, so "-1" comes back as the int -1.
	 */
	public final static String Orientation = "-1";

	private final static String Tag = "<< Pref >>";

	// shared instance and its reference count
	private static Pref instance_ = null;

	/**
	 * Counts getInstance calls not yet matched by releaseInstance; the shared object is saved and
	 * dropped when this reaches zero.
	 */
	private static int reference_ = 0;

	// write and read main preferences
	private SharedPreferences pref_ = null;

	// base path
	private String expath_ = null;

	// application base path
	private String basepath_ = null;

	// directory of the last played file
	private String path_ = null;

	// name of the last played file
	private String file_ = null;

	private String orient_ = Orientation;

	private int version_ = 0;

	private boolean rate_ = true;

	private int minrate_ = 0;

	private int maxrate_ = 0;

	private boolean pitch_ = false;

	/**
	 * Buffer sizes are kept as decimal strings to match their stored keys; buffersize parses
	 * whichever one applies.
	 */
	private String slowBuffSize_ = "4096";

	private String fastBuffSize_ = "4096";

	private boolean soundCapability_ = true;

	private boolean license_ = false;

	private boolean flick_ = true;

	private boolean action_ = false;

	private boolean guidance_ = true;

	private boolean ldial_ = false;

	private Pref(Context context) {
		pref_ = PreferenceManager.getDefaultSharedPreferences(context);

		expath_ = Environment.getExternalStorageDirectory().getPath();
		// The trailing slash lets each folder helper append its name directly, as in basepath_ +
		// "tmp/".
		basepath_ = String.format("%s/%s/", expath_, context.getPackageName());

		// mkdir makes only one level, so each parent is created before its children: basepath_
		// first, and extract before audio_track and video_track.
		mkdir(basepath_);
		mkdir(tmppath());
		mkdir(snapshotpath());
		mkdir(clippingpath());
		mkdir(cutoutpath());
		mkdir(extractpath());
		mkdir(extractpath() + "/audio_track");
		mkdir(extractpath() + "/video_track");
		mkdir(composepath());

		read();
	}

	/**
	 * Creates only the last element of the path and skips it if it already exists; File.mkdir's
	 * boolean result is not checked.
	 */
	private void mkdir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * Creates the shared object on first call and counts the caller as a holder. Each call needs a
	 * matching releaseInstance.
	 */
	public static Pref getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new Pref(context);
			instance_.read();
		}

		reference_++;

		return instance_;
	}

	// the last release saves the preferences and drops the instance
	public static void releaseInstance() {
		// Once the count reaches zero or below while an instance exists, values are written and
		// the count is reset to 0.
		reference_--;

		if (reference_ <= 0) {
			if (instance_ != null) {
				instance_.write();
				instance_ = null;
				reference_ = 0;
			}
		}
	}

	/**
	 * Rebuilds the full path of the last played file. After init, path_ ends with "/", so "/m/" +
	 * "a.mp3" gives "/m/a.mp3".
	 */
	public String orgfilepath() {
		return path_ + file_;
	}

	/**
	 * Names a temporary copy after the current file inside tmp/; for example, "a.mp3" gives
	 * basepath_ + "tmp/a.mp3.tmp".
	 */
	public String tmpfilepath() {
		return tmppath() + file_ + ".tmp";
	}

	public String snapshotpath() {
		return basepath_ + "snapshot/";
	}

	public String clippingpath() {
		return basepath_ + "clips/";
	}

	public String cutoutpath() {
		return basepath_ + "cutouts/";
	}

	public String tmppath() {
		return basepath_ + "tmp/";
	}

	public String extractpath() {
		return basepath_ + "extract/";
	}

	public String audiotrackpath() {
		return basepath_ + "extract/audio_track/";
	}

	public String videotrackpath() {
		return basepath_ + "extract/video_track/";
	}

	public String composepath() {
		return basepath_ + "compose/";
	}

	public String expath() {
		return expath_;
	}

	public String basepath() {
		return basepath_;
	}

	public String path() {
		return path_;
	}

	public String file() {
		return file_;
	}

	public int orientation() {
		return Integer.parseInt(orient_);
	}

	public int version() {
		return version_;
	}

	public boolean rate() {
		return rate_;
	}

	public boolean pitch() {
		return pitch_;
	}

	public int minrate() {
		return minrate_;
	}

	public int maxrate() {
		return maxrate_;
	}

	public boolean soundCapability() {
		return soundCapability_;
	}

	public boolean license() {
		return license_;
	}

	public boolean flick() {
		return flick_;
	}

	public boolean action() {
		return action_;
	}

	public boolean guidance() {
		return guidance_;
	}

	public boolean ldial() {
		return ldial_;
	}

	/**
	 * Returns the inverse of rate_: true when the playback-rate option is off.
	 */
	public boolean muteOnNotNormal() {
		return !rate_;
	}


	/**
	 * Picks the buffer by speed. Rates below 1.0 use the slow size and 1.0 or above use the fast
	 * size; for example, 0.5 parses slowBuffSize_ (4096 by default).
	 */
	public int buffersize(float rate) {
		return (rate < 1.0f) ? Integer.parseInt(slowBuffSize_) : Integer.parseInt(fastBuffSize_);
	}

	public void file(String file) {
		file_ = file;
	}

	public void orientation(int orientation) {
		orient_ = Integer.toString(orientation);
	}

	public void version(int version) {
		version_ = version;
	}

	public void rate(boolean rate) {
		rate_ = rate;
	}

	public void pitch(boolean pitch) {
		pitch_ = pitch;
	}

	public void minrate(int rate) {
		minrate_ = rate;
	}

	public void maxrate(int rate) {
		maxrate_ = rate;
	}

	public void soundCapability(boolean sound) {
		soundCapability_ = sound;
	}

	public void license(boolean license) {
		license_ = license;
	}

	public void flick(boolean flick) {
		flick_ = flick;
	}

	public void action(boolean action) {
		action_ = action;
	}

	public void guidance(boolean guidance) {
		guidance_ = guidance;
	}

	public void ldial(boolean ldial) {
		ldial_ = ldial;
	}

    /**
     * Splits a full path into its folder, with a trailing slash, and its name, then saves both at
     * once. For example, "/m/a.mp3" gives "/m/" and "a.mp3".
     */
    public void init(String path) {
        File f = new File(path);

        path_ = f.getParent() + "/";
        file_ = f.getName();

        write();
    }

    /**
     * Replaces every in-memory value with the stored one, or with a default on first run: empty
     * path and file, a rate range of 50..200, and pitch on only from API 14 (Ice Cream Sandwich).
     */
    public void read() {
        path_ = pref_.getString("PATH", "");

        file_ = pref_.getString("FILE", "");

        orient_ = pref_.getString("ORIENTATION", Orientation);

        version_ = pref_.getInt("VERSION", 0);

        rate_ = pref_.getBoolean("PLAYBACKRATE", true);
        pitch_ = pref_.getBoolean("PLAYBACKPITCH", Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        minrate_ = pref_.getInt("MINRATE", 50);
        maxrate_ = pref_.getInt("MAXRATE", 200);
        slowBuffSize_ = pref_.getString("SLOWBUFFSIZE", "4096");
        fastBuffSize_ = pref_.getString("FASTBUFFSIZE", "4096");
        soundCapability_ = pref_.getBoolean("SOUNDCAPABILITY", true);
        flick_ = pref_.getBoolean("FLICK", true);
        action_ = pref_.getBoolean("ACTION", false);
        guidance_ = pref_.getBoolean("GUIDANCE", true);
        ldial_ = pref_.getBoolean("LEFTDIAL", false);
    }

    /**
     * Stores each value under the same key read() uses and commits synchronously, so the write is
     * finished when the call returns.
     */
    public void write() {
        SharedPreferences.Editor editor = pref_.edit();

        editor.putString("PATH", path_);
        editor.putString("FILE", file_);
        editor.putString("ORIENTATION", orient_);
        editor.putInt("VERSION", version_);

        editor.putBoolean("PLAYBACKRATE", rate_);
        editor.putBoolean("PLAYBACKPITCH", pitch_);
        editor.putInt("MINRATE", minrate_);
        editor.putInt("MAXRATE", maxrate_);
        editor.putString("SLOWBUFFSIZE", slowBuffSize_);
        editor.putString("FASTBUFFSIZE", fastBuffSize_);
        editor.putBoolean("SOUNDCAPABILITY", soundCapability_);
        editor.putBoolean("FLICK", flick_);
        editor.putBoolean("ACTION", action_);
        editor.putBoolean("GUIDANCE", guidance_);
        editor.putBoolean("LEFTDIAL", ldial_);

        editor.commit();
    }
}
