// Stand-in for Google Play services' MapView: no map renderer here, so it draws nothing and
// hands out an in-memory GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		// Each call hands out a new, empty GoogleMap, so state set on one is not seen by the next;
		// the real view keeps one map.
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap()));
	}

	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onLowMemory() {}
}
