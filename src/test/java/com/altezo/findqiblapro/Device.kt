/*
 * Drives the app's main activity under Robolectric the way a user and the device hardware would.
 * start must run first: it grants location, installs an accelerometer and a magnetometer, and
 * brings MainActivity up. fix and readCompass then feed the location manager and sensor manager of
 * that same application, and idle the main looper so the app has handled the input before they
 * return.
 */
package com.altezo.findqiblapro

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Plays the user and the device for the app under Robolectric: the permission, GPS fixes and compass readings. */
object Device {
    /**
     * These are getters, not stored values, so each call reaches the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Starts MainActivity, as the launcher does, on a device with an accelerometer and a magnetometer. */
    fun start(grantLocation: Boolean = true): ActivityController<MainActivity> {
        if (grantLocation) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(type).build())
        }
        // setup() takes the activity through create, start and resume. The looper is then idled so
        // that work posted during startup has run before the test looks.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    /** A GPS fix, 10 s after the last: the app asks for no more than one each 5 s. */
    fun fix(lat: Double, lng: Double) {
        // The clock advances before the fix is delivered, and the looper is idled after it, so the
        // app's listener has run by the time fix returns.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
    }

    /** One reading of each sensor with the device lying flat; the magnetic field gives its heading. */
    fun readCompass(magneticField: FloatArray) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.81f)).build())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), magneticField).build())
        ShadowLooper.idleMainLooper()
    }
}
