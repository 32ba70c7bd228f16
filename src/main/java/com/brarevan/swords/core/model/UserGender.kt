/*
 * Gender choices with display titles, matched case-insensitively by enum name.
 */
package com.brarevan.swords.core.model

enum class UserGender(val title: String) {
    MALE("男"),
    FEMALE("女");

    companion object {
        /**
         * Null or unknown input gives null, and "Female" gives FEMALE.
         */
        fun from(rawValue: String?): UserGender? = entries.firstOrNull {
            it.name.lowercase() == rawValue?.lowercase()
        }
    }
}
