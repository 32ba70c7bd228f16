package com.brarevan.swords.ui.scenes

/** Manage-scene row no-content type. */
object ManageSceneNullType : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
