// Stand-in for the MoPub ad SDK (see com.mopub.common.MoPub): reports the app's opening.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
	public void reportAppOpen(Context context) {
		Log.i("MoPub", "app open reported");
	}
}
