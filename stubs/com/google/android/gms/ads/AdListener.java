// Stand-in for Google Play services' AdListener: told what became of an ad; each callback is
// empty for the app to override.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClicked() {}
	public void onAdLeftApplication() {}
	public void onAdClosed() {}
	public void onAdLoaded() {}
}
