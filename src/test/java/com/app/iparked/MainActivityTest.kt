package com.app.iparked

import android.Manifest
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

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
        MobileAds.isInitialized = false
        val activity = start()
        assertTrue(MobileAds.isInitialized)
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
    }
}
