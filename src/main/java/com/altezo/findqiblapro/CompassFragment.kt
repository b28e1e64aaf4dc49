/*
 * Turns the phone's accelerometer and magnetic field readings into a heading and rotates the
 * compass images to match. onSensorChanged keeps the latest reading of each sensor. Once both have
 * arrived, it derives the azimuth and hands its negation to rotateCompassTo. At most about twice a
 * second, that method updates the qibla text and turns the dial and the qibla needle, plus the sun
 * and moon icons when a user position is known. rotateIt animates each image from the angle it was
 * last sent to, kept per view in last_degree, and onCreateView must run before onResume because it
 * fetches the sensor manager and sensors that onResume registers.
 */
package com.altezo.findqiblapro

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import info.eldedor.taqwim.Dbl
import info.eldedor.taqwim.MA6

import java.util.Calendar
import java.util.Locale

class CompassFragment : Fragment(), SensorEventListener {

    private var degrees_label: TextView? = null
    private var lastUpdate: Long = 0
    private var lastSensorTime: Long = 0
    private lateinit var mSensorManager: SensorManager

    private var mAccelerometer: Sensor? = null
    private var mMagnetometer: Sensor? = null

    /**
     * Latest raw readings, copied out of each event; the two flags below stay false until the
     * matching sensor has delivered at least once.
     */
    private val mLastAccelerometer = FloatArray(3)
    private val mLastMagnetometer = FloatArray(3)
    private var mLastAccelerometerSet = false
    private var mLastMagnetometerSet = false

    /**
     * Rotation matrix and azimuth, pitch and roll buffers, reused on every computed update.
     */
    private val mR = FloatArray(9)
    private val mOrientation = FloatArray(3)

    lateinit var mainActivity: MainActivity

    private var mCurrentDegree = 0f
    /**
     * Angle each image was last sent to, read by rotateIt as the start of its next turn.
     */
    var last_degree: MutableMap<ImageView, Float> = LinkedHashMap()

