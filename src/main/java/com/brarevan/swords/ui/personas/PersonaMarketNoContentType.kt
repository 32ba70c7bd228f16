package com.brarevan.swords.ui.personas

// Default content type for list items: none.
object PersonaMarketNoContentType : Function1<Any?, Any?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
