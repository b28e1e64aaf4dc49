// Stand-in for Google Play services' ResolvableApiException: a failure the user can resolve in
// the location settings screen.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ResolvableApiException extends Exception {
	public ResolvableApiException(String message) {
		super(message);
	}

	/**
	 * This opens Android's location settings screen, whereas the real method starts the resolution
	 * that Google Play services provides.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}
}
