/*
 * Android platform services for MainActivity: settings files are written and read through the
 * system document pickers, and locate gives the newest last-known location of any enabled
 * provider, asking for the location permission first when it is not granted. The launchers are
 * registered in the constructor, so it must be built during the activity's onCreate.
 */
package com.brireto.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidServices(private val activity: ComponentActivity) : PlatformServices {
    override val platformName = "android"

    private var exportTarget = CompletableDeferred<Uri?>()
    private var importSource = CompletableDeferred<Uri?>()
    private var permission = CompletableDeferred<Boolean>()

    private val exportLauncher = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { exportTarget.complete(it) }
    private val importLauncher = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { importSource.complete(it) }
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permission.complete(it) }

    override suspend fun exportFile(fileName: String, content: String): Boolean {
        exportTarget = CompletableDeferred()
        exportLauncher.launch(fileName)
        val uri = exportTarget.await() ?: return false
        return withContext(Dispatchers.IO) {
            runCatching {
                activity.contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }
            }.isSuccess
        }
    }

    override suspend fun importFile(): String? {
        importSource = CompletableDeferred()
        importLauncher.launch(arrayOf("application/json", "text/plain"))
        val uri = importSource.await() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                activity.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            }.getOrNull()
        }
    }

    override suspend fun locate(): GeoPoint? {
        val name = Manifest.permission.ACCESS_COARSE_LOCATION
        if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
            permission = CompletableDeferred()
            permissionLauncher.launch(name)
            if (!permission.await()) return null
        }
        val manager = activity.getSystemService(LocationManager::class.java) ?: return null
        val fix = manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        return GeoPoint(fix.latitude, fix.longitude)
    }
}
