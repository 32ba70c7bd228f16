package com.brarevan.swords.core.model

/** One line of the「关于我」profile: a label and its value. */
data class UserProfileFact(
    val label: String,
    val value: String
)
