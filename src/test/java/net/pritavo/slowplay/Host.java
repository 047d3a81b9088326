package net.pritavo.slowplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running SlowPlay under Robolectric, and nothing of the jobs: it creates the
 * video surface, tells Robolectric's MediaPlayer the real duration of each file it is handed, answers
 * activities started for a result, and runs the main looper while the app's threads work.
 */
class Host {

	private static ShadowMediaPlayer player_ = null;
	private static File sample_ = null;
	private static int count_ = 0;

	/**
	 * Media info for Robolectric's MediaPlayer: each file's own duration and picture size, read by
	 * ffprobe when the player is handed the file.
	 */
	static void media() {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player_ = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String[] size = probe(path(ds), "stream=width,height").split("\\s+");
			if (player_ != null && size.length == 2) {
				set(ShadowMediaPlayer.class, "videoWidth", player_, Integer.parseInt(size[0]));
				set(ShadowMediaPlayer.class, "videoHeight", player_, Integer.parseInt(size[1]));
			}
			return new ShadowMediaPlayer.MediaInfo(duration(path(ds)), 0);
		});
	}

	/** The MediaPlayer that the video view plays. */
	static MediaPlayer player(Activity a) {
		return (MediaPlayer)get(VideoPlayer.class, "mp_", a.findViewById(R.id.video));
	}

	/** Field name of class k in o (null for a static one), private or not. */
	static Object get(Class<?> k, String name, Object o) {
		try {
			Field f = k.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Class<?> k, String name, Object o, Object value) {
		try {
			Field f = k.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String path(DataSource ds) {
		return (String)get(DataSource.class, "dataSource", ds);
	}

	static String probe(String path, String entries) {
		try {
			Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
				"-of", "default=nw=1:nk=1", path).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder out = new StringBuilder();
			for (String line; (line = r.readLine()) != null; ) {
				out.append(line).append('\n');
			}
			p.waitFor();
			return out.toString().trim();
		}
		catch (Exception e) {
			return "";
		}
	}

	/** Duration in ms of a media file, 0 where it can't be read. */
	static int duration(String path) {
		String d = probe(path, "format=duration");
		return d.isEmpty() || d.equals("N/A") ? 0 : (int)Math.round(Double.parseDouble(d) * 1000);
	}

	/** Launches the launcher activity through create, start, resume and creates its surface. */
	static ActivityController<SlowPlayStart> launch() {
		media();
		ActivityController<SlowPlayStart> c = Robolectric.buildActivity(SlowPlayStart.class).setup();
		VideoPlayer v = c.get().findViewById(R.id.video);
		v.surfaceCreated(v.getHolder());
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until cond holds, at most 30 s, moving the looper's clock with real time
	 * so that the player's position and the app's threads keep one pace.
	 */
	static boolean until(BooleanSupplier cond) {
		long start = System.currentTimeMillis(), last = start;
		while (!cond.getAsBoolean()) {
			if (last - start > 30000) {
				return false;
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				return false;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		return true;
	}

	/** Runs the main looper for ms of real time. */
	static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end);
	}

	/** A fresh copy, under its own name, of a generated 2 s video with sound (25 fps, 160x120). */
	static File sample() {
		try {
			if (sample_ == null) {
				sample_ = File.createTempFile("sample", ".mp4");
				Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
					"testsrc=duration=2:size=160x120:rate=25", "-f", "lavfi", "-i", "sine=duration=2",
					"-shortest", "-pix_fmt", "yuv420p", sample_.getPath()).inheritIO().start();
				p.waitFor();
			}
			File copy = new File(Files.createTempDirectory("video").toFile(), "clip" + (++count_) + ".mp4");
			Files.copy(sample_.toPath(), copy.toPath());
			return copy;
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Launches SlowPlay as on a later start, with the first-run dialogs and the guide behind it and
	 * video as the last one played, and waits until the player is prepared.
	 */
	static ActivityController<SlowPlayStart> loaded(File video) {
		later().putString("PATH", video.getParent() + "/").putString("FILE", video.getName()).commit();
		ActivityController<SlowPlayStart> c = launch();
		until(() -> prepared(c.get()));
		return c;
	}

	/** Preferences as on a later start: the first-run dialogs and the guide are behind it. */
	static SharedPreferences.Editor later() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putInt("VERSION", 1).putBoolean("GUIDANCE", false).putBoolean("SOUNDCAPABILITY", false);
	}

	static boolean prepared(Activity a) {
		return !text(a, R.id.ttime).isEmpty() && ((VideoPlayer)a.findViewById(R.id.video)).getDuration() > 0;
	}

	/** Ends the activity and its surface, and drops the app's shared instances for the next test. */
	static void close(ActivityController<? extends Activity> c) {
		VideoPlayer v = c.get().findViewById(R.id.video);
		v.surfaceDestroyed(v.getHolder());
		c.pause().stop().destroy();
		for (Class<?> k : new Class<?>[] { Mediator.class, DB.class, Pref.class }) {
			set(k, "instance_", null, null);
			set(k, "reference_", null, 0);
		}
	}

	/** Answers the activity that the screen started for a result, as the system would on return. */
	static Intent answer(ActivityController<? extends Activity> c, int result, Intent data) {
		Intent started = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		c.pause().stop();
		shadowOf(c.get()).receiveResult(started, result, data);
		c.restart().resume();
		idle();
		return started;
	}

	/** Gallery's answer: the picked video as a file URI. */
	static Intent video(File file) {
		return new Intent().setData(Uri.fromFile(file));
	}

	/** A finger on v: down at (x, y), then through each further (x, y) pair 10 ms apart, up at the last. */
	static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	/** A quick vertical fling over v by dy pixels. */
	static void fling(View v, float dy) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(v, x, y, x, y + dy / 2, x, y + dy);
	}

	/**
	 * Flings over the video, down to slow and up to speed up, until the stored speed is want, then
	 * waits for the player to hold the converted copy.
	 */
	static void speed(ActivityController<? extends Activity> c, int want) {
		DB db = DB.getInstance(c.get());
		View flicker = c.get().findViewById(R.id.flicker);
		VideoPlayer v = c.get().findViewById(R.id.video);
		while (db.speed() != want) {
			fling(flicker, db.speed() < want ? -200 : 200);
			until(() -> Math.abs(v.getDuration() - 200000 / db.speed()) < 50);
		}
		DB.releaseInstance();
	}

	/** The view under root that shows text, as a user finds a button by its word. */
	static View find(View root, String text) {
		if (root instanceof TextView && ((TextView)root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup)root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** Clicks the button with text on the flipper's page. */
	static void click(Activity a, int page, String text) {
		find(((android.widget.ViewFlipper)a.findViewById(R.id.flipper)).getChildAt(page), text).performClick();
		idle();
	}

	/** Stores a range for the video as an earlier run would have left it. */
	static void range(File video, int from, int to) {
		DB db = DB.getInstance(RuntimeEnvironment.getApplication());
		db.read(video.getPath());
		db.from(from);
		db.to(to);
		db.write();
		DB.releaseInstance();
	}

	/** Waits for the "Saved" dialog of an edit job and returns its message. */
	static String saved() {
		until(() -> dialog() != null && dialog().isShowing() && "Saved".equals(shadowOf(dialog()).getTitle().toString()));
		return ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}
}
