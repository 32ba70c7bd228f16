package com.brarevan.swords.core.pinyin

/**
 * Observation produced by the keyboard layer: the raw character that was typed
 * and the nearby key alternatives considered for it.
 */
data class InputTouchObservation(
    val rawCharacter: Char,
    val alternatives: List<InputTouchAlternative>,
) {
    companion object {
        /**
         * Builds an observation with a single alternative, the typed character itself paired with
         * 0.0, so no nearby keys are offered.
         */
        fun exact(character: Char): InputTouchObservation =
            InputTouchObservation(
                rawCharacter = character,
                alternatives = listOf(
                    InputTouchAlternative(
                        character,
                        0.0,
                    ),
                ),
            )
    }
}
