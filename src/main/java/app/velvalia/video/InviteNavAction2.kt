package app.velvalia.video

import androidx.navigation.NavHostController

/**
 * Same "invite" route; a renamed destination must be changed here too.
 */
class InviteNavAction2(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("invite")
    }
}
