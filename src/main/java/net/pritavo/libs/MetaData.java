/*
 * Reads the app's manifest meta-data into a static bundle; when it is missing, shows a toast and
 * finishes the given activity.
 */
package net.pritavo.libs;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.Toast;

/* manifest metadata control class */
public class MetaData{
	/**
	 * Static, so bundle() returns whatever the last constructor read, or null before any succeeds.
	 */
	protected static Bundle bundle_ = null;
	
	/* constructor */
	public MetaData(Activity activity){
		try {
			ApplicationInfo applicationInfo = activity.getPackageManager()
				.getApplicationInfo(   activity.getPackageName(),
									   PackageManager.GET_META_DATA );
			bundle_ = applicationInfo.metaData;
			// Missing meta-data is handled like a missing package, so both take the same
			// toast-and-finish path.
			if(bundle_ == null) throw new NameNotFoundException(activity.getPackageName());
		} catch (NameNotFoundException e) {
			// The constructor shows the toast at once; bundle_ stays null afterwards.
			new FrenchToast(activity,"Component '"+e.getMessage()+"' not found",Toast.LENGTH_LONG);
			activity.finish();
		}
	}
	
	/* bundle */
	public static Bundle bundle(){
		return bundle_;
	}
}
