/*
 * Its invoke fits a navigation composable route's content signature and draws SearchScreen. The
 * animation scope and back-stack entry are unused.
 */
package app.velvalia.video

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SearchDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        SearchScreen(nav)
    }
}
