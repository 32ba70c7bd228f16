/*
 * Maps a list index to its item, then to contentType's result for that item.
 */
package com.brarevan.swords.ui.personas

class PersonaMarketContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
