/*
 * Turns app components on or off through the package manager, with variants that either allow or
 * avoid the app being killed when the state changes.
 */
package net.pritavo.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/* component control */
public class ComponentStat {
	private static final int Enable = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	private static final int Disable = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	private static final int NoKill = PackageManager.DONT_KILL_APP;

	/* component enable */
	public static void enable( Context ct, ComponentName cm ){ set(ct, cm, true, 0); }
	/**
	 * Passing DONT_KILL_APP keeps the running app from being killed by the state change; the plain
	 * variants pass zero, so the default applies.
	 */
	public static void enableNoKill( Context ct, ComponentName cm ){ set(ct, cm, true, NoKill); }

	/* component disable */
	public static void disable( Context ct, ComponentName cm ){ set(ct, cm, false, 0); }
	public static void disableNoKill( Context ct, ComponentName cm ){ set(ct, cm, false, NoKill); }

	/* component state change */
	private static void set( Context ct, ComponentName cm, boolean enable, int nokill ){
		// A SecurityException is swallowed, so a refused change fails silently and the caller
		// cannot tell it from a success.
		try{
			ct.getPackageManager()
				.setComponentEnabledSetting( cm, (enable)?Enable:Disable, nokill );
		}
		catch(SecurityException e){}
	}
};
