/*
 * Wraps a list of profile facts; it is empty when no facts are recorded.
 */
package com.brarevan.swords.core.model

data class UserProfileSnapshot(
    val facts: List<UserProfileFact>
) {
    val isEmpty: Boolean
        get() = facts.isEmpty()
}
