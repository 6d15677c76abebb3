/*
 * Platform hooks: a name, suspending file import and export, and location lookup.
 */
package com.brireto.app

interface PlatformServices {
    val platformName: String
    suspend fun importFile(): String?
    suspend fun exportFile(fileName: String, content: String): Boolean
    suspend fun locate(): GeoPoint?
}
