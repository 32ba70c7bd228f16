/*
 * Turns a list index into the key function's result for the item stored there.
 */
package com.brarevan.swords.ui.personas

class PersonaManageKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
