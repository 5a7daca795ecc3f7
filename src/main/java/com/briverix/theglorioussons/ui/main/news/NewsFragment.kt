/*
 * Shows a news web page in a WebView, loading it only when the network looks usable. onViewCreated
 * registers a default-network callback that keeps isNetworkOn current, and it applies the optional
 * bottom margin. onResume checks both that flag and the active network before loading the page;
 * otherwise it shows a toast. onDestroyView unregisters the callback and drops the manager.
 */
package com.briverix.theglorioussons.ui.main.news

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.toast

class NewsFragment() : Fragment() {

    private var connectivityManager: ConnectivityManager? = null
    /**
     * Starts true, so until the callback reports anything, onResume depends only on
     * isNetworkAvailable.
     */
    private var isNetworkOn = true
    /**
     * The callbacks only flip the flag and never reload the page, so a page is loaded again only
     * on the next onResume.
     */
    private val networkListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            isNetworkOn = true
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            isNetworkOn = false
        }

        override fun onUnavailable() {
            super.onUnavailable()
            isNetworkOn = false
        }
    }
    /**
     * Null when the no-argument constructor is used, and initLayout then leaves the inflated
     * margin unchanged.
     */
    private var navigationBarHeight: Int? = null

    /**
     * The height is kept only in this field, not in the fragment arguments, so an instance created
     * through the no-argument constructor has no margin value.
     */
    constructor(navigationBarHeight: Int) : this() {
        this.navigationBarHeight = navigationBarHeight
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initNetworkListener()
        initLayout()
    }

    override fun onResume() {
        super.onResume()
        // Both checks must pass. After onLost, isNetworkOn is false, so the toast shows even if
        // the active network still reports connected.
        if (isNetworkOn && isNetworkAvailable()) {
            // JavaScript is enabled before loadUrl so the page's scripts run from the first load.
            requireView().findViewById<WebView>(R.id.newsWebView).settings.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.newsWebView).loadUrl(getString(R.string.news_url))
        } else context?.toast(getString(R.string.enable_network))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated. With the manager nulled,
        // isNetworkAvailable returns false until the view is created again.
        connectivityManager?.unregisterNetworkCallback(networkListener)
        connectivityManager = null
    }

    private fun initNetworkListener() {
        connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.registerDefaultNetworkCallback(networkListener)
    }

    private fun initLayout() {
        val layoutParams = requireView().findViewById<WebView>(R.id.newsWebView).layoutParams as ViewGroup.MarginLayoutParams
        navigationBarHeight?.let {
            layoutParams.bottomMargin = it
        }
        // Assigning layoutParams back makes the view apply the changed margin.
        requireView().findViewById<WebView>(R.id.newsWebView).layoutParams = layoutParams
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        requireView().findViewById<WebView>(R.id.newsWebView).webViewClient = WebViewClient()
    }

    private fun isNetworkAvailable(): Boolean {
        // A null manager or no active network gives null, and the == true comparison turns that
        // into false.
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
