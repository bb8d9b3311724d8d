/*
 * Runs MainActivity and ARActivity under Robolectric. Each test first sets up state (a granted
 * permission, a last known GPS fix on the shadow LocationManager, or a saved spot in
 * mysharedpref), then starts the activity, acts, and checks views, preferences and the GoogleMap
 * object. The map handover and many callbacks are posted to the main looper, so start(), map() and
 * click() all idle it before returning; without that the checks would see stale state. JUnit makes
 * a fresh instance for each test, so the fields are rebuilt each time.
 */
package com.app.iparked

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** A geocoder that finds one address for every place. */
@Implements(Geocoder::class)
class FindingGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
        listOf(Address(Locale.US).apply { setAddressLine(0, "Parking at $latitude, $longitude") })
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("mysharedpref", Context.MODE_PRIVATE)
    /**
     * Shadow of the platform LocationManager. Its GPS last known fix and its simulated locations
     * are what the activities' location client reads.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val here = fix(48.8584, 2.2945, 35.0)

    private fun fix(latitude: Double, longitude: Double, altitude: Double) = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.altitude = altitude; it.time = System.currentTimeMillis()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * getMapAsync posts its callback, so map stays null until idle() runs it. The !! then fails
     * loudly if no map was handed over.
     */
    private fun MainActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /**
     * Idles after the click so that dialogs, saves and map updates posted by the click are done
     * before any check.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Just parked greyed and Clear and View in AR enabled when parked; the other way round when not. */
    private fun MainActivity.assertParked(parked: Boolean) {
        for ((id, on) in listOf(R.id.justParkedButton to !parked, R.id.clearLocation to parked, R.id.viewInAR to parked)) {
            val button = findViewById<Button>(id)
            assertEquals(on, button.isEnabled)
            // A button must carry the grey tint exactly when it is disabled; a button with no tint
            // list fails on the !!.
            assertEquals(!on, button.backgroundTintList!!.defaultColor == Color.parseColor("#C2C4C6"))
        }
    }

    private fun assertSaved(spot: Location) {
        // Preferences hold floats, so the fix is narrowed the same way: 48.8584 is not exact as a
        // float and would not equal the double.
        assertEquals(spot.latitude.toFloat(), prefs.getFloat("LAT", 0f))
        assertEquals(spot.longitude.toFloat(), prefs.getFloat("LONGI", 0f))
        assertEquals(spot.altitude.toFloat(), prefs.getFloat("ALTI", 0f))
    }

    /**
     * Checks the first screen: every main view and the map fragment's view are shown, and the only
     * permission requested is fine location.
     */
    @Test
    fun mainScreenShowsItsViewsAndAsksForLocation() {
        val activity = start()
        for (id in intArrayOf(R.id.overlayer, R.id.addressText, R.id.justParkedButton, R.id.clearLocation,
                R.id.viewInAR, R.id.satOrHyb, R.id.adView)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        val map = activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        assertTrue(map.requireView().isShown)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun adBannerIsInitialisedAndLoaded() {
        // Cleared first, so the check proves that this start initialised ads rather than an
        // earlier one.
        MobileAds.isInitialized = false
        val activity = start()
        assertTrue(MobileAds.isInitialized)
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
    }

    /**
     * The permission is granted on the shadow before the result is delivered, so the activity's
     * own permission check agrees with the result it receives.
     */
    @Test
    fun permissionGrantedInTheDialogTurnsLocationOnAndLetsJustParkedSave() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = start()
        grant()
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.map().isMyLocationEnabled)
        activity.click(R.id.justParkedButton)
        assertSaved(here)
    }

    @Test
    fun permissionDeniedKeepsTheDefaultsAndJustParkedAsksAgain() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = start()
        // Kept to compare with the request made after the click: a different object means Just
        // parked asked again.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.click(R.id.justParkedButton)
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        activity.assertParked(false)
        assertFalse(prefs.contains("LAT"))
        assertFalse(activity.map().isMyLocationEnabled)
    }

    /**
     * With the permission granted before start, the camera goes to the last fix at zoom 15, but
     * nothing is marked or saved until Just parked.
     */
    @Test
    fun startWithPermissionCentresOnTheFixAndSavesNothing() {
        grant()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val map = start().map()
        assertEquals(LatLng(here.latitude, here.longitude), map.camera!!.target)
        assertEquals(15f, map.camera!!.zoom)
        assertTrue(map.markers.isEmpty())
        assertFalse(prefs.contains("LAT"))
    }

    @Test
    @Config(shadows = [FindingGeocoder::class])
    fun justParkedSavesTheFixWithItsAddressAndMarksIt() {
        grant()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = start()
        activity.click(R.id.justParkedButton)
        assertSaved(here)
        val address = "Parking at ${here.latitude}, ${here.longitude}"
        assertEquals(address, activity.text(R.id.addressText))
        assertEquals(address, prefs.getString("ADRESS", null))
        val marker = activity.map().markers.single()
        assertEquals("Parked here", marker.title)
        assertEquals(LatLng(here.latitude, here.longitude), marker.position)
        activity.assertParked(true)
    }

    /**
     * No geocoder shadow is configured here. The test expects a toast in place of an address,
     * while the coordinates are still saved.
     */
    @Test
    fun justParkedWithoutAnAddressSaysSoAndSavesTheCoordinates() {
        grant()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        start().click(R.id.justParkedButton)
        assertEquals("Couldn't get the address", ShadowToast.getTextOfLatestToast())
        assertSaved(here)
        assertFalse(prefs.contains("ADRESS"))
    }

    /**
     * With no last known fix the click saves nothing at once. The next simulated GPS fix,
     * delivered by idle(), is then saved and marked once.
     */
    @Test
    fun justParkedWithoutAKnownFixSavesTheNextOne() {
        grant()
        val activity = start()
        activity.click(R.id.justParkedButton)
        assertFalse(prefs.contains("LAT"))
        locations.simulateLocation(here)
        idle()
        assertSaved(here)
        assertEquals(1, activity.map().markers.size)
    }

    /**
     * Seeds a saved spot before start so the activity restores it. 51.5, -0.125 and 11 are exact
     * in binary, so the float round trip gives back the same doubles and the checks can use a zero
     * delta.
     */
    private fun startParked(): MainActivity {
        prefs.edit().putFloat("LAT", 51.5f).putFloat("LONGI", -0.125f).putFloat("ALTI", 11f)
            .putString("ADRESS", "Parliament Square").apply()
        grant()
        return start()
    }

    @Test
    fun nextStartRestoresTheSavedSpot() {
        val activity = startParked()
        val map = activity.map()
        assertEquals(LatLng(51.5, -0.125), map.markers.single().position)
        assertEquals(LatLng(51.5, -0.125), map.camera!!.target)
        assertEquals("Parliament Square", activity.text(R.id.addressText))
        activity.assertParked(true)
    }

    @Test
    fun viewInARGetsTheSavedSpotNotTheCurrentFix() {
        // A current fix exists, yet the extras must carry the saved spot, and the preferences must
        // stay as they were.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = startParked()
        activity.click(R.id.viewInAR)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ARActivity::class.java.name, started.component!!.className)
        assertEquals(51.5, started.getDoubleExtra("LAT", 0.0), 0.0)
        assertEquals(-0.125, started.getDoubleExtra("LONGI", 0.0), 0.0)
        assertEquals(11.0, started.getDoubleExtra("ALTI", 0.0), 0.0)
        assertEquals(51.5f, prefs.getFloat("LAT", 0f))
    }

    @Test
    fun arViewShowsDistanceBearingAndHeightFromTheFix() {
        grant()
        fun startAR(latitude: Double, longitude: Double, altitude: Double) = Robolectric.buildActivity(ARActivity::class.java,
            Intent(app, ARActivity::class.java).putExtra("LAT", latitude).putExtra("LONGI", longitude).putExtra("ALTI", altitude))
            .setup().get().also { idle() }.findViewById<TextView>(R.id.arText)

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0.0, 0.0, 10.0))
        // 0.001 degrees of longitude at the equator is about 111 m. The spot is due east, giving
        // 90°, and 4 - 10 gives 6 m below.
        assertEquals("Your car is 111 m away, 90° from north, 6 m below you.", startAR(0.0, 0.001, 4.0).text.toString())

        // With no last fix the activity waits for one update, so the text stays empty until the
        // simulated fix comes. The spot is due west, so bearing -90 reads as 270, and 13 - 10
        // gives 3 m above.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val text = startAR(0.0, -0.001, 13.0)
        assertEquals("", text.text.toString())
        locations.simulateLocation(fix(0.0, 0.0, 10.0))
        idle()
        assertEquals("Your car is 111 m away, 270° from north, 3 m above you.", text.text.toString())
    }

    /**
     * No leaves the spot, its marker and the buttons as they were. Yes zeroes the three
     * coordinates, empties the address, clears the map and flips the buttons.
     */
    @Test
    fun clearingAsksFirstAndOnlyYesForgetsTheSpot() {
        val activity = startParked()
        activity.click(R.id.clearLocation)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(51.5f, prefs.getFloat("LAT", 0f))
        assertEquals(1, activity.map().markers.size)
        activity.assertParked(true)

        activity.click(R.id.clearLocation)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertSaved(fix(0.0, 0.0, 0.0))
        assertEquals("", prefs.getString("ADRESS", null))
        assertTrue(activity.map().markers.isEmpty())
        assertEquals("", activity.text(R.id.addressText))
        activity.assertParked(false)
    }

    /**
     * The choice outlives the activity: a second activity started in the same test comes up in
     * satellite, and the button always names the current map type.
     */
    @Test
    fun mapTypeSwitchesAndIsRestoredAtTheNextStart() {
        grant()
        val activity = start()
        activity.click(R.id.satOrHyb)
        assertEquals("satellite", activity.text(R.id.satOrHyb))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map().mapType)

        val next = start()
        assertEquals("satellite", next.text(R.id.satOrHyb))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, next.map().mapType)
        next.click(R.id.satOrHyb)
        assertEquals("normal", next.text(R.id.satOrHyb))
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, next.map().mapType)
    }

    /**
     * Down and move on the overlay must stop the scroll view from taking the gesture so the map
     * can be dragged; up hands it back.
     */
    @Test
    fun draggingOnTheMapKeepsTheScrollViewOutUntilUp() {
        val activity = start()
        val scroll = shadowOf(activity.findViewById<android.widget.ScrollView>(R.id.mainScrollView))
        val overlayer = activity.findViewById<View>(R.id.overlayer)
        for ((action, disallowed) in listOf(MotionEvent.ACTION_DOWN to true, MotionEvent.ACTION_MOVE to true,
                MotionEvent.ACTION_UP to false)) {
            val now = SystemClock.uptimeMillis()
            // The arguments are down time, event time, action, x, y and meta state; the same point
            // serves for all three actions.
            overlayer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
            assertEquals(disallowed, scroll.disallowInterceptTouchEvent)
        }
    }
}
