package com.brarevan.swords.ui.settings

import android.content.Context
import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/** Robolectric's SoundPool shadow, remembering each pool that loads a sound so a test can ask what played. */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int {
        pools += this
        return super.load(context, resId, priority)
    }

    companion object {
        val pools = mutableSetOf<RecordingSoundPool>()
    }
}
