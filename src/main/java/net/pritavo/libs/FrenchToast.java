/*
 * Shows toasts so that only one is on screen at a time: one static Toast is shared by every
 * instance, and each new one cancels the one before. The constructors that take text show it at
 * once, while the context-only one waits for a show call. Gravity and offsets live on each
 * instance and persist across later show calls.
 */
package net.pritavo.libs;

import android.content.Context;
import android.widget.Toast;

/* custom toast */
public class FrenchToast {
	/**
	 * Shared by all instances and guarded by lock_, so a toast from one instance replaces a toast
	 * from any other.
	 */
	private static Toast toast_ = null; // global toast 
	private static Object lock_ = new Object();
	private Context context_ = null;
	/**
	 * Zero gravity and offsets are passed to setGravity unless a caller sets them.
	 */
	int gravity_ = 0;
	int xoffset_ = 0;
	int yoffset_ = 0;
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public FrenchToast(Context context){
        context_ = context;
    }

	public FrenchToast(Context context, int resource, int duration){
		context_ = context;
		update( Toast.makeText(context, resource, duration) );
	}

	public FrenchToast(Context context, int resource, int duration, int gravity, int xoffset, int yoffset){
		context_ = context;
		gravity_ = gravity;
		xoffset_ = xoffset;
		yoffset_ = yoffset;
		update( Toast.makeText(context, resource, duration) );
	}

	public FrenchToast(Context context, String text, int duration){
		context_ = context;
		update( Toast.makeText(context, text, duration) );
	}

	public FrenchToast(Context context, String text, int duration, int gravity, int xoffset, int yoffset){
		context_ = context;
		gravity_ = gravity;
		xoffset_ = xoffset;
		yoffset_ = yoffset;
		update( Toast.makeText(context, text, duration) );
	}

	/**
	 * Holds lock_ so that cancelling the old toast and publishing the new one happen as one step.
	 */
	private void update(Toast new_toast){
		synchronized(lock_){
			/* close old one */
			if(toast_!=null) toast_.cancel();
			/* open new one */
			toast_ = new_toast;
			// Uses this instance's stored placement, so a toast made with the short show overloads
			// keeps the position of an earlier call.
			toast_.setGravity(gravity_,xoffset_,yoffset_);
			toast_.show();
		}
	}

	public void show(int resource, int duration){
		update( Toast.makeText(context_, resource, duration) );
	}

	public void show(int resource, int duration, int gravity, int xoffset, int yoffset){
		// Stored on the instance, so later show calls without a position reuse this one.
		gravity_ = gravity;
		xoffset_ = xoffset;
		yoffset_ = yoffset;
		update( Toast.makeText(context_, resource, duration) );
	}

	public void show(String text, int duration){
		update( Toast.makeText(context_, text, duration) );
	}

	public void show(String text, int duration, int gravity, int xoffset, int yoffset){
		gravity_ = gravity;
		xoffset_ = xoffset;
		yoffset_ = yoffset;
		update( Toast.makeText(context_, text, duration) );
	}

	/**
	 * An existing toast is reused with new text, so it keeps its old duration and position; only
	 * when none exists is a short one made.
	 */
	public void show(int resource){
		synchronized(lock_){
			/* no toast yet, or cancelled: make one */
			if(toast_ == null){ update( Toast.makeText(context_, resource, Toast.LENGTH_SHORT) ); return; }
			toast_.cancel();
			toast_.setText(resource);
			toast_.show();
		}
	}

	public synchronized void show(String text){
		synchronized(lock_){
			/* no toast yet, or cancelled: make one */
			if(toast_ == null){ update( Toast.makeText(context_, text, Toast.LENGTH_SHORT) ); return; }
			toast_.cancel();
			toast_.setText(text);
			toast_.show();
		}
	}

	/**
	 * Clearing the reference makes the next text-only show build a fresh toast.
	 */
	public void cancel(){
		synchronized(lock_){
			if(toast_!=null) toast_.cancel();
			toast_ = null;
		}
	}
}
