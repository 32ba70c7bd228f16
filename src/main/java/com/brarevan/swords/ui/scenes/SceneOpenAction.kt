/*
 * Click action that passes the captured scene's id to onOpenScene and holds no other state.
 */
package com.brarevan.swords.ui.scenes

import com.brarevan.swords.core.model.PolishScene

/** Market-scene row click action. */
internal class SceneOpenAction(
    private val onOpenScene: (String) -> Unit,
    private val scene: PolishScene,
) : () -> Unit {
    override fun invoke() {
        onOpenScene(scene.id)
    }
}
