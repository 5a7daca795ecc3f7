/*
 * Shows a shop page in a WebView, loading it only when the device looks connected. onViewCreated
 * registers a default-network callback that keeps isNetworkOn current and sets up the WebView's
 * margin and client. Each onResume checks both that flag and the active network's connection
 * before enabling JavaScript and loading the shop URL; otherwise it shows a toast asking for
 * network. The callback is unregistered in onDestroyView, so registration is tied to the
 * fragment's view.
 */
package com.briverix.theglorioussons.ui.main.shop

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

class ShopFragment() : Fragment() {

    /**
     * Null when the fragment is built with the no-argument constructor, in which case initLayout
     * keeps the bottom margin from the layout.
     */
    private var navigationBarHeight: Int? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Starts true, so before the callback reports, the first onResume depends only on
     * isNetworkAvailable.
     */
    private var isNetworkOn: Boolean = true
    private val networkListener: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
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

    constructor(navigationBarHeight: Int) : this() {
        this.navigationBarHeight = navigationBarHeight
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initNetworkListener()
        initLayout()
    }

    override fun onResume() {
        super.onResume()

        // Both checks must pass; after onDestroyView nulls the manager, isNetworkAvailable returns
        // false.
        if (isNetworkOn && isNetworkAvailable()) {
            requireView().findViewById<WebView>(R.id.shopWebView).settings.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.shopWebView)
                .loadUrl(getString(R.string.shop_url))
        } else {
            context?.let {
                it.toast(getString(R.string.enable_network))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Balances the registration made in onViewCreated, so repeated view creation does not
        // stack callbacks.
        connectivityManager?.unregisterNetworkCallback(networkListener)
        connectivityManager = null
    }

    private fun initNetworkListener() {
        connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.registerDefaultNetworkCallback(networkListener)
    }

    private fun initLayout() {
        val layoutParams =
            requireView().findViewById<WebView>(R.id.shopWebView).layoutParams as ViewGroup.MarginLayoutParams
        // The margin is only changed when a height was supplied.
        navigationBarHeight?.let {
            layoutParams.bottomMargin =
                it
        }
        requireView().findViewById<WebView>(R.id.shopWebView).layoutParams =
            layoutParams

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        requireView().findViewById<WebView>(R.id.shopWebView).webViewClient =
            WebViewClient()
    }

    private fun isNetworkAvailable(): Boolean {
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

}
