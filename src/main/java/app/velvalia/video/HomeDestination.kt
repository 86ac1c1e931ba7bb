/*
 * Its invoke matches the content signature of a navigation composable route and draws HomeScreen.
 * The animation scope and back-stack entry are ignored.
 */
package app.velvalia.video

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        HomeScreen(nav)
    }
}
