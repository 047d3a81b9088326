/*
 * Combines a playback SeekBar, a VideoSeeker range view, start and end buttons, three time labels
 * and repeat and edit buttons into one panel. Child views are looked up in onFinishInflate, so the
 * other methods need inflation to have finished first. User drags, taps and long presses become
 * SlowPlay.Signal requests or range edits, and range changes reported by the VideoSeeker refresh
 * the from and to labels and are written to the DB. The DB instance is taken on attach and
 * released on detach, and until it is taken the time labels render as empty strings.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekerPanel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	private static final String Tag = "<< SeekerPanel >>";

	/**
	 * Held between attach and detach; int2time reads the playback speed from it, and the range
	 * callback writes both ends to it.
	 */
	private DB db_ = null;

	/**
	 * Bound to the looper of the thread that constructs the view; setProgress posts the
	 * current-time label update through it.
	 */
	private Handler handler_ = new Handler();

	private ImageButton from_ = null;
	private VideoSeeker seeker_ = null;
	private SeekBar progress_ = null;
	private ImageButton to_ = null;
	private TextView ftime_ = null;
	private TextView ctime_ = null;
	private TextView ttime_ = null;
	private ImageButton repeat_ = null;
	private ImageButton edit_ = null;

	public SeekerPanel(Context context) {
		super(context);
	}

	public SeekerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the releaseInstance call in onDetachedFromWindow.
		db_ = DB.getInstance(getContext());
	}

	protected void onDetachedFromWindow() {
		DB.releaseInstance();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		from_ = (ImageButton) findViewById(R.id.startpos);
		to_ = (ImageButton) findViewById(R.id.stoppos);
		seeker_ = (VideoSeeker) findViewById(R.id.seeker);
		progress_ = (SeekBar) findViewById(R.id.progress);
		ftime_ = (TextView) findViewById(R.id.ftime);
		ctime_ = (TextView) findViewById(R.id.ctime);
		ttime_ = (TextView) findViewById(R.id.ttime);
		repeat_ = (ImageButton) findViewById(R.id.repeat);
		edit_ = (ImageButton) findViewById(R.id.edit);

		Bitmap bit = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.marker, null);
		seeker_.marker(bit);
		// Starts the playback position at 0 until init sets the real range.
		progress_.setProgress(0);

		from_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				current2from();
			}
		});
		// A long press resets the range start to position 0, while a short tap copies the current
		// playback position.
		from_.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				from(0);
				return true;
			}
		});
		to_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				current2to();
			}
		});
		// A long press pushes the range end to the bar's maximum, mirroring the start button.
		to_.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				to(progress_.getMax());
				return true;
			}
		});
		progress_.setOnSeekBarChangeListener(this);
		// Range edits made in the VideoSeeker refresh both labels and store both ends, even when
		// only one of them moved.
		seeker_.setRangeUpdated(new VideoSeeker.RangeUpdated() {
			public void range(int from, int to) {
				updateTime(from, to);
				db_.from(from);
				db_.to(to);
			}
		});
		repeat_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SlowPlay.Signal(SlowPlay.Request.REPEAT);
			}
		});
		edit_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SlowPlay.Signal(SlowPlay.Request.EDIT);
			}
		});
	}

	public boolean active() {
		return getVisibility()==VISIBLE;
	}
	public void active(boolean onoff) {
		setVisibility(onoff ? VISIBLE : GONE);
	}

	/*
	 * implements
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Only user drags are forwarded as SEEK, so programmatic setProgress calls during playback
		// do not echo back as seeks.
		if (fromUser)
			SlowPlay.Signal(SlowPlay.Request.SEEK, progress);
	}

	/*
	 * implements
	 */
	public void onStartTrackingTouch(SeekBar seekbar) {
		// BTRACK and ETRACK bracket a drag, so the receiver sees start, any SEEK requests, then
		// end.
		SlowPlay.Signal(SlowPlay.Request.BTRACK);
	}

	/*
	 * implements
	 */
	public void onStopTrackingTouch(SeekBar seekbar) {
		SlowPlay.Signal(SlowPlay.Request.ETRACK);
	}

	private String int2time(int pos) {
		String str = "";
		if (db_!=null) {
			// Scales the position by the speed percent and splits the milliseconds into hours,
			// minutes, seconds and milliseconds; e.g. speed 50 and pos 250000 give 125000 ms,
			// shown as 0h 02m 05.000s.
			int val = db_.speed() * pos / 100;
			int hour = val / (1000*60*60);
			int min = val / (1000*60) % 60;
			int sec = val / (1000) % 60;
			int frm = val % (1000);
			str = String.format("%01dh %02dm %02d.%03ds", hour, min, sec, frm);
		}
		return str;
	}

	public void setProgress(final int pos) {
		progress_.setProgress(pos);
		// The bar moves at once, while the label text is set later on the handler's thread.
		handler_.post (new Runnable () {
			public void run () {
				ctime_.setText(int2time(pos));
			}
		});
	}
	public void init(int from, int to, int max) {
		// The max is set before the progress so that from is not clamped against an older, smaller
		// max.
		progress_.setMax(max);
		progress_.setProgress(from);
		seeker_.setup(from, to, max);
		updateTime(from, to);
	}
	public void setSecondary(int val) {
		progress_.setSecondaryProgress(val);
	}
	/**
	 * val is a fraction of the full length; with max 1000 and val 0.05 the secondary progress
	 * grows by 50.
	 */
	public void incrementSecondary(float val) {
		progress_.incrementSecondaryProgressBy((int)(progress_.getMax()*val));
	}
	public int from() {
		return seeker_.from();
	}
	public void from(int from) {
		seeker_.from(from);
		seeker_.invalidate();
	}
	public int to() {
		return seeker_.to();
	}
	public void to(int to) {
		seeker_.to(to);
		seeker_.invalidate();
	}
	public int max() {
		return progress_.getMax();
	}
	public void current2from() {
		// Copies the playback position into the range start; the invalidate makes the marker
		// redraw.
		seeker_.from(progress_.getProgress());
		seeker_.invalidate();
	}
	public void current2to() {
		seeker_.to(progress_.getProgress());
		seeker_.invalidate();
	}
	public void updateTime(int frompos, int topos) {
		ftime_.setText(int2time(frompos));
		ttime_.setText(int2time(topos));
	}
	public boolean repeatImage(boolean on) {
		// The null check covers calls made before inflation; the argument is returned unchanged
		// either way.
		if (repeat_!=null)
			repeat_.setImageResource(on ? R.drawable.ic_menu_revert : R.drawable.ic_menu_close_clear_cancel);
		return on;
	}
}
