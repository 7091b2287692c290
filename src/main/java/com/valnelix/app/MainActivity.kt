/*
 * Starts the app by handing the whole window to Compose, where a theme wraps a full-size dark
 * surface that hosts the main screen.
 */
package com.valnelix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ValneLixTheme encloses the Surface, so MainScreen and its children read the theme's
        // values.
        setContent {
            ValneLixTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = PSX_DarkBackground
                ) {
                    MainScreen()
                }
            }
        }
    }
}
