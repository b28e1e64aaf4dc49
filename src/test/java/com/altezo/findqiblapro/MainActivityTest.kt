/*
 * Robolectric tests that start MainActivity through Device and check what the user sees and which
 * activities the app starts. They cover the panels and menu, the location permission and GPS
 * listener across the lifecycle, the map marker, the compass rotations, the day-length,
 * prayer-time and moon panels, and the menu, banner and ad actions. Expected astronomical values
 * come from the same MA6 calls, fed with the fix's coordinates turned into west-positive radians.
 * resetApp sets UTC and clears the static last position, which would otherwise carry from one test
 * to the next.
 */
package com.altezo.findqiblapro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import info.eldedor.taqwim.Datime
import info.eldedor.taqwim.Dbl
import info.eldedor.taqwim.MA6
import info.eldedor.taqwim.Ntgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are in degrees and east-positive, as Android's Location holds them; the MA6 calls
     * below negate the longitude and convert to radians.
     */
    private val tehranLat = 35.6892
    private val tehranLng = 51.3890

    @Before
    fun resetApp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        MainActivity.lastUserPosition = null
    }

    @Test
    fun startShowsThePanelsAndTheMenu() {
        val activity = Device.start().get()
        // Each fragment must exist, or !! fails, and its view must be shown, which also needs
        // every ancestor to be visible.
        for (id in intArrayOf(R.id.frag_compass, R.id.frag_map, R.id.frag_daylength, R.id.frag_moon, R.id.frag_daynight)) {
            assertTrue(activity.supportFragmentManager.findFragmentById(id)!!.requireView().isShown)
        }
        assertTrue(activity.findViewById<View>(R.id.ar_banner).isShown)
        assertTrue(activity.findViewById<View>(R.id.adView).isShown)
        assertNotNull(activity.supportActionBar)
        // The action bar's toolbar is found by the appcompat id to reach its menu items and their
        // titles.
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertEquals("Contact", menu.findItem(R.id.action_contact).title)
        assertEquals("Share", menu.findItem(R.id.action_share_it).title)
    }

    @Test
    fun locationIsAskedForThenFollowedWhileResumed() {
        val controller = Device.start(grantLocation = false)
        val activity = controller.get()
        // Robolectric records the permission request instead of showing a dialog, so the test
        // answers it itself below.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Only the low 16 bits are compared, so any bits set above them while the request is
        // routed do not matter.
        assertEquals(MainActivity.RC_LOCATION, asked.requestCode and 0xffff)
        // Without the permission, no GPS listener is registered.
        assertTrue(shadowOf(Device.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted first and the result is then delivered by hand, as the system
        // would do after the user's choice.
        activity.onRequestPermissionsResult(MainActivity.RC_LOCATION, MainActivity.perms,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        Device.fix(tehranLat, tehranLng)
        assertEquals(tehranLat, MainActivity.lastUserPosition!!.latitude, 1e-9)

        controller.pause()
        // Pausing removes the GPS listener, and resuming registers one again.
        assertTrue(shadowOf(Device.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        controller.resume()
        assertFalse(shadowOf(Device.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun locationOffOpensTheSettingsScreen() {
        // Location is turned off before start, so the activity finds it off as it starts.
        shadowOf(Device.locationManager).setLocationEnabled(false)
        val activity = Device.start().get()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        assertEquals(110, started.requestCode)
    }

    @Test
    fun eachFixPutsOneQiblaMarkerOnTheMap() {
        val activity = Device.start().get()
        Device.fix(tehranLat, tehranLng)
        // The expected bearing in degrees, computed from the negated longitude with both angles in
        // radians.
        val qibla = Math.toDegrees(MA6.qeble(-Math.toRadians(tehranLng), Math.toRadians(tehranLat)))
        val map = MainActivity.mMap!!
        val marker = activity.currentLocationMarker!!
        assertEquals(tehranLat, marker.position.latitude, 1e-9)
        assertEquals(tehranLng, map.cameraPosition.target.longitude, 1e-9)
        // The title shows the bearing truncated to whole degrees.
        assertEquals("Qibla from north : ${qibla.toInt()}°", marker.title)
        // The marker turns by the bearing less the camera's bearing, so it points at the qibla on
        // a rotated map; the tolerance is 1e-3° because rotation is a float.
        assertEquals(qibla - map.cameraPosition.bearing, marker.rotation.toDouble(), 1e-3)

        Device.fix(51.5074, -0.1278)
        // The map's private markers list, read by reflection, must hold only the current marker
        // after the second fix.
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<*>
        assertEquals(listOf(activity.currentLocationMarker), markers)
        assertEquals(51.5074, activity.currentLocationMarker!!.position.latitude, 1e-9)

        // a map panel made again by the system, with no newInstance, still gets the marker
        activity.supportFragmentManager.beginTransaction().add(R.id.prayer_times, MapFragment()).commitNow()
        ShadowLooper.idleMainLooper()
        Device.fix(tehranLat, tehranLng)
        assertEquals(tehranLat, activity.currentLocationMarker!!.position.latitude, 1e-9)
    }

    @Test
    fun compassTurnsDialNeedleSunAndMoon() {
        // A zone other than UTC: the sun and moon positions expected below are worked from UT
        // alone, so the panel's angles must not depend on the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        val activity = Device.start().get()
        Device.fix(tehranLat, tehranLng)
        // the field along the device's right edge: its top points west, so the dial turns by -270°
        Device.readCompass(floatArrayOf(22f, 0f, -40f))
        val qibla = MainActivity.mQebleDegree
        // The text gives the angle counter-clockwise from north; for example, a qibla of 233.6°
        // truncates to 233 and reads 127°.
        assertEquals("${360 - qibla.toInt()}° from north to the left", activity.findViewById<TextView>(R.id.degrees).text)

        // last_degree maps each turned ImageView to its last rotation in degrees.
        val turned = (activity.supportFragmentManager.findFragmentById(R.id.frag_compass) as CompassFragment).last_degree
        fun turn(id: Int) = turned[activity.findViewById<ImageView>(id)!!]!!.toDouble()
        // The dial turns by the heading, the needle by the heading plus the qibla, and the sun and
        // moon by the heading plus their azimuths, each within 0.5°.
        assertEquals(-270.0, turn(R.id.compassBody), 0.5)
        assertEquals(qibla - 270.0, turn(R.id.compassNeedle), 0.5)
        // This is the UT Julian Day now: the same sum as MA6.rtcToJd, without the zone offset.
        val ut = System.currentTimeMillis() / 86400000.0 + 2440587.5
        val azimuth = Dbl(0.0)
        // Refraction changes only the altitude, so it cannot move the azimuth; the altitude holder
        // is not checked.
        MA6.plntHor(ut, 0, -Math.toRadians(tehranLng), Math.toRadians(tehranLat), 0.0, azimuth, Dbl(0.0), true)
        assertEquals(Math.toDegrees(azimuth.`val`) - 270.0, turn(R.id.sun), 0.5)
        MA6.mnHor(ut, -Math.toRadians(tehranLng), Math.toRadians(tehranLat), 0.0, azimuth, Dbl(0.0), true)
        assertEquals(Math.toDegrees(azimuth.`val`) - 270.0, turn(R.id.moon), 0.5)

        // a compass made again by the system, with no newInstance, turns too
        val remade = CompassFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.prayer_times, remade).commitNow()
        Device.readCompass(floatArrayOf(22f, 0f, -40f))
        assertEquals(-270.0, remade.last_degree[activity.findViewById<ImageView>(R.id.compassBody)]!!.toDouble(), 0.5)
    }

    /** Today's times in UTC hours at the place: fajr, sunrise, noon and maghrib, and the flags. */
    private fun todaysTimes(lat: Double, lng: Double): Pair<DoubleArray, Int> {
        val d = Array(11) { Dbl(0.0) }
        val flags = Ntgr(0)
        val jd0 = Datime(0.0, 0, 0).jdUT0
        // The asr factor is 1, fajr is at -16.5° and maghrib at -2°, the same settings MA6Test
        // uses.
        MA6.owqaatNew(jd0, -Math.toRadians(lng), Math.toRadians(lat), 1.0, -16.5, -2.0,
                d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], flags)
        // This keeps d1 to d4, which are fajr, sunrise, noon and maghrib, as hours after jd0; a
        // noon at jd0 + 0.5 becomes 12.
        return Pair(doubleArrayOf(d[1].`val`, d[2].`val`, d[3].`val`, d[4].`val`).map { (it - jd0) * 24 }.toDoubleArray(), flags.`val`)
    }

    @Test
    fun dayLengthShowsTheSunByDayAndTheHorizonTextByNight() {
        val activity = Device.start().get()
        // Hours into the current UT day, for example 9.0 at 09:00 UT.
        val utHours = System.currentTimeMillis() % 86400000 / 3600000.0
        // on the equator where it is noon now
        val noonLng = (15 * (12 - utHours) + 540) % 360 - 180
        Device.fix(0.0, noonLng)
        val (times, _) = todaysTimes(0.0, noonLng)
        val minutes = Regex("Day Length : (\\d+) hours and (\\d+) minutes")
                .matchEntire(activity.findViewById<TextView>(R.id.dayLengthText).text)!!.groupValues
        // The shown day length is checked against maghrib minus fajr, both in minutes, within one
        // minute.
        assertEquals((times[3] - times[0]) * 60, minutes[1].toDouble() * 60 + minutes[2].toDouble(), 1.0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sun_on_daylen).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sun_under_horizon).visibility)

        // This is the meridian 180° away, where it is near midnight: 45 gives 405 % 360 - 180 =
        // -135.
        Device.fix(0.0, (noonLng + 360) % 360 - 180)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sun_on_daylen).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sun_under_horizon).visibility)
    }

    @Test
    fun prayerTimesShowTodaysTimesOrWhereTheSunNeverCrosses() {
        val activity = Device.start().get()
        // Tehran crosses all three altitudes, while at 89.9° north the sun stays up or down all
        // day, depending on the season.
        for ((lat, lng) in listOf(Pair(tehranLat, tehranLng), Pair(89.9, 0.0))) {
            Device.fix(lat, lng)
            val (times, flags) = todaysTimes(lat, lng)
            // The two-bit codes follow row order: fajr from bits 4-5, sunrise from bits 0-1, noon
            // always 0, and maghrib from bits 2-3. Flags 21 give 1, 1, 0, 1.
            val rowFlags = intArrayOf(flags shr 4 and 3, flags and 3, 0, flags shr 2 and 3)
            val rows = intArrayOf(R.id.fajr, R.id.toloo, R.id.zohr, R.id.maghrib)
            for (i in 0..3) {
                val shown = activity.findViewById<View>(R.id.prayer_times).findViewById<View>(rows[i])
                        .findViewById<TextView>(R.id.prayer_time).text.toString()
                when (rowFlags[i]) {
                    1 -> assertEquals("++  :  ++", shown)
                    2 -> assertEquals("--  :  --", shown)
                    else -> {
                        // Otherwise the hh:mm text, read as UT because the default zone is UTC,
                        // must be within 2 minutes of MA6's time.
                        val (h, m) = shown.split(":").map { it.toInt() }
                        assertEquals(times[i] * 60, h * 60.0 + m, 2.0)
                    }
                }
            }
        }
    }

    @Test
    fun moonPanelShowsTodaysLunarDay() {
        val activity = Device.start().get()
        val day = Dbl(0.0)
        // This is today's lunar day with its fraction; toInt below truncates it to an index from 1
        // to 30.
        MA6.jdToQmr(MA6.rtcToJd(), Ntgr(0), Ntgr(0), day)
        val picture = intArrayOf(1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 10, 10, 11, 12, 13, 14, 15, 16, 16, 17, 18, 19, 20, 20,
                21, 22, 22, 23, 24)[day.`val`.toInt()]
        val shown = shadowOf((activity.supportFragmentManager.findFragmentById(R.id.frag_moon)!!.requireView() as ImageView).drawable).createdFromResId
        // The expected resource name is built from the picture number; for example, day 15 gives
        // 12 and so moonphase__0011_12.
        assertEquals(String.format("moonphase__%04d_%d", picture - 1, picture), activity.resources.getResourceEntryName(shown))
    }

    @Test
    fun dayNightViewGetsItsPage() {
        val activity = Device.start().get()
        // Robolectric keeps the last loadData call on the WebView, with its MIME type and content.
        val page = shadowOf(activity.supportFragmentManager.findFragmentById(R.id.frag_daynight)!!.requireView() as WebView).lastLoadData
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.startsWith("<img"))
        // newInstance with an argument must give a DayNightFragment.
        val made: Fragment = DayNightFragment.newInstance(6)
        assertTrue(made is DayNightFragment)
    }

    @Test
    fun menuOpensContactAndShareChoosers() {
        val activity = Device.start().get()
        shadowOf(activity).clickMenuItem(R.id.action_contact)
        var chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the real intent, which carries the subject.
        var sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Contact Example Team about Qibla", sent.getStringExtra(Intent.EXTRA_SUBJECT))

        shadowOf(activity).clickMenuItem(R.id.action_share_it)
        chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE))
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(activity.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(activity.getString(R.string.lets_know_about_qibla_app), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun arBannerOpensTheStorePage() {
        val activity = Device.start().get()
        // Clicking the banner must start a view intent with exactly this address.
        activity.findViewById<ImageButton>(R.id.ar_banner).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.qiblaar", opened.dataString)
    }

    @Test
    fun adBannerAsksForAnAdAndHearsTheAnswer() {
        Device.start()
        val logged = ShadowLog.getLogsForTag("FINDQIBLALOG").map { it.msg }
        // Starting the activity alone must log exactly these two messages under the tag, in this
        // order: the ad request and then a failure with code 3.
        assertEquals(listOf("trying to load ad", "failed : 3"), logged)
    }
}
