package net.pritavo.slowplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches SlowPlayStart under Robolectric as a user would meet it and prints what the
 * screen shows. With -Dvideo=FILE the user leaves the first-run dialogs, picks FILE from the
 * gallery and returns from the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test public void start() {
		ActivityController<SlowPlayStart> c = Host.launch();
		show(c.get());
		String video = System.getProperty("video", "");
		if (video.isEmpty()) {
			return;
		}
		// The user: OK on every first-run dialog, Cancel on the announcement, Gallery in the source.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				AlertDialog a = (AlertDialog)d;
				a.getButton(a.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == 0 ?
					DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		Host.idle();
		show(c.get());
		Host.dialog().findViewById(R.id.gallery).performClick();
		Host.answer(c, Activity.RESULT_OK, Host.video(new File(video)));
		if (shadowOf(c.get()).peekNextStartedActivityForResult() != null) {
			System.out.println("screen: guidance");
			Host.answer(c, Activity.RESULT_OK, null);
		}
		Host.until(() -> !Host.text(c.get(), R.id.ctime).isEmpty());
		show(c.get());
	}

	static void show(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				TextView t = d.findViewById(android.R.id.message);
				System.out.println("dialog: " + shadowOf(d).getTitle() + (t != null ? " | " + t.getText() : ""));
			}
		}
		System.out.println("time: " + Host.text(a, R.id.ftime) + " [" + Host.text(a, R.id.ctime) + "] "
			+ Host.text(a, R.id.ttime) + ", speed " + DB.getInstance(a).speed() + " %");
		DB.releaseInstance();
	}
}
