/*
 * Persists the user's AI data-sharing consent in shared preferences, tagged with the disclosure
 * version it was given under. Reads resolve the status from the versioned keys. When only an older
 * privacy-consent date exists, a read migrates it into those keys as a grant. Granting records the
 * current time, while denying clears the date and switches AI next-word prediction off.
 */
package com.brarevan.swords.core.store

import android.content.SharedPreferences

object AIDataSharingConsentStore {
    enum class Status(val rawValue: String) {
        UNKNOWN("unknown"),
        GRANTED("granted"),
        DENIED("denied");

        companion object {
            fun from(rawValue: String?): Status? =
                entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    private const val statusKey = "aiDataSharingConsentStatus"
    private const val dateKey = "aiDataSharingConsentDate"
    private const val versionKey = "aiDataSharingConsentVersion"
    private const val legacyPrivacyConsentDateKey = "privacyConsentDate"

    const val currentDisclosureVersion = 1

    private val prefs: SharedPreferences = SharedDefaults.shared

    val status: Status
        get() {
            // A stored status counts only when its version matches the current one, so raising
            // currentDisclosureVersion makes every earlier answer read as UNKNOWN.
            if (prefs.getInt(versionKey, 0) == currentDisclosureVersion) {
                val raw = prefs.getString(statusKey, null)
                val parsed = Status.from(raw)
                if (parsed != null) return parsed
            }
            // Migration runs only when neither versioned key exists, so an outdated or unparsable
            // versioned entry is left as it is and reads as UNKNOWN.
            if (!prefs.contains(statusKey) && !prefs.contains(versionKey)) {
                if (!prefs.contains(legacyPrivacyConsentDateKey)) return Status.UNKNOWN
                // Migrate a consent stored under the legacy key to the versioned keys.
                prefs.edit()
                    .putString(statusKey, Status.GRANTED.rawValue)
                    .putInt(versionKey, currentDisclosureVersion)
                    .putLong(dateKey, prefs.getLong(legacyPrivacyConsentDateKey, 0L))
                    .apply()
                return Status.GRANTED
            }
            return Status.UNKNOWN
        }

    val isGranted: Boolean get() = status == Status.GRANTED

    /**
     * Null unless granted, and a granted status with no stored date reads as 0.
     */
    val consentDate: Long?
        get() = if (isGranted) prefs.getLong(dateKey, 0L) else null

    fun grant() {
        prefs.edit()
            .putString(statusKey, Status.GRANTED.rawValue)
            .putInt(versionKey, currentDisclosureVersion)
            .putLong(dateKey, System.currentTimeMillis())
            .apply()
    }

    fun deny() {
        prefs.edit()
            .putString(statusKey, Status.DENIED.rawValue)
            .putInt(versionKey, currentDisclosureVersion)
            .remove(dateKey)
            .apply()
        // Denying also writes the prediction switch off.
        AINextWordPredictionSettings.isEnabled = false
    }
}
