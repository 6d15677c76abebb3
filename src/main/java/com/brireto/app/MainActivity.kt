/*
 * Android launch activity: it initializes the shared AppContext with itself, then renders App with
 * Android-backed platform services.
 */
package com.brireto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brireto.shared.AppContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContext.init(this)
        val services = AndroidServices(this)
        setContent { App(services) }
    }
}
