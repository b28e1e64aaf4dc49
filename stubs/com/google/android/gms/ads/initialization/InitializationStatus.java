// Stand-in for Google Play services' InitializationStatus: what initialising the ads reports.
package com.google.android.gms.ads.initialization;

/**
 * This is an empty class here; the real InitializationStatus is an interface that reports each
 * adapter's state.
 */
public class InitializationStatus {
}
