/*
 * Defines the four wind units that can be serialized as values.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant breaks decoding of earlier output.
 */
@Serializable
enum class WindUnit { KMH, MS, MPH, LEVEL }
