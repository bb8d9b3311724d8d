/*
 * Turns the saved spot in the intent extras and one fix (the last known one, or else a single
 * fresh update) into a line of text giving distance, bearing from north and height difference.
 */
package com.app.iparked

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * Shows where the saved spot (the extras LAT, LONGI and ALTI) lies from the current fix. No camera
 * preview: only the distance, the bearing from north and the height difference.
 */
class ARActivity : AppCompatActivity() {

    // Opened from MainActivity's View in AR, which is enabled only with the location permission.
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)
        val client = LocationServices.getFusedLocationProviderClient(this)
        // When there is no last fix it asks for exactly one update, and arText is written only
        // once some fix has arrived.
        client.lastLocation.addOnCompleteListener { task ->
            val fix = task.result
            if (fix != null) {
                show(fix)
            } else {
                client.requestLocationUpdates(LocationRequest().setNumUpdates(1), object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) = show(result.lastLocation)
                }, Looper.myLooper())
            }
        }
    }

    private fun show(fix: Location) {
        val spot = Location(fix.provider)
        spot.latitude = intent.getDoubleExtra("LAT", 0.0)
        spot.longitude = intent.getDoubleExtra("LONGI", 0.0)
        spot.altitude = intent.getDoubleExtra("ALTI", 0.0)
        // Positive when the spot is higher than the fix. At fix altitude 10 m and spot 4 m it is
        // -6, which picks ar_below and prints 6.
        val height = spot.altitude - fix.altitude
        // bearingTo gives -180..180, so adding 360 and taking the remainder maps it to 0..360: due
        // west, -90, becomes 270.
        findViewById<TextView>(R.id.arText).text = getString(if (height < 0) R.string.ar_below else R.string.ar_above,
            fix.distanceTo(spot), (fix.bearingTo(spot) + 360) % 360, Math.abs(height))
    }
}
