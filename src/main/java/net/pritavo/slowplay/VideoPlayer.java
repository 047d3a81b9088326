/*
 * Plays a video through MediaPlayer on this view's surface while a native audio track is kept in
 * step with it, scaled by a playback rate. The surface callbacks create the player and open a
 * one-shot latch. setDataSource, onPrepared and both adjustSize methods block on that latch before
 * they touch the player under a shared lock. A background Adjuster thread polls every 200 ms: it
 * applies a pending frame seek, resyncs the native audio when it drifts more than 100 ms from the
 * scaled video position, and signals the position. For frame stepping, a MediaMetadataRetriever
 * grabs still frames into an ImageView laid over the video, and start() removes that overlay
 * again.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.pritavo.libs.ErrorReport;
import net.pritavo.libs.FrenchToast;

public class VideoPlayer extends GLSurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final String Tag = "<< VideoPlayer >>";
	private SurfaceHolder holder_ = null;
	private MediaPlayer mp_ = null;
	private WindowManager wm_ = null;
	/**
	 * Released once the player exists. surfaceDestroyed replaces it with a fresh latch, so later
	 * waiters block until the next surface is created.
	 */
	private CountDownLatch ready_ = new CountDownLatch(1);
	/**
	 * Held around every use of mp_ by onPrepared, SetDataSource, the size methods and the
	 * Adjuster, so surfaceDestroyed cannot release the player in the middle of one of those uses.
	 */
	private ReentrantLock lock_ = new ReentrantLock();
	private Handler handler_ = new Handler();
	private Adjuster adjuster_ = null;
	private String videoPath_ = null;
	private int duration_ = 0;
	private int restartPos_ = 0;
	/**
	 * Fraction of normal speed, so 100 percent gives 1.0. Audio positions are video positions
	 * multiplied by it: 2000 ms of video at rate 0.5 maps to 1000 ms of audio.
	 */
	private float rate_ = 1.0f;
	private MediaMetadataRetriever mmr_ = null;
	private ImageView frameView_ = null;
	/**
	 * Position in ms of the still frame shown while frame stepping; 0 when no overlay is shown.
	 */
	private int currentFramePos_ = 0;

	public VideoPlayer(Context context) {
		super(context);
		init(context);
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * GLSurfaceView accepts setRenderer only once, so call this once per view. The renderer draws
	 * nothing, because the picture comes from the MediaPlayer.
	 */
	public void initialize() {
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

			public void onSurfaceChanged(GL10 gl, int width, int height) { }

			public void onDrawFrame(GL10 gl) { }
		});
	}
	
	private void init(Context context) {
		holder_ = getHolder();
		holder_.addCallback(this);
		holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		wm_ = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	/**
	 * Loops because await also ends on interrupt; an interrupt is only logged, and the thread
	 * keeps waiting until a player exists.
	 */
	private void waitSurface() {
		while (mp_ == null) {
			try {
				ready_.await();
			} catch (InterruptedException e) {
				// スレッドに interrupt() が呼ばれた
				ErrorReport.d(Tag, " waiting surface interrupted");
	        }
		}
	}
	
	/**
	 * Listeners are attached before the latch is counted down, so no waiter sees a half-configured
	 * player.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (adjuster_ == null) {
			adjuster_ = new Adjuster();
			adjuster_.start();
		}
		try {
			lock_.lock();
		if (mp_ == null) {
			mp_ = new MediaPlayer();
			mp_.setDisplay(holder);
			mp_.setOnCompletionListener(this);
			mp_.setOnPreparedListener(this);
			mp_.setOnErrorListener(this);
			ready_.countDown();
		}
		} finally {
			lock_.unlock();
		}
	}

	/**
	 * The Adjuster is stopped first, and the latch is replaced before mp_ is nulled, so a later
	 * waitSurface blocks instead of reaching a released player. Zeroing duration_ stops POSITION
	 * signals and makes frame() ignore requests.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (adjuster_ != null) {
			adjuster_.quit();
			adjuster_ = null;
		}
		try {
			lock_.lock();
			ready_ = new CountDownLatch(1);
			if (mp_ != null) {
				mp_.reset();
				mp_.release();
				mp_ = null;
				audioStop();
				duration_ = 0;
			}
		} finally {
			lock_.unlock();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	public void onCompletion(MediaPlayer mp) {
		SlowPlay.Signal(SlowPlay.Request.COMPLETE);
	}
	
	/**
	 * Returning false makes MediaPlayer also call onCompletion, so COMPLETE follows VERROR.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		SlowPlay.Signal(SlowPlay.Request.VERROR, what, extra);
		mp.reset();
		return false;
	}
	
	/**
	 * Lets the Adjuster start syncing, and signals the rate in thousandths; for example, a rate of
	 * 0.5 is sent as 500.
	 */
	public void onPrepared(MediaPlayer mp) {
		try {
    		waitSurface();
    		lock_.lock();
			if (adjuster_ != null) adjuster_.silence(false);
			duration_ = mp_.getDuration();
			SlowPlay.Signal(SlowPlay.Request.PREPARED, (int)(1000 * rate_), 0);
		} finally {
			lock_.unlock();
		}
	}

	/**
	 * Fits the video to the display with its aspect kept by scaling with the smaller ratio.
	 * Example: a 1920x1080 video on a 1080x1920 display gives ratios 0.5625 and about 1.78, so the
	 * view becomes 1080x607.
	 */
	public void adjustSize() {
		try {
    		waitSurface();
    		lock_.lock();
			float
			swidth = wm_.getDefaultDisplay().getWidth(), sheight = wm_.getDefaultDisplay().getHeight(),
			mwidth = mp_.getVideoWidth(), mheight = mp_.getVideoHeight(),
			rate = Math.min(swidth / mwidth, sheight / mheight);
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = (int)(mwidth * rate);
			lp.height = (int)(mheight * rate);
			setLayoutParams(lp);
		} finally {
			lock_.unlock();
		}
	}
	
	/**
	 * Zooms relative to the current view size. The limiting axis is clamped between a quarter of
	 * the display and the full display, and the other axis follows the video's aspect. Example: a
	 * 16:9 video on a 1080x1920 display takes the width branch; with width 1080 and rate 0.5 the
	 * width becomes 540 and the height 303.
	 */
	public void adjustSize(float rate) {
		try {
    		waitSurface();
    		lock_.lock();
			float
			swidth = wm_.getDefaultDisplay().getWidth(), sheight = wm_.getDefaultDisplay().getHeight(),
			mwidth = mp_.getVideoWidth(), mheight = mp_.getVideoHeight();
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (mwidth / mheight < swidth / sheight) {
				lp.height = (int)Math.max(Math.min(getHeight() * rate, sheight), sheight / 4);
				lp.width = (int)(mwidth / mheight * lp.height);
			} else {
				lp.width = (int)Math.max(Math.min(getWidth() * rate, swidth), swidth / 4);
				lp.height = (int)(mheight / mwidth * lp.width);
			}
			setLayoutParams(lp);
		} finally {
			lock_.unlock();
		}
	}

	/**
	 * The wait runs on a new thread so the caller never blocks; the actual loading is posted to
	 * handler_'s thread.
	 */
	public void setDataSource(String path) {
		videoPath_ = path;
		new Thread() {
			public void run() {
				waitSurface();
				handler_.post(new SetDataSource());
			}
		}.start();
	}
	
	/**
	 * Loads the file muted, because sound comes from the native audio, then prepares
	 * asynchronously; onPrepared continues from there. Exceptions are only logged.
	 */
	class SetDataSource implements Runnable {
		public void run() {
			if (videoPath_ == null) {
				new FrenchToast(getContext(), R.string.FileNotFound, Toast.LENGTH_LONG);
				return;
			}
			try {
				waitSurface();
				lock_.lock();
					mp_.reset();
					mp_.setDataSource(videoPath_);
				mp_.setVolume(0, 0);
				mp_.prepareAsync();
			} catch (IllegalStateException e) {
				ErrorReport.d(Tag, "IllegalStateException");
			} catch (IOException e) {
				ErrorReport.d(Tag, "IOException");
			} catch (IllegalArgumentException e) {
				ErrorReport.d(Tag, "IllegalArgumentException");
			} catch (SecurityException e) {
				ErrorReport.d(Tag, "SecurityException");
			} finally {
				lock_.unlock();
			}
		}
	}

	public void start() {
		if (mp_ != null) {
			// Leaves frame-stepping mode first, which seeks the player to the last stepped frame,
			// so playback resumes from there.
			removeFrame();
			mp_.start();
			audioPlay();
		}
	}

	public void pause() {
		if (mp_ != null) {
			mp_.pause();
			audioPause();
		}
	}
	
	/**
	 * The audio goes to the same point scaled by rate_.
	 */
	public void seekTo(int pos) {
		if (mp_ != null) {
			mp_.seekTo(pos);
			audioSeek((int)(pos * rate_));
		}
	}
	
	public boolean isPlaying() {
		return mp_ != null && mp_.isPlaying();
	}
	
	public int getDuration() {
		return mp_ != null ? mp_.getDuration() : 0;
	}
	
	/**
	 * Pauses the Adjuster's syncing, saves the current position scaled by the old rate, switches
	 * the rate, then reloads the file; onPrepared resumes syncing. A surface must exist, because
	 * adjuster_ and mp_ are used directly.
	 */
	public void restart(int percent) {
		adjuster_.silence(true);
		restartPos_ = (int)(mp_.getCurrentPosition() * rate_);
		rate_ = percent / 100.0f;
		setDataSource(videoPath_);
	}

	/**
	 * Queues a seek that the Adjuster applies on its next tick. Positions outside 0 to duration_
	 * are ignored, which includes every position before onPrepared has set duration_.
	 */
	public void frame(int pos) {
		if (0 <= pos && pos <= duration_) adjuster_.pos(pos);
	}

	public int restartPos() {
		return restartPos_;
	}
	
	public int restartPos(int pos) {
		restartPos_ = pos;
		return pos;
	}
	
	/**
	 * Stores the raw player position, unlike restart, which scales it by rate_.
	 */
	public void setRestartPos() {
		restartPos_ = mp_.getCurrentPosition();
	}

	public int getCurrentFramePos() {
		return currentFramePos_;
	}

	public void rate(int percent) {
		rate_ = percent / 100.0f;
	}

	private native void audioPlay();

	private native void audioStop();
	
	private native void audioPause();
	
	private native int audioPosition();
	
	private native void audioSeek(int pos);
	
	private native boolean audioPlaying();

	private class Adjuster extends Thread {
		private int Interval = 200;
		private boolean loop_ = true;
		/**
		 * -1 means no seek is pending.
		 */
		private int pos_ = -1;
		/**
		 * Starts silenced, so no syncing happens before the first onPrepared.
		 */
		private boolean silence_ = true;
		
		/**
		 * The interrupt wakes a sleep or latch wait so the loop sees loop_ false promptly.
		 */
		public void quit() {
			loop_ = false;
			super.interrupt();
		}

		public void pos(int position) {
			pos_ = position;
		}
		
		public void silence(boolean silence) {
			silence_ = silence;
		}

		public void run() {
			while (loop_) {
				try {
					sleep(Interval);
		    		try {
			    		waitSurface();
			    		lock_.lock();
			    		// The surface may have gone between waitSurface and the lock.
			    		if (! silence_ && mp_ != null) {
			    			// If the player already sits at pos_, the request stays pending and is
			    			// checked again on the next tick.
			    			if (pos_ != -1 && pos_ != mp_.getCurrentPosition()) {
		    					seekTo(pos_);
		    					pos_ = -1;
		    				}
		    				int
		    				vpos = (int)(mp_.getCurrentPosition() * rate_),
		    				apos = audioPosition();
		    				// Example: video at 4000 ms with rate 0.5 gives vpos 2000. Audio at
		    				// 2150 is 150 ms off, so it is moved to 2000; a drift of 80 ms is left
		    				// alone.
		    				if (100 < Math.abs(vpos - apos)) {
		    					audioSeek(vpos);
		    				}
		    				if (0 < duration_) SlowPlay.Signal(SlowPlay.Request.POSITION, mp_.getCurrentPosition(), 0);
			    		}
		    		} finally {
		    			lock_.unlock();
		    		}
				} catch (InterruptedException e) {
					// スレッドに interrupt() が呼ばれた
                }
			}
		}
	}
	
	/**
	 * Opens the retriever lazily on the current path and reuses it until mmrFree. With no path, a
	 * toast is posted to handler_'s thread and the method returns false.
	 */
	private boolean mmrAlloc() {
		boolean result = false;
		if (videoPath_ == null) {
			handler_.post(new Runnable() {
				public void run() {
					new FrenchToast(getContext(), R.string.FileNotFound, Toast.LENGTH_LONG);
				}
			});
		} else {
			if (mmr_ == null) {
				mmr_ = new MediaMetadataRetriever();
				if (mmr_ == null) {
					new FrenchToast(getContext(), R.string.NoFrame, Toast.LENGTH_LONG);
				} else {
					mmr_.setDataSource(videoPath_);
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}
	
	private void mmrFree() {
		try {
			if (mmr_ != null) {
				mmr_.release();
				mmr_ = null;
			}
		} catch (IOException e) {
			// release() declares IOException from API 29 on.
		}
	}
	
	/**
	 * Opens and frees the retriever within the call. The ms position is multiplied by 1000 because
	 * getFrameAtTime takes microseconds.
	 */
	public Bitmap getFrame() {
		Bitmap result = null;
		if (mmrAlloc())
			result = mmr_.getFrameAtTime(currentFramePos_ * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
		mmrFree();
		return result;
	}

	public void step(float frame) {
		if (addFrame()) {
			// The step is divided by the rate and clamped to 0 through duration_; for example, a
			// step of 40 at rate 0.5 advances 80 ms.
			currentFramePos_ = Math.max(0, Math.min((int)(currentFramePos_ + frame / rate_), duration_));
			frameView_.setImageBitmap(mmr_.getFrameAtTime(currentFramePos_ * 1000L, MediaMetadataRetriever.OPTION_CLOSEST));
			seekTo(currentFramePos_);
		}
	}

	/**
	 * On the first call, places an ImageView just above this view in its parent ViewGroup with the
	 * same layout, and starts stepping from the player's current position. Later calls only report
	 * whether the retriever and player are available.
	 */
	private boolean addFrame() {
		boolean result = false;
		if (mmrAlloc() && mp_ != null) {
			result = true;
			if (frameView_ == null) {
				frameView_ = new ImageView(getContext());
				frameView_.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewGroup.LayoutParams lp = getLayoutParams();
				frameView_.setLayoutParams(lp);
				ViewGroup vg = (ViewGroup)getParent();
				vg.addView(frameView_, vg.indexOfChild(this) + 1, getLayoutParams());
				currentFramePos_ = mp_.getCurrentPosition();
			}
		}
		return result;
	}
	
	/**
	 * Seeks the player to the last stepped frame before dropping the overlay. The retriever is
	 * freed even when no overlay was shown.
	 */
	private void removeFrame() {
		if (frameView_ != null) {
			seekTo(currentFramePos_);
			((ViewGroup)getParent()).removeView(frameView_);
			frameView_ = null;
			currentFramePos_ = 0;
		}
		mmrFree();
	}

}
