/*
 * Lists three key states; KeyIntent uses NORMAL when no state is given.
 */
package com.brarevan.swords.core.theme

enum class KeyState {
    NORMAL,
    ACTIVE,
    DISABLED
}
