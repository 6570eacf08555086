/*
 * Listens for location-provider change broadcasts, re-reads whether the GPS and network providers
 * are enabled, and reports the combined state to one registered listener. Until init is called,
 * changes are only logged.
 */
package com.gardavan.avajp.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

class LocationProviderChangedReceiver: BroadcastReceiver() {
    private var locationListener: LocationListener? = null

    fun init(locationListener: LocationListener) {
        this.locationListener = locationListener
    }
    companion object {
        private const val TAG = "Location"
    }
    /**
     * These hold the provider states from the last broadcast and are only written in onReceive.
     */
    private var isGpsEnabled: Boolean = false
    private var isNetworkEnabled: Boolean = false

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // The dots in the pattern match any character, so this tests the whole action string
        // against the provider-change action name.
        if (action.matches("android.location.PROVIDERS_CHANGED".toRegex())) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            Log.i(TAG,"Location Providers changed, is GPS Enabled: ${isGpsEnabled}")
            // Both providers must be on to count as enabled. For example, GPS on with network off
            // calls onDisabled.
            if(isGpsEnabled && isNetworkEnabled) {
                this.locationListener?.onEnabled()
            }
            else {
                this.locationListener?.onDisabled()
            }

        }
    }

    interface LocationListener {
        fun onDisabled();
        fun onEnabled();
    }

}
