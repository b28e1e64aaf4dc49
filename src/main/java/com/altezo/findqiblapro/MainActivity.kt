/*
 * Shows the direction of prayer (Qibla) for the user's position on a map, along with that day's
 * prayer times. The activity first checks the location settings and permission, then receives
 * fused location updates. For each fix it stores the position in shared companion state, rebuilds
 * the prayer-times panel, recentres the map and places an arrow marker rotated toward the Qibla
 * bearing that MA6 computes. Updates start after a successful settings check and on every resume,
 * and they stop on pause. The nested PrayerTimesFragment reads the stored position, so that
 * position must be set before the fragment is created.
 */
package com.altezo.findqiblapro

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import info.eldedor.taqwim.Datime
import info.eldedor.taqwim.Dbl
import info.eldedor.taqwim.MA6
import info.eldedor.taqwim.Ntgr

import java.util.Date
import java.util.Locale
import java.util.TimeZone

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity() {

    companion object {

        const val RC_LOCATION = 100

        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * Returns the current daylight-saving shift in whole hours, or 0 outside daylight time.
         * Integer division truncates, so a 3600000 ms saving gives 1 and a 1800000 ms saving gives
         * 0.
         */
        fun getDaylightSaving(): Int {
            val daylightSaving: Int
            val date = Date()
            if (TimeZone.getDefault().inDaylightTime(date)) {
                daylightSaving = TimeZone.getDefault().dstSavings / 3600000
            } else {
                daylightSaving = 0
            }

            return daylightSaving
        }


        /**
         * Lives in the companion, so it is shared across instances. Calls on it are null-safe, so
         * while it is null no camera move happens and no marker is added.
         */
        var mMap: GoogleMap? = null

        /**
         * Last computed Qibla bearing in degrees from north, kept so updateMarker can re-rotate
         * the marker without recomputing it.
         */
        var mQebleDegree: Float = 0f

        /**
         * Most recent fix. PrayerTimesFragment dereferences it with !!, and showQibla assigns it
         * before creating that fragment.
         */
        var lastUserPosition: LatLng? = null

    }

    /**
     * Only one arrow marker exists at a time, because showQibla removes this one before adding its
     * replacement.
     */
    var currentLocationMarker: Marker? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var locationRequest: LocationRequest? = null

    /**
     * Constant true, so onResume restarts updates every time.
     */
    private val requestingLocationUpdates = true
    private val REQUEST_CHECK_SETTINGS = 110
    private var mShareActionProvider: ShareActionProvider? = null

    /**
     * Gives the compass and map fragments a back-reference to this activity, then builds the
     * location request and runs the settings check. Updates begin only once that check succeeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        (supportFragmentManager.findFragmentById(R.id.frag_compass) as CompassFragment).mainActivity = this

        (supportFragmentManager.findFragmentById(R.id.frag_map) as MapFragment).mainActivity = this

        // Created before initLocationUpdate, because the settings success path reaches
        // startLocationUpdates, which uses this client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        initLocationUpdate()

        // The banner opens a fixed store listing through ACTION_VIEW, in whichever app handles the
        // link.
        findViewById<ImageButton>(R.id.ar_banner).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.qiblaar"))
            startActivity(intent)
        }

        MobileAds.initialize(this, OnInitializationCompleteListener {})

        // The request registers a fixed test device id, so that device receives test ads.
        val adRequest = AdRequest.Builder()
                .addTestDevice("C2863D93046917EAD62A7B7F3ADD06FD")
                .build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        Log.d("FINDQIBLALOG", "trying to load ad")

        // The listener only logs loads, opens, clicks and failure codes; the other events do
        // nothing.
        findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("FINDQIBLALOG", "failed : " + errorCode)
            }

            override fun onAdOpened() {
                Log.d("FINDQIBLALOG", "opened")
            }

            override fun onAdClicked() {
                Log.d("FINDQIBLALOG", "clicked")
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
            }

            override fun onAdLoaded() {
                Log.d("FINDQIBLALOG", "loaded")
            }

        }

    }

    private fun initLocationUpdate() {
        // Runs for each delivered batch and ignores a null result. When a batch holds several
        // locations, showQibla runs once per location, so the last one decides the stored position
        // and the marker.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) return

                for (location in locationResult.locations) {
                    val userPosition = LatLng(location.latitude, location.longitude)

                    showQibla(userPosition)
                }
            }
        }

        createLocationRequest() // does both: create locationRequest and register its updates

    }

    /**
     * Order matters: the position is stored first so the day-length and prayer fragments read the
     * new fix, and the old marker is removed before its replacement is added. Exceptions are
     * caught here, so a failure partway leaves the earlier steps in effect.
     */
    private fun showQibla(pUserPosition: LatLng) {
        try {

            lastUserPosition = pUserPosition
            (supportFragmentManager.findFragmentById(R.id.frag_daylength) as DayLengthFragment).updateView()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.prayer_times, PrayerTimesFragment.newInstance(0)).commit()

            currentLocationMarker?.remove()

            // Zoom 16 keeps the arrow at street level around the user.
            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(pUserPosition, 16f))

            // MA6.qeble takes the longitude negated and in radians, the same east-negative
            // convention as longRad in PrayerTimesFragment. For example, longitude 51.4 becomes
            // about -0.897 rad. The result comes back in radians and is converted to degrees.
            mQebleDegree = Math.toDegrees(MA6.qeble(-Math.toRadians(pUserPosition.longitude),
                    Math.toRadians(pUserPosition.latitude))).toFloat()
            // The title shows only the integer part, so 123.7 degrees appears as 123.
            val txt = String.format(Locale.getDefault(), "%s : %d%s",
                    getString(R.string.qibla_from_north), mQebleDegree.toInt(), getString(R.string.degrees))

            val qebleIcon = BitmapDescriptorFactory.fromResource(R.mipmap.qibla_arrow)
            currentLocationMarker = mMap?.addMarker(MarkerOptions()
                    .position(pUserPosition)
                    .title(txt)
                    .icon(qebleIcon))

            // Marker rotation is measured against the screen, so the camera bearing is subtracted:
            // a Qibla of 120 on a map turned to 30 gives 90. The marker came from mMap, so mMap is
            // non-null whenever this block runs.
            currentLocationMarker?.let {
                it.rotation = mQebleDegree - mMap?.cameraPosition?.bearing!!
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Re-applies the showQibla rotation formula using the stored mQebleDegree and the current
     * bearing. Does nothing while no marker exists.
     */
    fun updateMarker() {
        currentLocationMarker?.let {
            it.rotation = mQebleDegree - mMap?.cameraPosition?.bearing!!
        }
    }

    /**
     * Asks for updates about every 10 s, no faster than every 5 s, at balanced power. It then
     * checks whether the device settings satisfy that request.
     */
    fun createLocationRequest() {

        locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest!!)

        // Make sure the location settings are satisfied, otherwise ask the user to resolve them
        val client = LocationServices.getSettingsClient(this)
        client.checkLocationSettings(builder.build()).addOnSuccessListener {
            startLocationUpdates()
        }.addOnFailureListener {
            // Only resolvable failures show the system dialog, tagged with REQUEST_CHECK_SETTINGS.
            // Other failures leave updates unstarted here.
            if (it is ResolvableApiException) {
                try {
                    it.startResolutionForResult(this@MainActivity, REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                }

            }
        }


    }

    /**
     * If the permission is missing, EasyPermissions asks for it. Once RC_LOCATION is granted, the
     * annotation makes the library call this method again, and that second pass registers the
     * updates.
     */
    @AfterPermissionGranted(RC_LOCATION)
    private fun startLocationUpdates() {
        if (EasyPermissions.hasPermissions(this, *perms)) {
            fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.need_location_permission), RC_LOCATION, *perms)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // Returning true marks the item as handled, so the superclass is skipped.
        if (id == R.id.action_contact)
        {
            sendEmail()
            return true
        }

        if (id == R.id.action_share_it) {
            shareIT()
            return true
        }

        return super.onOptionsItemSelected(item)

    }

    /**
     * Opens a chooser with the app name as the subject and a promotional string as the body.
     */
    private fun shareIT() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareBody = getString(R.string.lets_know_about_qibla_app)
        val shareSub = resources.getString(R.string.app_name)

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    fun createShareIntent(shareText: String): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        return shareIntent
    }

    /**
     * Sets only a subject line, then lets the user pick the sending app from a chooser.
     */
    private fun sendEmail() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareSub = "Contact Example Team about Qibla"

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)

        startActivity(Intent.createChooser(sharingIntent, "Send Email"))
    }

    override fun onResume() {
        super.onResume()
        // Also runs the permission check, so returning from the settings screen re-evaluates it.
        if (requestingLocationUpdates) startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    private fun stopLocationUpdates() {
        // The guard covers a callback that was never built; otherwise the same callback object
        // registered earlier is removed.
        if (locationCallback == null) {
            return
        }
        fusedLocationClient?.removeLocationUpdates(
                locationCallback)
    }

    /**
     * Positions 0 to 2 map to fixed fragments. Positions 3 and 4 fall to the else branch and get
     * MoonFragment with 5 and 6.
     */
    inner class SectionsPagerAdapter(fm: androidx.fragment.app.FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return when(position) {
                0 -> DayLengthFragment.newInstance(this@MainActivity, position)
                1 -> MapFragment.newInstance(this@MainActivity)
                2 -> CompassFragment.newInstance(this@MainActivity, position + 1)
                else -> {
                    MoonFragment.newInstance(position + 2)
                }

            }
        }

        override fun getCount(): Int {
            return 5
        }


    }

    /**
     * Computes the day's prayer times for MainActivity.lastUserPosition and fills the fajr,
     * sunrise, noon and sunset rows of its layout.
     */
    class PrayerTimesFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_prayertimes, container, false)

            val today: Double

            // Mutable holders that start at 0. MA6.owqaatNew fills each with a Julian Day as an
            // out parameter.
            val fajrJd = Dbl(0.0)
            val tolouJd = Dbl(0.0)
            val noonJd = Dbl(0.0)
            val asrJd = Dbl(0.0)
            val sunsetJd = Dbl(0.0)
            val aghribJd = Dbl(0.0)
            val ishaJd = Dbl(0.0)
            val midnightJd = Dbl(0.0)
            val lastThirdJd = Dbl(0.0)
            val firstThirdJd = Dbl(0.0)
            val imsakJd = Dbl(0.0)

            // Packed flags written by owqaatNew, two bits per event, decoded after the call.
            val mOFlags = Ntgr(0)

            var offset: Double

            val tz = TimeZone.getDefault()
            // For example, a raw offset of 12600000 ms becomes 3.5 hours.
            offset = tz.rawOffset.toDouble()
            // raw offset is in milliseconds, convert it to hours
            offset /= 3.6e6
            val daylightSaving = MainActivity.getDaylightSaving()

            // Datime gets the zone offset and DST hours negated, so UTC+3:30 with no DST passes
            // -3.5 and 0. Its jdUT0 is the base that every time below is measured from.
            val gmtDatime = Datime(-offset, -daylightSaving, 0)
            today = gmtDatime.jdUT0        /* Julian Day for the requested day. */
            // Longitude is negated before conversion, the same convention used for MA6.qeble in
            // showQibla.
            val longRad = -MainActivity.lastUserPosition!!.longitude * MA6.DToR
            val latRad = MainActivity.lastUserPosition!!.latitude * MA6.DToR

            // The out slots are, in order: imsak, fajr, tolou, noon, aghrib, asr, sunset, isha,
            // midnight, last third and first third. Only four of them are displayed.
            owqaatNew(today, longRad, latRad, 1.0, -16.5, -2.0, imsakJd, fajrJd, tolouJd, noonJd, aghribJd, asrJd, sunsetJd, ishaJd, midnightJd, lastThirdJd, firstThirdJd, mOFlags)

            // Bits 0-1 hold tolou, 2-3 aghrib and 4-5 fajr. For example, a value of 25 gives tolou
            // 1, aghrib 2 and fajr 1.
            val tolouFlag = mOFlags.`val` and 3
            val aghribFlag = (mOFlags.`val` and 12) / 4
            val fajrFlag = (mOFlags.`val` and 48) / 16

            // Subtracting jdUT0 turns each Julian Day into a fraction of a day after the base,
            // which is what paintTime formats.
            val fajrText = paintTime(fajrFlag, fajrJd.`val` - gmtDatime.jdUT0, false)
            val tolouText = paintTime(tolouFlag, tolouJd.`val` - gmtDatime.jdUT0, false)
            val noonText = paintTime(0, noonJd.`val` - gmtDatime.jdUT0, true)
            val aghribText = paintTime(aghribFlag, aghribJd.`val` - gmtDatime.jdUT0, false)

            rootView.findViewById<View>(R.id.fajr).findViewById<TextView>(R.id.prayer_time).text = fajrText
            rootView.findViewById<View>(R.id.toloo).findViewById<TextView>(R.id.prayer_time).text = tolouText
            rootView.findViewById<View>(R.id.zohr).findViewById<TextView>(R.id.prayer_time).text = noonText
            rootView.findViewById<View>(R.id.maghrib).findViewById<TextView>(R.id.prayer_time).text = aghribText

            val city = DayLengthFragment.City(
                    "",
                    MainActivity.lastUserPosition!!.latitude,
                    MainActivity.lastUserPosition!!.longitude,
                    0)

            DayLengthFragment.calcDayLength(city)




            return rootView
        }

        /**
         * Pass-through that forwards every argument and out-holder unchanged to MA6.owqaatNew.
         */
        private fun owqaatNew(jd: Double, longRad: Double, latRad: Double, a: Double, b: Double, c: Double,
                              d0: Dbl, d1: Dbl, d2: Dbl, d3: Dbl, d4: Dbl, d5: Dbl, d6: Dbl, d7: Dbl, d8: Dbl,
                              d9: Dbl, d10: Dbl, flags: Ntgr) {
            MA6.owqaatNew(jd, longRad, latRad, a, b, c, d0, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10, flags)
        }

        override fun onResume() {
            super.onResume()
        }

        override fun onPause() {
            super.onPause()
        }

        /**
         * Flags 1 and 2 each produce their own placeholder, and a negative time a third one.
         * Otherwise the day fraction is printed as hours and zero-padded minutes.
         */
        private fun paintTime(flg: Int, time: Double, isZohr: Boolean): String {

            var time = time
            val retString: String
            if (flg == 1) {
                retString = "++  :  ++"
            } else if (flg == 2) {
                retString = "--  :  --"
            } else if (time < 0) {
                retString = "**  :  **"
            } else {
                // shift noon by 89 seconds
                if (isZohr) time += 0.0010300925925925926
                // Both parts truncate rather than round: 0.5 gives 12 hours and 720 % 60 = 0, so
                // "12:00". 0.2535 gives 6 hours and 365 % 60 = 5, so "6:05".
                retString = String.format("%d:%02d", (time * 24).toInt(), (time * 1440).toInt() % 60)
            }
            // trim leading and trailing whitespace
            var i = 0
            var j = retString.length - 1
            var leadingFound = false
            while (i <= j) {
                val ch = if (leadingFound) retString[j] else retString[i]
                if (ch <= ' ') {
                    if (leadingFound)
                        --j
                    else
                        ++i
                } else {
                    if (leadingFound) break
                    leadingFound = true;
                }
            }
            return retString.substring(i, j + 1)
        }

        companion object {
            private var ARG_SECTION_NUMBER = "section_number"

            /**
             * Stores the section number in the arguments bundle so it is restored with the
             * fragment.
             */
            fun newInstance(sectionNumber: Int): PrayerTimesFragment {
                val fragment = PrayerTimesFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
