package com.brireto.shared.net

// Valores de una lectura horaria: minuto, temperatura, codigo, precipitacion,
// visibilidad y nubosidad.
internal data class ParsedHour(
    val minute: Long,
    val temp: Double,
    val code: Int,
    val precip: Double,
    val visibility: Double,
    val cloud: Double,
)
