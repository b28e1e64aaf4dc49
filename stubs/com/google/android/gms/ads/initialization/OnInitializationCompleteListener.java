// Stand-in for Google Play services' OnInitializationCompleteListener: told when the ads are
// initialised.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
