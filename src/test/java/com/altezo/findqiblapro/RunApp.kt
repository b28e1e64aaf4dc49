/*
 * Runs the app once with a GPS fix taken from system properties and one compass reading, then
 * prints every visible text and the marker title for a person to read; nothing is asserted.
 */
package com.altezo.findqiblapro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part: starts the app, grants the location permission, gives it the GPS fix from
 * -Dlat and -Dlng and one compass reading, and prints what the screen shows. Not matched by
 * surefire's default includes; run with: mvn -B test -Dtest=RunApp -Dlat=21.4225 -Dlng=39.8262
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Device.start().get()
        val lat = System.getProperty("lat", "21.4225").toDouble()
        // Without -Dlat and -Dlng, the fix is the same point as MA6's Kaaba constants, written
        // here east-positive.
        val lng = System.getProperty("lng", "39.8262").toDouble()
        Device.fix(lat, lng)
        // The field lies along the device's top edge, so the top points to magnetic north.
        Device.readCompass(floatArrayOf(0f, 22f, -40f))

        println("Fix: $lat, $lng")
        printTexts(activity.window.decorView)
        println("Map marker: ${activity.currentLocationMarker?.title}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so a hidden container's whole
        // subtree is skipped; buttons are TextViews, so their labels print as well.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
