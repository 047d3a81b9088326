package net.pritavo.slowplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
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

	/** Media info for Robolectric's MediaPlayer: each file's own duration, read by ffprobe. */
	static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration(path(ds)), 0));
	}

	static String path(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String)f.get(ds);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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

	/** Runs the main looper until cond holds, at most 30 s. */
	static boolean until(BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
		return false;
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

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}
}
