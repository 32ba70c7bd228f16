/*
 * A two-valued choice between DRAFT and HOST as polish input target.
 */
package com.brarevan.swords.ime.mode

enum class PolishInputTarget {
    DRAFT,
    HOST,
}
