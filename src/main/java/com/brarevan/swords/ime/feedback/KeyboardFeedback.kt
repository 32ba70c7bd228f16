/*
 * Plays key-press sounds through a SoundPool and short one-shot vibrations through the system
 * Vibrator. The constructor loads every sound option that has a resource, keyed by option. play
 * looks up that id, and vibrate does nothing when no Vibrator is available. preview combines both
 * for settings and reads the haptic on/off switch and strength from KeyboardHapticSettings.
 * release frees the pool, so it belongs after the last sound is played.
 */
package com.brarevan.swords.ime.feedback

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import com.brarevan.swords.core.store.KeyboardHapticSettings
import com.brarevan.swords.core.store.KeyboardSoundOption

class KeyboardFeedback(context: Context) {
    /**
     * as? gives null instead of throwing when the service is missing or of another type.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    private val soundPool: SoundPool
    private val soundIds = mutableMapOf<KeyboardSoundOption, Int>()

    init {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(attributes)
            .build()

        KeyboardSoundOption.entries.forEach { sound ->
            sound.resId?.let { resId ->
                soundIds[sound] = soundPool.load(context, resId, 1)
            }
        }
    }

    fun play(sound: KeyboardSoundOption) {
        val soundId = soundIds[sound] ?: return
        // Plays at full left and right volume, priority 0, with no looping and at normal rate.
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
    }

    /**
     * createOneShot needs an amplitude of 1 to 255 or VibrationEffect.DEFAULT_AMPLITUDE, and a
     * positive duration; other values throw.
     */
    fun vibrate(amplitude: Int, durationMs: Long = 10) {
        val targetVibrator = vibrator ?: return
        targetVibrator.vibrate(
            VibrationEffect.createOneShot(
                durationMs,
                amplitude
            )
        )
    }

    /**
     * Lets settings preview [sound]. With [previewTouchDown] it also gives the vibration a key's
     * touch-down gives when haptics are on, so the preview feels like a key press.
     */
    fun preview(sound: KeyboardSoundOption, previewTouchDown: Boolean) {
        play(sound)
        if (previewTouchDown && KeyboardHapticSettings.isEnabled) {
            vibrate(KeyboardHapticSettings.strength.amplitude)
        }
    }

    fun release() {
        soundPool.release()
    }
}
