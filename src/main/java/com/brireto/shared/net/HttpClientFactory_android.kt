/*
 * The Android client uses the OkHttp engine with the shared defaults applied.
 */
package com.brireto.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

fun createHttpClient(): HttpClient = HttpClient(OkHttp) { installDefaults() }
