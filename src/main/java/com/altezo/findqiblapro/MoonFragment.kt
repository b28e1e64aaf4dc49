/*
 * Shows the image for the current lunar day's moon phase. When the view is created, it gets the
 * current Julian date from MA6, shifts it by the device time zone's raw offset, and converts it to
 * a lunar year, month and day. It then uses the day to pick an image from a fixed list. The
 * fragment keeps no fields between calls.
 */
package com.altezo.findqiblapro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import info.eldedor.taqwim.Dbl
import info.eldedor.taqwim.MA6
import info.eldedor.taqwim.Ntgr

import java.util.Calendar

/**
 * A fragment showing the current moon phase.
 */
class MoonFragment : Fragment() {


    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        fun newInstance(sectionNumber: Int): MoonFragment {
            return MoonFragment().apply {
                // The section number goes into the arguments bundle, so the system keeps it if it
                // recreates the fragment.
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }



    override fun onPause() {
        super.onPause()
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_moon, container, false)

        // Get the Julian date right now, shifted by the time zone's raw offset
        val c = Calendar.getInstance()
        val rawOffset = c.timeZone.rawOffset.toDouble()
        var jd = MA6.rtcToJd()
        // The raw offset is in milliseconds, so dividing by 3,600,000 gives hours and by 24 gives
        // days. For example, +3 hours is 10,800,000 ms, which becomes 0.125 day. Daylight saving
        // is not included in the raw offset.
        jd += rawOffset / 3600000.0 / 24.0


        // jdToQmr fills these holders, and rday is read afterwards, so they carry its results out.
        val hgyr = Ntgr(0)
        val hmon = Ntgr(0)
        val rday = Dbl(0.0)
        MA6.jdToQmr(jd, hgyr, hmon, rday)
        // toInt truncates the fractional day, so 14.7 becomes 14.
        val qmrDay = rday.`val`.toInt()
        // Moon phase image for each lunar day
        val moonImages = mutableListOf<Int?>(R.mipmap.moonphase__0000_1,
                R.mipmap.moonphase__0001_2, R.mipmap.moonphase__0001_2, R.mipmap.moonphase__0002_3,
                R.mipmap.moonphase__0003_4, R.mipmap.moonphase__0004_5, R.mipmap.moonphase__0004_5,
                R.mipmap.moonphase__0005_6, R.mipmap.moonphase__0006_7, R.mipmap.moonphase__0007_8,
                R.mipmap.moonphase__0007_8, R.mipmap.moonphase__0008_9, R.mipmap.moonphase__0009_10,
                R.mipmap.moonphase__0009_10, R.mipmap.moonphase__0010_11, R.mipmap.moonphase__0011_12,
                R.mipmap.moonphase__0012_13, R.mipmap.moonphase__0013_14, R.mipmap.moonphase__0014_15,
                R.mipmap.moonphase__0015_16, R.mipmap.moonphase__0015_16, R.mipmap.moonphase__0016_17,
                R.mipmap.moonphase__0017_18, R.mipmap.moonphase__0018_19, R.mipmap.moonphase__0019_20,
                R.mipmap.moonphase__0019_20, R.mipmap.moonphase__0020_21, R.mipmap.moonphase__0021_22,
                R.mipmap.moonphase__0021_22, R.mipmap.moonphase__0022_23, R.mipmap.moonphase__0023_24)

        // The list has 31 entries, indexed 0 to 30, and some adjacent days share an image. A day
        // outside that range throws.
        rootView.findViewById<ImageView>(R.id.phaseView).setImageResource(moonImages[qmrDay]!!)

        return rootView
    }
}
