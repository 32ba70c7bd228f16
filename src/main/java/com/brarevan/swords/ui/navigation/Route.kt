package com.brarevan.swords.ui.navigation

object Route {
    const val KeyboardOnboarding = "keyboard_onboarding"
    const val ProfileOnboarding = "profile_onboarding"

    const val Home = "home"

    const val Themes = "themes"   // 主题详情页
    const val Gender = "gender"
    const val Messages = "messages"
    const val PersonasManage = "personas_manage"  // full-page persona grid
    /**
     * Build concrete paths with personaDetail(id); the id value replaces the {id} placeholder.
     */
    const val PersonaDetail = "persona_detail/{id}" // persona detail
    const val ScenesManage = "scenes_manage"      // mirror of PersonasManage for scenes
    const val SceneDetail = "scene_detail/{id}"   // scene detail view
    /**
     * The query argument is optional, so sceneEditor() without cloneOf yields a bare
     * "scene_editor".
     */
    const val SceneEditor = "scene_editor?cloneOf={cloneOf}" // scene editor
    const val KeyboardLayout = "keyboard_layout" // Layout 页
    const val Settings = "settings"
    const val About = "about"

    /**
     * The id is inserted unescaped, so it must not contain '/', '?' or '&'.
     */
    fun personaDetail(id: String) = "persona_detail/$id"
    fun sceneDetail(id: String) = "scene_detail/$id"

    /**
     * Scene editor route; [cloneOf] is optional and, when given, is passed as the
     * `cloneOf` query argument.
     */
    fun sceneEditor(cloneOf: String? = null): String =
        if (cloneOf == null) "scene_editor" else "scene_editor?cloneOf=$cloneOf"
}
