package com.brarevan.swords.ui

import androidx.compose.runtime.Composable
import com.brarevan.swords.ui.navigation.AppNavHost
import com.brarevan.swords.ui.theme.SwordsTheme

/** The app's root composable: the navigation graph in the app theme. */
@Composable
fun SwordsApp() {
    SwordsTheme {
        AppNavHost()
    }
}
