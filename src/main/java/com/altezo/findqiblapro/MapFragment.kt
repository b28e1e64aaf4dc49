package com.altezo.findqiblapro

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback

import pub.devrel.easypermissions.EasyPermissions

/**
 * A fragment hosting the map view.
 */
class MapFragment: Fragment(), OnMapReadyCallback {
    lateinit var mainActivity: MainActivity
    private lateinit var mapView: MapView
    private var map : GoogleMap? = null


    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment bound to the given activity.
         */
        fun newInstance(mainActivity: MainActivity): MapFragment {
            // onCreateView sets mainActivity again from the host, so a fragment the system
            // recreates without this method has it too.
            return MapFragment().apply {
                this.mainActivity = mainActivity
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Log.d("FindQiblaFree", "Map is ready")

        // The map is kept on MainActivity's companion so that code outside this fragment can reach
        // it.
        MainActivity.mMap = googleMap
        // Keep the location marker updated while the camera moves
        MainActivity.mMap?.setOnCameraMoveListener{
            // Camera moves can come before any marker is placed, so the update runs only once a
            // marker exists.
            if (mainActivity.currentLocationMarker != null) {
                mainActivity.updateMarker()
            }
        }

        MainActivity.mMap?.uiSettings?.isMyLocationButtonEnabled = false

        // Turning on the my-location layer needs location permission, and without it the call
        // throws, so permission is checked first. RC_LOCATION identifies the result callback.
        if (EasyPermissions.hasPermissions(activity as Context, *MainActivity.perms)){
            MainActivity.mMap?.isMyLocationEnabled = true
        } else {
                EasyPermissions.requestPermissions(
                this,
                getString(R.string.need_location_permission),
                MainActivity.RC_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val myView= inflater.inflate(R.layout.fragment_map, container, false)
        mainActivity = requireActivity() as MainActivity

        mapView = myView.findViewById(R.id.map)
        // MapView needs onCreate from its host before getMapAsync, and the overrides below pass on
        // each later lifecycle call.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)

        return myView
    }

    override fun onResume() {
        mapView.onResume()
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }


}
