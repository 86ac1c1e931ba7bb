/*
 * Callable object that renders BottomBar using the navigation controller it was built with.
 */
package app.velvalia.video

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class BottomBarContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke() {
        BottomBar(nav)
    }
}
