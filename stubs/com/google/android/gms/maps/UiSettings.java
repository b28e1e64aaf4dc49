// Stand-in for Google Play services' UiSettings: keeps the map's control flags.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean myLocationButtonEnabled = true;

	public boolean isMyLocationButtonEnabled() {return myLocationButtonEnabled;}
	public void setMyLocationButtonEnabled(boolean enabled) {myLocationButtonEnabled = enabled;}
}
