/*
 * Orders next-word preferences by score from highest to lowest, so sorting puts the best first.
 */
package com.brarevan.swords.core.pinyin

class NextWordPreferenceScoreComparator : Comparator<AdaptiveLexiconStore.NextWordPreference> {
    override fun compare(
        o1: AdaptiveLexiconStore.NextWordPreference,
        o2: AdaptiveLexiconStore.NextWordPreference
    ): Int {
        return compareValues(o2.score, o1.score)
    }
}
