// Stand-in for the Google Maps SDK's model classes (Google Play services): plain values.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Unlike the real LatLng, this does not clamp latitude or wrap longitude into range.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val hue: Float = 0f, val bitmap: Bitmap? = null)

object BitmapDescriptorFactory {
    const val HUE_AZURE = 210f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue = hue)

    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(bitmap = image)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}
