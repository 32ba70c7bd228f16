package com.brarevan.swords.core.store

import android.content.SharedPreferences

/**
 * Persistence for keyboard haptic feedback settings.
 *
 * The enabled default is gated by a separate version key
 * (`keyboardHapticDefaultEnabledMigrationVersion`).
 */
object KeyboardHapticSettings {
    private const val isEnabledKey = "keyboardHapticEnabled"
    private const val strengthKey = "keyboardHapticStrength"
    private const val migrationVersionKey = "keyboardHapticDefaultEnabledMigrationVersion"

    private val prefs: SharedPreferences = SharedDefaults.shared

    /** Migration gate: first run seeds the new default. After v1, true when absent. */
    private const val currentMigrationVersion = 1

    /**
     * Read with one-shot migration. Before the migration has run, the
     * stored value is overwritten with `true` and the version is bumped,
     * so any reader triggers it once; later reads use the stored value,
     * or `true` when it is absent.
     */
    var isEnabled: Boolean
        get() {
            // A stored version of 0 (absent) means the migration has not run; the first read
            // writes true and the version, so an earlier stored false is replaced once.
            if (prefs.getInt(migrationVersionKey, 0) < currentMigrationVersion) {
                prefs.edit()
                    .putBoolean(isEnabledKey, true)
                    .putInt(migrationVersionKey, currentMigrationVersion)
                    .apply()
                return true
            }
            return prefs.getBoolean(isEnabledKey, true)
        }
        set(value) {
            // The setter also writes the version, so a value chosen before any read is not
            // overwritten by the migration.
            prefs.edit()
                .putBoolean(isEnabledKey, value)
                .putInt(migrationVersionKey, currentMigrationVersion)
                .apply()
        }

    /**
     * Stored as int (1..5). Legacy string labels
     * (`"light"` → LEVEL1, `"strong"` → LEVEL5) are mapped on read;
     * anything else defaults to LEVEL3.
     */
    var strength: KeyboardHapticStrength
        get() {
            val current = try {
                // A legacy string under this key makes getInt throw ClassCastException; -1 then
                // marks "no int stored".
                prefs.getInt(strengthKey, -1)
            } catch (e: ClassCastException) {
                -1
            }
            // Any positive int goes through fromLevel, so values above 5 read as LEVEL3.
            if (current > 0) return KeyboardHapticStrength.fromLevel(current)
            // The legacy string is not rewritten here, so this mapping repeats on each read until
            // the setter stores an int.
            val legacy = prefs.getString(strengthKey, null)
            return when (legacy) {
                "light" -> KeyboardHapticStrength.LEVEL1
                "strong" -> KeyboardHapticStrength.LEVEL5
                else -> KeyboardHapticStrength.LEVEL3
            }
        }
        set(value) {
            // Writing an int replaces any legacy string under the same key.
            prefs.edit().putInt(strengthKey, value.level).apply()
        }
}
