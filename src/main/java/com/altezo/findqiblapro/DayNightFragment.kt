package com.altezo.findqiblapro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

class DayNightFragment : Fragment() {

    companion object{
        private val ARG_SECTION_NUMBER = "section_number"

        fun newInstance(sectionNumber: Int): DayNightFragment {
            val fragment = DayNightFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_daynight, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every requireView().findViewById call below returns this same WebView. Settings must be
        // applied before loadData.
        val image: WebView = requireView().findViewById<WebView>(R.id.day_night)

        // Enable or disable auto loading images
        image.settings.loadsImagesAutomatically = true
        // Enable or disable javscript
        requireView().findViewById<WebView>(R.id.day_night).settings.javaScriptEnabled = true
        // Webview scroll bar style
        requireView().findViewById<WebView>(R.id.day_night).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Enable or disable zoom control
        requireView().findViewById<WebView>(R.id.day_night).settings.builtInZoomControls = false
        val display = activity!!.windowManager.defaultDisplay
        val width = display.width
        val html : String = "<img width=\"100%\" src=\"" + "https://zoom.earth/" + "\" />"
        // The image source is fetched over the network, so loadsImagesAutomatically must stay on.
        // width=100% scales it to the WebView.
        requireView().findViewById<WebView>(R.id.day_night).loadData(html, "text/html", null)


    }


    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }
}
