/*
 * Four-value serializable theme setting, encoded by constant name in the same way as TempUnit.
 */
package com.brireto.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK, BLACK }
