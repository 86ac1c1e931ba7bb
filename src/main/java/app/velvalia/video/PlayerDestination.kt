/*
 * Renders PlayerScreen for a navigation entry, reading the integer arguments id and ep from the
 * back-stack entry's bundle.
 */
package app.velvalia.video

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PlayerDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The fallbacks 0 and 1 apply only when the entry has no arguments; Bundle.getInt returns
        // 0 for an absent key, so a bundle without ep yields 0.
        PlayerScreen(nav, it.arguments?.getInt("id") ?: 0, it.arguments?.getInt("ep") ?: 1)
    }
}