    companion object {
        private val ARG_SECTION_NUMBER = "section_number"
        fun newInstance(mainActivity: MainActivity, sectionNumber:Int): CompassFragment {
            val fragment = CompassFragment()
            fragment.mainActivity = mainActivity
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

     override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         val view = inflater.inflate(R.layout.fragment_compass, container, false)
         // Replaces the activity passed to newInstance with the host, which must be a MainActivity
         // or the cast throws.
         mainActivity = requireActivity() as MainActivity
         degrees_label = view.findViewById(R.id.degrees)

         mSensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
         mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
         mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

         lastUpdate = System.currentTimeMillis()
         return  view
     }

    override fun onResume() {
        super.onResume()
        // Listening happens only while resumed; onPause removes both registrations so readings
        // stop when the fragment is not in front.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME)
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onPause() {
        super.onPause()
        mSensorManager.unregisterListener(this, mAccelerometer)
        mSensorManager.unregisterListener(this, mMagnetometer)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {

        if (event?.sensor == mAccelerometer) {
            System.arraycopy(event?.values, 0, mLastAccelerometer, 0, event?.values?.size!!)
            mLastAccelerometerSet = true
        } else if (event?.sensor == mMagnetometer) {
            System.arraycopy(event?.values, 0, mLastMagnetometer, 0, event?.values?.size!!)
            mLastMagnetometerSet = true
        }

        // No heading is computed until both sensors have reported at least once.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer)
            SensorManager.getOrientation(mR, mOrientation)
            val azimuthInRadians = mOrientation[0]
            // getOrientation gives the azimuth in radians from -π to π; adding 360 before the
            // remainder maps it into 0 to 360, so -90° becomes 270°.
            val azimuthInDegrees = (Math.toDegrees(azimuthInRadians.toDouble()) + 360).toFloat() % 360
            // Negated so the dial turns against the device's heading and its north keeps pointing
            // north.
            rotateCompassTo(-azimuthInDegrees)
        }
    }



    private fun rotateCompassTo(degree: Float) {
        val cal = Calendar.getInstance()
        val currentTime = cal.timeInMillis

        // Updates closer than 550 ms apart are dropped, a little longer than the 500 ms animation,
        // so each turn ends before the next starts; lastSensorTime moves only when an update goes
        // through.
        if (currentTime - lastSensorTime < 550) {
            return
        }

        val mQebleDegreeInteger = MainActivity.mQebleDegree.toInt()
        // The truncated bearing is shown as degrees right of north below 180, otherwise as degrees
        // left, so 200 is shown as 160 to the left.
        if (mQebleDegreeInteger < 180) {
            degrees_label!!.text = String.format(Locale.getDefault(), getString(R.string.degrees_from_north_to_right), mQebleDegreeInteger)
        } else {
            degrees_label!!.text = String.format(Locale.getDefault(),  getString(R.string.degrees_from_north_to_left), 360 - mQebleDegreeInteger)
        }

        val cal2 = Calendar.getInstance()
        lastSensorTime = cal2.timeInMillis

        rotateIt(mainActivity.findViewById<ImageView>(R.id.compassBody), degree)
        // The dial sits at minus the heading, so adding the qibla bearing puts the needle on it:
        // facing 90 with qibla at 120 leaves the needle 30 degrees clockwise of the screen top.
        rotateIt(mainActivity.findViewById<ImageView>(R.id.compassNeedle), MainActivity.mQebleDegree + degree)

        // The sun and moon icons are turned only once a user position has been recorded.
        if (MainActivity.lastUserPosition != null) {
            val dblA = Dbl(0.0)
            val dblH = Dbl(0.0)
            val now = Calendar.getInstance()
            val cTimeZone = now.timeZone
            val cOffsetInMillis = cTimeZone.getOffset(now.timeInMillis).toDouble()          // Number of millisecond from GMT
            // rtcToJd() is local time: subtracting the zone's whole offset at this moment, daylight
            // saving included, gives Universal Time, e.g. +3 h is 10800000 ms, which is 0.125 day.
            val julianDay = MA6.rtcToJd() - cOffsetInMillis / (3600.0 * 1000.0) / 24.0

            // Coordinates go in as radians, the longitude negated as in every MA6 call. The azimuth
            // in dblA is turned back to degrees and offset by the dial rotation like the needle.
            MA6.plntHor(julianDay, 0, -MA6.DToR * MainActivity.lastUserPosition!!.longitude, MA6.DToR * MainActivity.lastUserPosition!!.latitude, 0.0, dblA, dblH, true)
            val sunDegree = dblA.`val` * MA6.RToD
            rotateIt(mainActivity.findViewById<ImageView>(R.id.sun), sunDegree.toFloat()+ degree)

            MA6.mnHor(julianDay, -MA6.DToR * MainActivity.lastUserPosition!!.longitude, MA6.DToR * MainActivity.lastUserPosition!!.latitude, 0.0, dblA, dblH, true)
            val moonDegree = dblA.`val` * MA6.RToD
            rotateIt(mainActivity.findViewById<ImageView>(R.id.moon), moonDegree.toFloat()+ degree)
        }

        mCurrentDegree = degree
    }

    private fun rotateIt(imgVU: ImageView, degree: Float) {
        // Each view starts from its own last target, or 0 the first time, so it turns on from
        // where it stopped instead of jumping.
        // The start is moved by whole turns to within half a turn of the target, so crossing north
        // takes the short way round.
        val from = if (last_degree.containsKey(imgVU)) last_degree[imgVU]!! else 0.0f
        // From 350 to 10, (340 + 540) % 360 - 180 is -20, so the start is -10 and the view turns
        // 20 degrees; the +540 keeps the remainder positive because Kotlin's % takes the sign of
        // the dividend.
        val animation = RotateAnimation(degree + ((from - degree) % 360 + 540) % 360 - 180,
                degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)

        // how long the animation will take place
        animation.duration = 500
        // keep the final rotation after the animation ends
        animation.fillAfter = true
        // Start the animation
        imgVU.startAnimation(animation)

        // The target is stored, not the angle reached, so a view whose animation was cut short is
        // treated as already there.
        last_degree[imgVU] = degree
    }

}
