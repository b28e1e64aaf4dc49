// Stand-in for Google Play services' AdRequest: an ad request to an ad server.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * The device ID is ignored here, unlike the real builder, which records it as a test
		 * device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
