/*
 * Exposes the running Application as a global Context; reading instance before onCreate assigns it
 * throws.
 */
package com.brarevan.swords

import android.app.Application
import android.content.Context

class SwordsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
    companion object {
        lateinit var instance: Context
            private set
    }
}
