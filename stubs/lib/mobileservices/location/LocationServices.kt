// Stand-in for the mobile-services location API (not served here): the fused-location calls over android.location.LocationManager.
package mobileservices.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

// priority 100 (high accuracy) uses GPS; any other priority uses the network provider.
class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var smallestDisplacement = 0f
    var priority = 100
}

open class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)

// LocationManager answers the last known location at once, so the task is complete when made.
class Task<T>(val result: T) {
    val isComplete = true

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { listener(result) }
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = Task(
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        )

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(location))
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        val provider = if (request.priority == 100) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        // fastestInterval is never passed on, since LocationManager has no such setting. The fused
        // provider uses it as the shortest gap between updates.
        manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
