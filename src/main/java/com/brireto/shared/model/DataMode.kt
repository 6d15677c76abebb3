/*
 * Serializable two-value enum; kotlinx encodes each constant by its name.
 */
package com.brireto.shared.model

/**
 * Weather data source mode.
 */
@kotlinx.serialization.Serializable
enum class DataMode {
    LOCAL,
    ONLINE,
}
