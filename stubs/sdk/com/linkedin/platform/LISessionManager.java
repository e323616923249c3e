// Stand-in for the LinkedIn SDK: no session.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * onActivityResult does nothing here, while the LinkedIn SDK finishes sign-in from it.
 */
public class LISessionManager {
	public static LISessionManager getInstance(Context context) {
		return new LISessionManager();
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
