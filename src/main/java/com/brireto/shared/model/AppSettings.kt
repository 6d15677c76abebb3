/*
 * Bundles the user-facing settings into one serializable value, with a default for every field so
 * missing fields can fall back when decoding.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * With no arguments, selectedId equals the id of the only default city, so the selection names a
 * listed place.
 */
@Serializable
data class AppSettings(
    val cities: List<Place> = listOf(DEFAULT_PLACE),
    val selectedId: String = DEFAULT_PLACE.id,
    val mode: DataMode = DataMode.LOCAL,
    val serverUrl: String = "https://weather-server.example",
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val tempUnit: TempUnit = TempUnit.C,
    val windUnit: WindUnit = WindUnit.KMH,
    val hour24: Boolean = true,
    val aqiEnabled: Boolean = true,
)
