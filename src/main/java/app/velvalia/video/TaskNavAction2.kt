package app.velvalia.video

import androidx.navigation.NavHostController

/**
 * Same "task" route; a renamed destination must be changed here too.
 */
class TaskNavAction2(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("task")
    }
}
