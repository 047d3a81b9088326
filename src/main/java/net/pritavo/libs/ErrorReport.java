/*
 * Sends debug and error messages to the Android log, gated by one static flag, and shows errors as
 * long toasts. Every member is static, so one constructor call must come before handin.
 */
package net.pritavo.libs;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/* error report */
public class ErrorReport {
	/* private members */
	private static final String Tag = "<< ErrorReport >>";
	/**
	 * Public and static, so any class can switch logging on or off; setup and the two-argument
	 * constructor both overwrite it.
	 */
	public static boolean log_ = false;
	private static Context context_ = null;
	private static FrenchToast error_toast_ = null;
	
	/* debug */
	public static void setup(boolean enable){ log_ = enable; }
	public static void d(String message){ if(log_) Log.d(Tag,message); }
	public static void d(String tag, String message){ if(log_) Log.d(tag,message); }
	public static void e(String message){ if(log_) Log.e(Tag,message); }
	public static void e(String tag, String message){ if(log_) Log.e(tag,message); }
	
	/* custom toast */
	public ErrorReport(Context context, boolean debug){
		context_ = context;
		log_ = debug;
		error_toast_ = new FrenchToast(context_);
	}
	
	/**
	 * Leaves log_ as it was, so logging stays at its last setting.
	 */
	public ErrorReport(Context context){
		context_ = context;
		error_toast_ = new FrenchToast(context_);
	}
	
	/* error report */
	public static void handin(String message){ 
		if(log_) Log.e(Tag,message);
		// error_toast_ is only set by a constructor, so handin before any ErrorReport is built
		// hits a null toast.
		error_toast_.cancel();
		error_toast_.show(message,Toast.LENGTH_LONG);
	}
	
	/* error report (String resource file) */
	public static void handin(int message){ handin(context_.getString(message)); }
}
