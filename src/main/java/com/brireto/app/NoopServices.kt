/*
 * Desktop platform services where nothing happens: import and locate return null, and export
 * reports false.
 */
package com.brireto.app

object NoopServices : PlatformServices {
    override val platformName = "desktop"
    override suspend fun importFile(): String? = null
    override suspend fun exportFile(fileName: String, content: String): Boolean = false
    override suspend fun locate(): GeoPoint? = null
}
