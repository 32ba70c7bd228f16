/*
 * Opens two private preference files from the app instance on first access; the scene store uses
 * the shared one.
 */
package com.brarevan.swords.core.store

import android.content.Context
import android.content.SharedPreferences
import com.brarevan.swords.SwordsApp

object SharedDefaults {
    val shared: SharedPreferences =
        SwordsApp.instance.getSharedPreferences("swords_shared", Context.MODE_PRIVATE)

    val standard: SharedPreferences =
        SwordsApp.instance.getSharedPreferences("swords_standard", Context.MODE_PRIVATE)
}
