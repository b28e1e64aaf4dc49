// Stand-in for Google Play services' AdView: there is no ad server here, so every ad request
// fails with no fill (3).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This never requests an ad: it always posts failure code 3 (no fill) to the main thread,
	 * whereas the real AdView asks the ad server.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
		});
	}

	public AdListener getAdListener() {return adListener;}
	public void setAdListener(AdListener adListener) {this.adListener = adListener;}
}
