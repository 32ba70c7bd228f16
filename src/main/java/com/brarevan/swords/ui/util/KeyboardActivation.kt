package com.brarevan.swords.ui.util

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/** Whether the app's keyboard is enabled, and the way to the system screen that enables it. */
object KeyboardActivation {
    private const val IME_SERVICE = "com.brarevan.swords.ime.SweetWordsIME"

    /** True when SweetWordsIME is among the input methods enabled in the system. */
    fun isEnabled(context: Context): Boolean {
        val imm = context.getSystemService(InputMethodManager::class.java) ?: return false
        return imm.enabledInputMethodList.any {
            it.packageName == context.packageName && it.serviceName == IME_SERVICE
        }
    }

    /** Opens the system's input-method settings, where the keyboard is switched on. */
    fun openInputMethodSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
