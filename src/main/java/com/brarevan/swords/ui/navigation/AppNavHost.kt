/*
 * Builds the app's single navigation graph. It picks a start route once from the onboarding and
 * keyboard-enabled state, then maps each string route to its screen and wires each screen's
 * callbacks to navigate or pop. First-run flow goes profile onboarding, then keyboard onboarding,
 * then home, removing earlier steps so Back can't return to them. The keyboard onboarding screen
 * is shared with settings and picks its exit from the entry below it. Routes are plain strings, so
 * every navigate call must match a declared route exactly.
 */
package com.brarevan.swords.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brarevan.swords.SwordsApp
import com.brarevan.swords.core.store.UserProfileStore
import com.brarevan.swords.ui.util.KeyboardActivation
import com.brarevan.swords.ui.onboarding.KeyboardOnboardingScreen
import com.brarevan.swords.ui.onboarding.ProfileOnboardingScreen
import com.brarevan.swords.ui.home.HomeScreen
import com.brarevan.swords.ui.personas.PersonaDetailScreen
import com.brarevan.swords.ui.personas.PersonaManageScreen
import com.brarevan.swords.ui.scenes.SceneDetailScreen
import com.brarevan.swords.ui.scenes.SceneEditorScreen
import com.brarevan.swords.ui.scenes.SceneManageScreen
import com.brarevan.swords.ui.themes.ThemeMarketScreen
import com.brarevan.swords.ui.messages.CustomMessagesScreen
import com.brarevan.swords.ui.settings.AboutScreen
import com.brarevan.swords.ui.settings.GenderScreen
import com.brarevan.swords.ui.settings.KeyboardLayoutScreen
import com.brarevan.swords.ui.settings.SettingsScreen

@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    // remember has no keys, so the start route is computed once and later changes to the
    // onboarding flag or keyboard state don't move it. For example, finished onboarding with the
    // keyboard still disabled starts at "keyboard_onboarding".
    val start = remember {
        when {
            !UserProfileStore.hasCompletedOnboarding -> "profile_onboarding"
            !KeyboardActivation.isEnabled(SwordsApp.instance) -> "keyboard_onboarding"
            else -> "home"
        }
    }

    NavHost(navController = nav, startDestination = start) {
        composable("profile_onboarding") {
            ProfileOnboardingScreen(onDone = {
                nav.navigate("keyboard_onboarding") {
                    // Inclusive popUpTo removes the profile step itself, so Back from keyboard
                    // onboarding doesn't reopen it.
                    popUpTo("profile_onboarding") { inclusive = true }
                }
            })
        }
        composable("keyboard_onboarding") {
            KeyboardOnboardingScreen(onDone = {
                // 从设置页进来就直接返回；从 onboarding 流进来则清空栈进 home
                val prev = nav.previousBackStackEntry?.destination?.route
                if (prev == "settings") {
                    // Only the immediate previous entry is checked. When keyboard onboarding is
                    // the start destination there is no previous entry, prev is null, and the home
                    // branch runs.
                    nav.popBackStack()
                } else {
                    nav.navigate("home") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            })
        }
        composable("home") {
            // Home hands over raw route strings, such as "persona_detail/abc", which fills {id}
            // with "abc".
            HomeScreen(onNavigate = { nav.navigate(it) })
        }
        // A missing id argument becomes an empty string, because the detail screen takes a
        // non-null id.
        composable(
            route = "persona_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            PersonaDetailScreen(id = id, onBack = { nav.popBackStack() })
        }
        composable("personas_manage") {
            PersonaManageScreen(onBack = { nav.popBackStack() })
        }
        composable(
            route = "scene_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // The editor is pushed on top of this detail screen, so saving or backing out of a
            // clone returns here.
            SceneDetailScreen(
                id = id,
                onBack = { nav.popBackStack() },
                onClone = { cloneOf -> nav.navigate(Route.sceneEditor(cloneOf)) }
            )
        }
        // The cloneOf query argument is optional and defaults to null, so plain "scene_editor"
        // opens the editor with a null cloneOf.
        composable(
            route = "scene_editor?cloneOf={cloneOf}",
            arguments = listOf(navArgument("cloneOf") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) { entry ->
            val cloneOf = entry.arguments?.getString("cloneOf")
            // Save and back both just pop, returning to whichever screen opened the editor.
            SceneEditorScreen(
                cloneOf = cloneOf,
                onBack = { nav.popBackStack() },
                onSaved = { nav.popBackStack() }
            )
        }
        composable("scenes_manage") {
            SceneManageScreen(onBack = { nav.popBackStack() })
        }
        composable("themes") {
            ThemeMarketScreen(onBack = { nav.popBackStack() })
        }
        composable("messages") {
            CustomMessagesScreen(onBack = { nav.popBackStack() })
        }
        composable("settings") {
            // The keyboard guide opens keyboard onboarding with "settings" as its previous entry,
            // which makes that screen's onDone pop back here.
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onAbout = { nav.navigate("about") },
                onThemes = { nav.navigate("themes") },
                onGender = { nav.navigate("gender") },
                onKeyboardGuide = { nav.navigate("keyboard_onboarding") }
            )
        }
        // This and the remaining routes are leaf screens whose only callback pops back to whatever
        // pushed them.
        composable("keyboard_layout") {
            KeyboardLayoutScreen(onBack = { nav.popBackStack() })
        }
        composable("gender") {
            GenderScreen(onBack = { nav.popBackStack() })
        }
        composable("about") {
            AboutScreen(onBack = { nav.popBackStack() })
        }
    }
}
