/*
 * Shows the length of the day from dawn to sunset for the user's last known position and places a
 * sun icon on a semicircular dial by the time of day. updateView reads
 * MainActivity.lastUserPosition and passes it to the companion's calcDayLength. That method asks
 * MA6.owqaatNew for the day's times and turns them into hours, minutes and an arc angle.
 * updateView then writes the text and, once the dial has been measured, sets the icon's margins.
 * The computed times live in companion fields, so all instances share them and each call
 * overwrites them.
 */
package com.altezo.findqiblapro

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import info.eldedor.taqwim.Datime
import info.eldedor.taqwim.Dbl
import info.eldedor.taqwim.MA6
import info.eldedor.taqwim.Ntgr
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

public class DayLengthFragment : Fragment() {

    /**
     * Carries a position into calcDayLength, where only latitude and longitude are read, in
     * degrees, since both are scaled by MA6.DToR.
     */
    public class City(
        public var city_name: String, public var latitude: Double,
        public var longitude: Double, public var icon: Int
    )

    companion object{

        /**
         * Result of calcDayLength: whole hours and whole minutes from fajr to maghreb, and the
         * sun's place on the dial in radians, or -1.0 when local time is outside toloo to maghreb.
         */
        public class DayLengthData(public val hours: Int, public val minutes: Int, public val angle: Double){
        }
        /**
         * Companion state shared by every instance and rewritten on each calcDayLength call; the
         * four prayer times are hours after dt.jdUT0.
         */
        private var mCurrentDegree = 0f
        private var mCurrentSunPlace = 0.0
        private var fajr: Float = 0.0f
        private var toloo: Float = 0.0f
        private var maghreb: Float = 0.0f
        private var emsak : Float = 0.0f
        private val ARG_SECTION_NUMBER = "section_number"

        /**
         * Sets mainActivity directly on the new instance and keeps the section number in the
         * arguments bundle.
         */
        fun newInstance(mainActivity: MainActivity, sectionNumber: Int): DayLengthFragment {
            val fragment = DayLengthFragment()
            fragment.mainActivity = mainActivity
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }

        public fun calcDayLength(currentCity: City): DayLengthData {
            // Holders passed to owqaatNew; after the call, imsaak, fajr_dbl, toloo_dbl and
            // maghreb_dbl are read from them.
            val imsaak: Dbl = Dbl(0.0)
            val fajr_dbl: Dbl = Dbl(0.0)
            val toloo_dbl: Dbl = Dbl(0.0)
            val noon: Dbl = Dbl(0.0)
            val maghreb_dbl: Dbl = Dbl(0.0)
            val asr: Dbl = Dbl(0.0)
            val sunset: Dbl = Dbl(0.0)
            val isha: Dbl = Dbl(0.0)
            val midnight: Dbl = Dbl(0.0)
            val last_third: Dbl = Dbl(0.0)
            val first_third: Dbl = Dbl(0.0)
            val flags: Ntgr = Ntgr(0)

            val tz: TimeZone = TimeZone.getDefault()
            // Raw offset converted from milliseconds to hours and negated, so UTC+3 gives -3.0;
            // daylight saving is not part of the raw offset and is passed separately.
            val timezone = -(tz.getRawOffset().toDouble() / (1000 * 60 * 60))
            val daylight_saving = -MainActivity.getDaylightSaving()
            val dt: Datime =
                Datime(timezone, daylight_saving, 0)
            // Longitude is negated and latitude keeps its sign, both converted to radians; the
            // three constant arguments are passed as they stand.
            MA6.owqaatNew(
                dt.jdUT0, -MA6.DToR * currentCity.longitude, MA6.DToR * currentCity.latitude,
                1.0, -16.5, -2.0,
                imsaak, fajr_dbl, toloo_dbl, noon, maghreb_dbl, asr, sunset, isha, midnight, last_third,
                first_third, flags
            )
            // The difference from dt.jdUT0 is scaled by 24 to give hours after that reference.
            val maghreb_hours =
                ((maghreb_dbl.`val` - dt.jdUT0) * 24)
            Log.d("Maghreb", maghreb_hours.toString())
            val toloo_hours =
                ((toloo_dbl.`val` - dt.jdUT0) * 24)
            Log.d("toloo", toloo_hours.toString())
            val cal: Calendar = Calendar.getInstance()
            val hours = cal.get(Calendar.HOUR_OF_DAY)
            val minutes = cal.get(Calendar.MINUTE)
            // Clock time as fractional hours: 14:30 gives 14.5.
            val localTime = (hours.toFloat()) + ((minutes.toFloat()) / 60.0f)
            fajr =
                (((fajr_dbl.`val` - dt.jdUT0) * 24).toFloat())
            toloo =
                (((toloo_dbl.`val` - dt.jdUT0) * 24).toFloat())
            maghreb =
                (((maghreb_dbl.`val` - dt.jdUT0) * 24).toFloat())
            emsak =
                (((imsaak.`val` - dt.jdUT0) * 24).toFloat())
            val rawOffsetHours = tz.getRawOffset().toFloat() / (1000 * 60 * 60)
            // The two time zone terms cancel because timezone is minus rawOffsetHours: at UTC+3 and
            // 14:30, 14.5 − 3.0 + 3.0 = 14.5.
            var currentTime = (localTime - rawOffsetHours).toDouble()
            currentTime -= timezone
            Log.d("Current Time", currentTime.toString())
            var day_has_zero = false
            // The day branch runs only when local time is strictly between toloo and maghreb; at
            // exactly either moment the night branch runs.
            if (localTime > toloo && localTime < maghreb) {
                // Maps fajr to maghreb onto 90 to -90: with fajr 4.0, maghreb 20.0 and time 12.0,
                // -180 × 8/16 + 90 = 0.
                mCurrentSunPlace = (-180.0) * ((currentTime - fajr) / (maghreb - fajr)) + 90.0
                day_has_zero = true
            } else {
                // Divides by fajr - maghreb, which is negative when fajr is earlier in the day: at
                // 22.0 with the same times, 180 × 2/-16 - 90 = -112.5.
                mCurrentSunPlace = (180.0) * ((currentTime - maghreb) / (fajr - maghreb)) - 90.0
                day_has_zero = false
            }

            // this is the rotation angle for day and night
            mCurrentDegree = mCurrentSunPlace.toFloat()
            // The length runs from fajr, not toloo: 14.75 hours splits into 14 hours and 0.75 × 60
            // = 45 minutes, and floor drops the seconds.
            val len_fajr_maghreb : Float = maghreb - fajr
            val len_fajr_maghreb_h : Int = floor(len_fajr_maghreb.toDouble()).toInt()
            val minutesSum : Float = (len_fajr_maghreb - len_fajr_maghreb_h)*60.0f
            val len_fajr_maghreb_m : Int = floor(minutesSum.toDouble()).toInt()
            var angle = -1.0
            // The angle is the share of the fajr-to-maghreb span already passed, times π; at 12.0
            // with the times above it is π/2.
            if (day_has_zero) {
                angle = (Math.PI * ((currentTime - fajr) / (maghreb - fajr)) )
            }
            return DayLengthData(len_fajr_maghreb_h, len_fajr_maghreb_m, angle)
        }

    }
    private lateinit var mainActivity: MainActivity
    private var sundialHeight = 0
    private var sundialWidth = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_daylength, container, false)
    }


    public fun updateView() {
        // Does nothing until a position is known and the layout holding dayLengthText is in place.
        if (MainActivity.lastUserPosition != null && (view?.findViewById<TextView>(R.id.dayLengthText) != null)) {
            var currentCity =
                City(
                    "",
                    MainActivity.lastUserPosition!!.latitude, MainActivity.lastUserPosition!!.longitude, 0
                )
            var data : DayLengthData = calcDayLength(currentCity)
            view!!.findViewById<TextView>(R.id.dayLengthText).text = "Day Length : " + data.hours + " hours and " + data.minutes + " minutes"


            // Angles outside 0 to π, including the night value -1.0, hide the sun icon and show
            // the under-horizon text.
            if (data.angle < 0 || data.angle > Math.PI) {
                val icon =
                    view!!.findViewById<ImageView>(R.id.sun_on_daylen)
                icon.visibility = View.GONE

                val underHorizon =
                    view!!.findViewById<TextView>(R.id.sun_under_horizon)
                underHorizon.visibility = View.VISIBLE
            } else {
                val icon =
                    view!!.findViewById<ImageView>(R.id.sun_on_daylen)
                icon.visibility = View.VISIBLE

                val underHorizon =
                    view!!.findViewById<TextView>(R.id.sun_under_horizon)
                underHorizon.visibility = View.GONE
            }

            val iView = view!!.findViewById<ImageView>(R.id.sundial)

            // Measured sizes are 0 before layout, so placement waits for the pre-draw pass. The
            // listener removes itself, so it runs once per updateView call, and returning true
            // lets the frame draw.
            iView.viewTreeObserver.addOnPreDrawListener( object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    iView.viewTreeObserver.removeOnPreDrawListener(this)
                    sundialHeight = iView.measuredHeight
                    sundialWidth = iView.measuredWidth

                    val sunOnDaylen =
                        view!!.findViewById<ImageView>(R.id.sun_on_daylen)
                    val lp = sunOnDaylen.getLayoutParams() as ConstraintLayout.LayoutParams
                    val ratio = 0.5f
                    val y_ratio = 0.8f

                    // Both margins scale by the dial width. With width 1000 and angle π/2, left is
                    // 500 minus half the icon width and top is 526 - 440 = 86. At an angle near 0,
                    // left drops to 100 minus half the icon width and top is 526, so the sun
                    // travels a left-to-right arc.
                    lp.setMargins(
                        ((sundialWidth / 2) + (sundialWidth * ratio * y_ratio * cos(
                            Math.PI - data.angle
                        ))).toInt() - sunOnDaylen.width / 2,
                        (sundialWidth / 1.9 - sundialWidth * ratio * y_ratio * 1.1 * sin(
                            Math.PI - data.angle
                        )).toInt(),
                        0,
                        0
                    )
                    sunOnDaylen.setLayoutParams(lp)
                    return true
                }
            })

        }

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here because updateView needs the inflated view.
        updateView()
    }


    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }
}
