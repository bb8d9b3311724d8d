// Stand-in for the fused location provider (Google Play services), which needs the Play services
// app: it hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last known fix, or null when there is none. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /** Updates arrive on the given looper and stop after the request's number of updates. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        var left = request.numUpdates
        // Priority and fastestInterval go unused here, unlike the real fused client, which uses
        // them to choose how it gets fixes.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (--left <= 0) manager.removeUpdates(this)
                callback.onLocationResult(LocationResult(location))
            }
        }, looper)
    }
}

class LocationRequest {
    var priority = PRIORITY_HIGH_ACCURACY
    var interval = 3_600_000L
    var fastestInterval = 600_000L
    internal var numUpdates = Int.MAX_VALUE

    fun setNumUpdates(numUpdates: Int) = apply { this.numUpdates = numUpdates }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location)
