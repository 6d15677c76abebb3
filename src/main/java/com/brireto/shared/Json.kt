/*
 * The one Json configuration the app's clients, cache and settings share: unknown keys are
 * skipped, so newer or foreign payloads still decode.
 */
package com.brireto.shared

import kotlinx.serialization.json.Json

val appJson = Json { ignoreUnknownKeys = true }
