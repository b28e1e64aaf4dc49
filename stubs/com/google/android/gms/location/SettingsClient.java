// Stand-in for Google Play services' SettingsClient: the settings are met when Android's
// LocationManager has a location provider on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
	private final LocationManager locationManager;

	SettingsClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * This ignores the request and answers at once from the state of the GPS and network
	 * providers, whereas the real check is asynchronous.
	 */
	public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return new Task<>(null, null);
		}
		return new Task<>(null, new ResolvableApiException("location is off"));
	}
}
