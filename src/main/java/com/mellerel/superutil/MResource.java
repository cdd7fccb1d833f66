/*
 * Looks up resource ids by name at run time, so code can reach resources without compile-time R
 * references.
 */
package com.mellerel.superutil;

import android.content.Context;

public class MResource {

	/**
	 * Resource id by type ("layout", "id", "style", "drawable"...) and name in the app's package,
	 * or 0 when there is none.
	 */
	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier takes the name first and the type second, the reverse of this method's
		// parameters.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
