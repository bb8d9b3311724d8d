/*
 * Keeps one remembered parking spot on a Google map. When "just parked" is pressed, the next
 * location fix's latitude, longitude and altitude are stored in SharedPreferences, marked on the
 * map and, when the geocoder answers, turned into an address line. onCreate asks for location
 * permission, registers the map callback, loads the stored spot into fields, then asks for the
 * last location. The permission result handler repeats the location fetch and the map callback
 * once access is granted. The fields locationPermissionGranted, saveNextFix and
 * latitude/longitude/altitude are shared by the click handlers and both fix paths. A stored
 * latitude of 0.0 counts as no saved spot, and the three buttons' enabled state and tint follow
 * that state.
 */
package com.app.iparked

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Holds LAT, LONGI and ALTI as Float, ADRESS as a string and IS_NORMAL as the map-type switch.
     * Doubles are narrowed to Float when written, so a coordinate read back keeps only about seven
     * significant digits.
     */
    private lateinit var pref : SharedPreferences;
    /**
     * Request code sent with the permission prompt and matched in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1

    /**
     * Gates the map's my-location layer, getLastLocation, the map callback's setup and the "just
     * parked" action.
     */
    private var locationPermissionGranted = false

    /**
     * Reassigned on every call to getLastLocation and newLocationData.
     */
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Null until the map callback runs, and every use goes through ?., so calls made before the
     * map is ready skip their map work.
     */
    private var map : GoogleMap? = null

    /**
     * In-memory copy of the saved spot, loaded from prefs in onCreate. The map callback reads
     * latitude 0.0 as "nothing saved".
     */
    private var latitude = 0.0
    private var longitude = 0.0

    /**
     * Set only by the "just parked" handler. It is cleared once a fix is handled on either path,
     * and by the map callback when a saved spot exists.
     */
    private var saveNextFix = false
    private var altitude = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Plain assignment replaces every other system UI flag with the light-status-bar one.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;


        MobileAds.initialize(this) {}
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // Private prefs file shared by every read and write in this activity.
        pref = this.getSharedPreferences("mysharedpref", Context.MODE_PRIVATE)

        // Must run before the map callback and getLastLocation, since both do nothing
        // location-related while locationPermissionGranted is false.
        getLocationPermission()

        // Nullable cast: if the fragment is missing, no map callback is ever registered.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?

        mapFragment?.getMapAsync(callback)

        // Each value defaults to 0.0 when nothing is stored. The map callback reads latitude to
        // decide between the saved-spot and empty layouts.
        latitude=  pref.getFloat("LAT",0.0f).toDouble()
        longitude= pref.getFloat("LONGI",0.0f).toDouble()
        altitude= pref.getFloat("ALTI",0.0f).toDouble()

        // With saveNextFix false, this only centres the camera on the current position.
        getLastLocation()

        // Passes the saved spot held in memory; fixes replace it only when they are saved.
        viewInAR.setOnClickListener{
            val i = Intent(this, ARActivity::class.java)
            i.putExtra("LAT",latitude)
            i.putExtra("LONGI",longitude)
            i.putExtra("ALTI",altitude)
            startActivity(i)
        }

        // The buttons switch to the saved-spot layout right away, before any fix has been handled.
        // Without permission, the press only asks for it again.
        justParkedButton.setOnClickListener {
            if(locationPermissionGranted) {
                saveNextFix = true
                getLastLocation()
                justParkedButton.isClickable = false
                justParkedButton.isEnabled = false
                // Tints change only on API 26 and newer; on older versions just the enabled and
                // clickable flags change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    justParkedButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                }
                clearLocation.isEnabled = true
                clearLocation.isClickable = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    clearLocation.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C62828"))
                }
                viewInAR.isEnabled = true
                viewInAR.isClickable = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewInAR.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#5E35B1"))
                }
            }else{
                getLocationPermission()
            }
        }

        // Asks for confirmation first. "Yes" writes 0.0 to the three coordinate keys, which the
        // map callback's latitude check treats as nothing saved.
        clearLocation.setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage("Are you sure you want to clear this location?")
            builder.setPositiveButton("Yes") { dialog, id ->
                pref.edit().putFloat("LAT", 0.0f).apply()
                pref.edit().putFloat("LONGI", 0.0f).apply()
                pref.edit().putFloat("ALTI", 0.0f).apply()
                pref.edit().putString("ADRESS", "").apply()
                // Removes every marker from the map, not only the parked one.
                map?.clear()
                addressText.text = ""
                justParkedButton.isClickable = true
                justParkedButton.isEnabled = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    justParkedButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1976D2"))
                }
                clearLocation.isEnabled = false
                clearLocation.isClickable = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    clearLocation.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                }
                viewInAR.isEnabled = false
                viewInAR.isClickable = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    viewInAR.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                }
            }
            // "No" does nothing beyond closing the dialog.
            builder.setNegativeButton("No") { dialog, id ->
            }
            builder.show()
        }

        // Flips between normal and satellite, and the label names the type now shown. Example:
        // with IS_NORMAL true, the map becomes satellite, the label reads "satellite" and the
        // stored flag becomes false.
        satOrHyb.setOnClickListener {
            if(pref.getBoolean("IS_NORMAL",true)) {
                satOrHyb.text = "satellite"
                map?.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }else {
                satOrHyb.text = "normal"
                map?.mapType = GoogleMap.MAP_TYPE_NORMAL
            }
            pref.edit().putBoolean("IS_NORMAL",!pref.getBoolean("IS_NORMAL",true)).apply()
        }


    }

    /**
     * If access is already granted, sets the flag and turns on the my-location layer when the map
     * exists. Otherwise the prompt's answer arrives in onRequestPermissionsResult.
     */
    private fun getLocationPermission(){
        if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true
            map?.isMyLocationEnabled = true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
        }

    }

    /**
     * Only the request code sent by getLocationPermission is handled; other codes leave
     * locationPermissionGranted false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Reset first so that a cancelled request (empty arrays) or a denial leaves
        // locationPermissionGranted false.
        locationPermissionGranted = false
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    locationPermissionGranted = true
                    // Returns early when neither fine nor coarse location is granted, which skips
                    // the refetch and the map setup below.
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                    map?.isMyLocationEnabled = true
                    // The startup fetch and the map callback ran without the permission.
                    getLastLocation()
                    // Reruns the map setup with the stored map so the saved marker, buttons and
                    // map type appear now that access is granted. If the map is not ready yet, the
                    // later getMapAsync callback does this instead.
                    map?.let { callback.onMapReady(it) }
                }
            }
        }
    }

    /**
     * Runs once the map is ready, from getMapAsync, and again from the permission result handler.
     * It stores the map and sets up the marker, buttons and map type for the saved state.
     */
    private val callback = OnMapReadyCallback { googleMap ->

        map = googleMap

        // Without permission, the marker, buttons, address text and map type are left untouched.
        if(locationPermissionGranted) {
            map?.isMyLocationEnabled = true
            // Example: with nothing stored, latitude is 0.0, so the else branch enables only "just
            // parked" and empties the address.
            if (latitude != 0.0) {
                val mark = LatLng(latitude, longitude)
                // Re-saves the in-memory coordinates, which are the saved spot read from prefs.
                pref.edit().putFloat("LAT", latitude.toFloat()).apply()
                pref.edit().putFloat("LONGI", longitude.toFloat()).apply()
                pref.edit().putFloat("ALTI", altitude.toFloat()).apply()
                map?.addMarker(MarkerOptions().position(mark).title("Parked here")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))
                addressText.text = pref.getString("ADRESS", "")
                // A fix still pending, for example from a press before the map was ready, will now
                // only move the camera and will not overwrite the saved spot.
                saveNextFix = false
                map?.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 15f))
                justParkedButton.isClickable = false
                justParkedButton.isEnabled = false
                justParkedButton.isEnabled = false
                // Unlike the click handlers, these tints are set with no API-level check.
                justParkedButton.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                clearLocation.isEnabled = true
                clearLocation.isClickable = true
                clearLocation.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C62828"))
                viewInAR.isEnabled = true
                viewInAR.isClickable = true
                viewInAR.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#5E35B1"))
            } else {
                justParkedButton.isClickable = true
                justParkedButton.isEnabled = true
                justParkedButton.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#1976D2"))
                clearLocation.isEnabled = false
                clearLocation.isClickable = false
                clearLocation.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                viewInAR.isEnabled = false
                viewInAR.isClickable = false
                viewInAR.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#C2C4C6"))
                addressText.text = ""
            }

            // The label names the type now shown, matching the toggle handler.
            if(pref.getBoolean("IS_NORMAL",true)){
                satOrHyb.text = "normal"
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            }else{
                satOrHyb.text = "satellite"
                googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
            }
        }//locationpermission

        // Keeps the scroll view from stealing gestures meant for the map underneath the overlay
        overlayer.setOnTouchListener(object : View.OnTouchListener {
            // DOWN and MOVE return false, so the event still reaches the map under the overlay. UP
            // releases the scroll lock and consumes the event, and any other action is consumed
            // too. This listener is set each time the map callback runs, replacing the previous
            // one.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                       MotionEvent.ACTION_DOWN -> {
                          findViewById<ScrollView>(R.id.mainScrollView).requestDisallowInterceptTouchEvent(true)
                          return false
                       }
                        MotionEvent.ACTION_MOVE -> {
                            findViewById<ScrollView>(R.id.mainScrollView).requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_UP -> {
                            findViewById<ScrollView>(R.id.mainScrollView).requestDisallowInterceptTouchEvent(false)
                            return true
                        }
                                              }
                                   return true
            }
        })

    }

    /**
     * Does nothing while locationPermissionGranted is false. Otherwise it asks for the cached fix
     * and handles it in the completion listener, or falls back to newLocationData when there is
     * none.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        if (locationPermissionGranted) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            fusedLocationProviderClient.lastLocation.addOnCompleteListener(object :
                OnCompleteListener<Location?> {
                override fun onComplete(task: Task<Location?>) {
                    val location = task.result
                    // lastLocation is null when no cached fix exists; a one-shot fresh request
                    // takes over and its result goes through locationCallback with the same
                    // saveNextFix rule.
                    if (location == null) {
                        newLocationData()
                    } else {
                        val mark = LatLng(location.latitude, location.longitude)
                        // Only a fix that follows a "just parked" press is saved and marked; the
                        // startup call leaves saveNextFix false, so it only moves the camera.
                        if (saveNextFix) {
                            latitude = location.latitude
                            longitude = location.longitude
                            altitude = location.altitude
                            // Asks for at most one address. An empty result makes address[0]
                            // throw, which the catch turns into a toast; the coordinates below are
                            // still saved and marked.
                            val geocoder = Geocoder(this@MainActivity, Locale.getDefault())
                            try {
                                val address: List<Address> = geocoder.getFromLocation(latitude,
                                    longitude,
                                    1)
                                addressText.text = address[0].getAddressLine(0)
                                pref.edit().putString("ADRESS", addressText.text.toString())
                                    .apply()
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity,
                                    "Couldn't get the address",
                                    Toast.LENGTH_SHORT).show()
                            }
                            // Stored whether or not the address lookup worked, so a spot can be
                            // saved with an empty or old ADRESS.
                            pref.edit().putFloat("LAT", latitude.toFloat()).apply()
                            pref.edit().putFloat("LONGI", longitude.toFloat()).apply()
                            pref.edit().putFloat("ALTI", altitude.toFloat()).apply()
                            map?.addMarker(MarkerOptions().position(mark).title("Parked here")
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))
                        }
                        // Cleared in both cases, so one press saves at most one fix.
                        saveNextFix = false
                        // Zoom level 15, the same as the other camera moves here.
                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 15f))
                    }
                }
            } )
        }
    }

    /**
     * Receives the single update asked for by newLocationData. Unlike the cached-fix path, it does
     * no geocoding, so ADRESS and the address text are not updated here.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // The newest location carried by this result.
            val mark = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
            if(saveNextFix) {
                latitude = locationResult.lastLocation.latitude
                longitude = locationResult.lastLocation.longitude
                altitude = locationResult.lastLocation.altitude
                pref.edit().putFloat("LAT",latitude.toFloat()).apply()
                pref.edit().putFloat("LONGI",longitude.toFloat()).apply()
                pref.edit().putFloat("ALTI",altitude.toFloat()).apply()
                map?.addMarker(MarkerOptions().position(mark).title("Parked here")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))
            }
            // Cleared even when nothing was saved, as on the cached-fix path.
            saveNextFix = false
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(mark,15f))
        }
    }

    /**
     * Asks for one high-accuracy fix with zero interval, so updates stop after the first result
     * reaches locationCallback.
     */
    fun newLocationData() {
        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 0
        locationRequest.fastestInterval = 0
        locationRequest.setNumUpdates(1)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Updates are delivered on the calling thread's looper, here the one running the
        // lastLocation completion listener.
        fusedLocationProviderClient.requestLocationUpdates(
            locationRequest, locationCallback,
            Looper.myLooper()
        )
    }

    /**
     * Draws the vector drawable at its intrinsic size into an ARGB_8888 bitmap and wraps that
     * bitmap as a marker icon. The !! throws if the resource cannot be loaded.
     */
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        // Bounds must be set before draw, or the drawable paints nothing onto the canvas.
        vectorDrawable!!.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

}
