package com.brarevan.swords.ui.scenes

/** Market-scene row no-content type. */
object MarketSceneNullType : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
