@file:JvmName("PinyinCandidateKt")

package com.brarevan.swords.core.pinyin

/** Marks a candidate that did not come from the native engine. */
internal const val NO_ENGINE_INDEX = -1
