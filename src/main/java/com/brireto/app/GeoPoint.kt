/*
 * A location fix in degrees, as PlatformServices.locate returns it.
 */
package com.brireto.app

data class GeoPoint(val lat: Double, val lon: Double)
