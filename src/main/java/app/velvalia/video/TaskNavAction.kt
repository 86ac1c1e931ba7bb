/*
 * Callback that navigates the given controller to the "task" route.
 */
package app.velvalia.video

import androidx.navigation.NavHostController

class TaskNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("task")
    }
}
