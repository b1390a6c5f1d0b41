// Stand-in for the InMobi ad SDK and its ad server: one blank house ad is always available.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {
	public static void initialize(Activity activity, String propertyId) {
		Log.i("InMobi", "initialized for " + propertyId);
	}
}
