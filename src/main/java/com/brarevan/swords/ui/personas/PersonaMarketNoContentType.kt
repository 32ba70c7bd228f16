package com.brarevan.swords.ui.personas

import kotlin.jvm.internal.Lambda

// Default content type for list items: none.
object PersonaMarketNoKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
