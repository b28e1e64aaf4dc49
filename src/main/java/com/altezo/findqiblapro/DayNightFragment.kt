/*
 * Shows a web page in a WebView. Once the view exists, it turns on image loading and JavaScript,
 * sets an overlay scroll bar and turns off zoom controls. It then loads a short HTML document
 * holding one full-width image that points at an external site. newInstance only records the
 * section number in the arguments.
 */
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
        return inflater.inflate(R.layout.fragment_daynight, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Settings must be applied before loadData.
        val webView: WebView = requireView().findViewById<WebView>(R.id.day_night)

        // Enable or disable auto loading images
        webView.settings.loadsImagesAutomatically = true
        // Enable or disable javscript
        webView.settings.javaScriptEnabled = true
        // Webview scroll bar style
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Enable or disable zoom control
        webView.settings.builtInZoomControls = false
        // The image fills the WebView's width, and its source is an absolute URL, so it is fetched
        // over the network.
        val html : String = "<img width=\"100%\" src=\"" + "https://zoom.earth/" + "\" />"
        webView.loadData(html, "text/html", null)


    }


    /**
     * These lifecycle hooks only defer to Fragment; nothing is started or stopped here.
     */
    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }
}
