/*
 * Two-value serializable temperature unit; kotlinx.serialization encodes each constant by its
 * name.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class TempUnit { C, F }
