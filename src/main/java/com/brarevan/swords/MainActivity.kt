/*
 * Launches the Compose UI edge-to-edge under the Swords theme.
 */
package com.brarevan.swords

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.brarevan.swords.ui.SwordsApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme.
        setTheme(R.style.Theme_Swords)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SwordsApp() }
    }
}
